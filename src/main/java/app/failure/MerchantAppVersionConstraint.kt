/*
 * Supplies the host app's version string under the "merchantAppVersion" key.
 */
package app.failure

class MerchantAppVersionConstraint(@JvmField val value: String) : FailureDetail("merchantAppVersion", value) {
    override fun getValue(): Any {
        return this.value
    }
}
