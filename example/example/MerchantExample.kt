/*
 * Walks one merchant flow in order. It configures the backend with a merchant config, one user
 * with two instruments and one order, and installs the payment app's handlers. It then launches
 * the activity and waits for the config request, fetches instruments, links with consent,
 * re-creates the activity and starts a transaction. Finally it waits until a known event reaches
 * ingestion. Each wait goes through waitUntil, which runs the main looper between checks so that
 * posted callbacks get delivered.
 */
package example

import android.content.Intent
import android.os.Looper
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.PaymentAppStandIn
import stub.StubBackend

/**
 * Runs every job of the SDK from a merchant's activity under Robolectric, against the stub backend
 * and the payment-app stand-in, printing each callback and the events the backend received.
 * Run it with: mvn -B test -Dtest=MerchantExample
 */
@RunWith(RobolectricTestRunner::class)
class MerchantExample {
    /**
     * Started and stopped inside run().
     */
    private val backend = StubBackend()

    @Test
    fun run() {
        // paymentOptions.enabled turns on the instruments feature that getUserInstruments checks,
        // and its timeoutMs bounds the saved-instruments call. eventBatching decides how stored
        // events reach ingestion.
        backend.merchantConfigs["MERCHANT"] = JSONObject(
            """{"validForMs": 600000, "paymentOptions": {"enabled": true, "timeoutMs": 5000},
               "eventBatching": {"enabled": true, "delayMs": 200, "timeoutMs": 3000, "batchSize": 8}}"""
        )
        // Two instruments: only the first has an accountId, so the transaction below picks it; the
        // second is unavailable.
        val instruments = listOf(
            JSONObject("""{"type": "ACCOUNT", "title": "Bank of Example xx1234", "subTitle": "Savings",
               "logoUrl": "https://example.invalid/bank.png", "accountId": "acc-1234", "available": true, "priority": 1}"""),
            JSONObject("""{"type": "WALLET", "title": "Example Wallet", "logoUrl": "https://example.invalid/wallet.png",
               "available": false, "priority": 2}""")
        )
        // user-token-1 is the token passed to getUserInstruments below.
        backend.addUser(StubBackend.User("user-1", "user-token-1", instruments))
        // order-token-1 is the token the TransactionRequest below pays.
        backend.addOrder(StubBackend.Order("ORDER-1001", "order-token-1", 24900))
        println("stub backend at ${backend.start()}")
        // Without this the SDK's install checks fail, as InstrumentsRulesTest shows with
        // APP_NOT_INSTALLED.
        PaymentAppStandIn.install(RuntimeEnvironment.getApplication())

        val launch = Intent(RuntimeEnvironment.getApplication(), MerchantActivity::class.java).putExtra("merchantId", "MERCHANT")
        // setup() runs create, start and resume, so onCreate has built account by the time get()
        // returns.
        val controller = Robolectric.buildActivity(MerchantActivity::class.java, launch).setup()
        var activity = controller.get()
        // Waits until the backend has seen the merchant's config request, which the SDK sends by
        // itself once the activity exists.
        waitUntil("config sync") { backend.requestPaths.any { it.endsWith("/MERCHANT/config") } }

        println("== getUserInstruments(user-token-1)")
        activity.account.getUserInstruments("user-token-1")
        waitUntil("showLinkButton") { activity.callbacks.any { it.name == "showLinkButton" } }

        println("== linkPhonePe(), the user accepts")
        activity.account.linkPhonePe()
        // Idling lets the consent launch posted by linkPhonePe run before the consent screen is
        // answered.
        shadowOf(Looper.getMainLooper()).idle()
        PaymentAppStandIn.answerConsentScreen(activity, backend, PaymentAppStandIn.UserAnswer.ACCEPT)
        waitUntil("instruments") { activity.callbacks.any { it.name == "hideLinkButton" } }
        // last throws NoSuchElementException if no onInstrumentsReady has arrived. args[1] is the
        // instrument list, and first picks the entry that has an accountId.
        val ready = activity.callbacks.last { it.name == "onInstrumentsReady" }
        @Suppress("UNCHECKED_CAST")
        val account = (ready.args[1] as List<Instrument>).first { it.accountId != null }

        println("== the activity is re-created (state saved and restored)")
        // recreate() saves state, destroys this activity and builds a new one. The old reference
        // would point at the destroyed instance, so activity is replaced.
        activity = controller.recreate().get()

        println("== startTransaction(${account.title})")
        // The !! holds because first{} above only picks an instrument with an accountId.
        val request = TransactionRequest("order-token-1", PpeIntentPaymentMode(SelectedInstrument.Account(account.accountId!!)))
        activity.account.startTransaction(request, 7)
        // Either outcome ends the wait; the run does not require success.
        waitUntil("onSuccess") { activity.callbacks.any { it.name == "onSuccess" || it.name == "onError" } }

        // Arrival of SAVED_INSTRUMENTS_API_CALL_RESULT shows that batched events have reached
        // ingestion.
        waitUntil("events") { backend.events.any { it.optString("eventName") == "SAVED_INSTRUMENTS_API_CALL_RESULT" } }
        println("== events received by the ingestion API")
        // optString gives an empty string for a missing name, and ?: covers events without
        // eventData.
        backend.events.forEach { println("event: ${it.optString("eventName")} ${it.optJSONObject("eventData")?.optString("merchantCallbackName") ?: ""}") }
        backend.stop()
    }

    /**
     * Polls for up to 15 s. Between checks it idles the main looper so posted work runs, then
     * sleeps 20 ms for background threads. Past the deadline, check throws IllegalStateException
     * naming what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
