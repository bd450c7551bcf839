package com.valdano.intent.sdk.api.models.transaction.paymentMode

import org.json.JSONObject

/**
 * Payment through a UPI app; the answer's intent URL is opened by [targetApp].
 */
class UpiIntentPaymentMode(val targetApp: String) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {
    /**
     * Built on the parent's JSON, so "type" sits alongside "targetApp".
     */
    override val jsonRepresentation: JSONObject
        get() = super.jsonRepresentation.put("targetApp", targetApp)
}
