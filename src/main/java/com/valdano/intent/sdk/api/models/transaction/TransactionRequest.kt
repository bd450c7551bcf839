package com.valdano.intent.sdk.api.models.transaction

import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode

/**
 * A payment to start: the merchant's order token, how to pay, and extra headers for the pay call.
 */
class TransactionRequest(
    val token: String,
    val paymentMode: PaymentMode,
    val headers: Map<String, String> = emptyMap(),
)
