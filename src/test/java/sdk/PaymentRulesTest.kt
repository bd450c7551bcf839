/*
 * Covers the pay call's three failures, each reported through onError as an error code and a
 * detail. Also checks the JSON each payment mode sends and the instrument type it reports for
 * events.
 */
package sdk

import android.content.Context
import android.net.ConnectivityManager
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import app.device.SelectedInstrumentType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.StubBackend

/** The pay call's failures, and the payment modes' JSON it sends. */
@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {
    @Test
    fun payFailuresReachOnError() {
        val activity = startMerchant("M-PAYFAIL").get()
        // The backend has no order for t-no-order, so pay answers 401, and the backend's error
        // body becomes the detail.
        val request = TransactionRequest("t-no-order", PpeIntentPaymentMode())
        activity.account.startTransaction(request, 1)
        val error = activity.awaitCallback("onError").args
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", error[0])
        assertEquals("UNAUTHORIZED", org.json.JSONObject(error[1] as String).getString("code"))

        val path = "/apis/pg-sandbox/payments/v2/sdk/pay"
        backend.addOrder(StubBackend.Order("O-FAIL", "t-fail", 100))
        // HttpServer chooses the longest matching context, so this exact pay path overrides the
        // backend's shared /payments/v2/sdk/ handler; the body is six bytes of HTML.
        backend.server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(200, 6)
            exchange.responseBody.use { it.write("<html>".toByteArray()) }
        }
        try {
            activity.callbacks.clear()
            activity.account.startTransaction(TransactionRequest("t-fail", PpeIntentPaymentMode()), 2)
            // A 200 answer that isn't JSON gives the parse error, with the raw body as the detail.
            assertEquals(listOf("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", "<html>"), activity.awaitCallback("onError").args)
        } finally {
            // Removing the context in finally gives the pay path back to the shared handler even
            // when the assertion fails.
            backend.server.removeContext(path)
        }

        // With no active network, the SDK reports the fixed message under the same B2B error code
        // as a backend refusal.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity.callbacks.clear()
        activity.account.startTransaction(request, 3)
        assertEquals(listOf("ERROR_B2B_API_RETURNED_ERROR", "Network unavailable."), activity.awaitCallback("onError").args)
    }

    @Test
    fun paymentModesDescribeTheirInstrumentInJson() {
        val direct = PpeIntentPaymentMode()
        // The default mode carries only its type and counts as PPE_DIRECT in events.
        assertEquals("""{"type":"PPE_INTENT"}""", direct.jsonRepresentation.toString())
        assertEquals(SelectedInstrumentType.PPE_DIRECT, direct.getSelectedInstrumentForEvents())

        val oneClick = PpeIntentPaymentMode(SelectedInstrument.OneClickPay)
        // OneClickPay adds oneClickPay true and maps to FLASHPE.
        assertEquals("""{"type":"PPE_INTENT","oneClickPay":true}""", oneClick.jsonRepresentation.toString())
        assertEquals(SelectedInstrumentType.FLASHPE, oneClick.getSelectedInstrumentForEvents())

        val account = PpeIntentPaymentMode(SelectedInstrument.Account("enc-1"))
        assertEquals(
            """{"type":"PPE_INTENT","instrumentConstraints":[{"type":"ACCOUNT","encryptedAccountId":"enc-1"}]}""",
            account.jsonRepresentation.toString()
        )
        assertEquals(SelectedInstrumentType.ACCOUNT, account.getSelectedInstrumentForEvents())

        assertEquals("""{"type":"UPI_INTENT","targetApp":"com.example.upi"}""", UpiIntentPaymentMode("com.example.upi").jsonRepresentation.toString())
    }
}
