/*
 * Supplies the current flow id, unchanged, under the "sdkFlowId" key.
 */
package app.failure

class SdkFlowIdConstraint(@JvmField val value: String) : FailureDetail("sdkFlowId", value) {
    override fun getValue(): Any {
        return this.value
    }
}
