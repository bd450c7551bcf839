package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/**
 * The name is written as the "type" key of the payment mode JSON.
 */
enum class B2bPgPaymentModeType {
    PPE_INTENT,
    UPI_INTENT,
}

/**
 * How a transaction is paid; its JSON goes to the pay API as "paymentMode".
 */
abstract class PaymentMode(val type: B2bPgPaymentModeType) {
    /**
     * Subclasses add keys to this object, so "type" is always present.
     */
    open val jsonRepresentation: JSONObject
        get() = JSONObject().put("type", type.name)
}
