/*
 * Supplies the merchant app id, unchanged, under the "merchantAppId" key.
 */
package app.failure

class MerchantAppIdConstraint(@JvmField val value: String) : FailureDetail("merchantAppId", value) {
    override fun getValue(): Any {
        return this.value
    }
}
