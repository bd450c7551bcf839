/*
 * Supplies the merchant id, unchanged, under the "merchantId" key.
 */
package app.failure

class MerchantIdConstraint(@JvmField val value: String) : FailureDetail("merchantId", value) {
    override fun getValue(): Any {
        return this.value
    }
}
