/*
 * Holds a request token with its payment-mode JSON string.
 */
package app.payment

internal class PaymentModeRequest(
    val token: String,
    val paymentModeJsonString: String,
    paymentModeType: String,
    headers: Map<String, String>,
)
