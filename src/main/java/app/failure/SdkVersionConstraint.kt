/*
 * Supplies a fixed SDK version string under the "sdkVersion" key.
 */
package app.failure

class SdkVersionConstraint : FailureDetail("sdkVersion", "4.0.1-2243163-SNAPSHOT") {
    @JvmField
    val value: String = "4.0.1-2243163-SNAPSHOT"

    override fun getValue(): Any {
        return this.value
    }
}
