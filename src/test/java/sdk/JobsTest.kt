/*
 * Drives MerchantActivity against the shared StubBackend with one test for each job the SDK does.
 * Each test calls startMerchant, which registers the merchant's config, installs the payment app
 * and waits for the start-up config sync. It then calls the activity's account object and waits
 * for MerchantActivity callbacks through awaitCallback. Backend and ObjectFactory state last for
 * the whole JVM, so every test uses its own merchant id and tokens. Events are read from phone
 * storage (storedEvents) or from the backend (ingestedEvents, filtered by the current session).
 */
package sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.factory.ObjectFactory
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.PaymentAppStandIn
import stub.PaymentAppStandIn.UserAnswer
import stub.StubBackend

/** One test for each job the SDK does for a merchant's app. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun startUpStoresTheMerchantSavesItsEventsSyncsConfigAndTriesTheBridge() {
        startMerchant("M-START")
        assertEquals("M-START", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
        assertEquals(PhonePeEnvironment.SANDBOX, ObjectFactory.get("merchantSdkEnv"))
        assertTrue(ObjectFactory.get("flowId") is String)
        assertTrue(backend.requestPaths.contains("/apis/pg-meta/apis/sdk/v3/merchants/M-START/config"))
        // The bridge to the payment app answers off the test thread. The stored events are polled,
        // with the main looper idled between checks, until an APP_RESULT is there, and only then
        // checked.
        waitUntil("bridge answer") { storedEvents().names().contains("APP_RESULT") }
        val events = storedEvents()
        val apiNames = events.filter { it.getString("eventName") == "SDK_API_CALLED" }.map { it.getJSONObject("eventData").getString("sdkApiName") }
        // The list must equal exactly these two names in this order, so start-up records no other
        // SDK_API_CALLED event.
        assertEquals(listOf("INIT", "SDK_PHONEPE_USER_ACCOUNT_INIT"), apiNames)
        assertEquals("establishBridge", events.first { it.getString("eventName") == "APP_COMM_STARTED" }.getJSONObject("eventData").getString("request"))
    }

    @Test
    fun savedInstrumentsAskForConsentFirstThenListTheUsersInstruments() {
        // The second instrument has no account id, so the instrument helper types it WALLET, and
        // it is marked unavailable.
        backend.addUser(StubBackend.User("u-saved", "t-saved", listOf(instrument("Bank", "acc-1"), instrument("Wallet", null, false))))
        val activity = startMerchant("M-SAVED").get()
        // The user has not consented yet, so the backend answers with a CONSENT_INTENT and the SDK
        // shows the link button instead of a list.
        activity.account.getUserInstruments("t-saved")
        activity.awaitCallback("showLinkButton")

        backend.grantConsent("u-saved")
        // The same token after grantConsent makes the backend return SAVED_INSTRUMENTS.
        activity.account.getUserInstruments("t-saved")
        val ready = activity.awaitCallback("onInstrumentsReady")
        assertEquals(InstrumentsResultCode.SUCCESS, ready.args[0])
        // Each backend instrument becomes an Instrument in the backend's order. The third field is
        // null because the instrument helper never sends it, and the account id is null for the
        // wallet.
        assertEquals(
            listOf(Instrument("ACCOUNT", "Bank", null, "https://example.invalid/Bank.png", "acc-1", true, 1),
                Instrument("WALLET", "Wallet", null, "https://example.invalid/Wallet.png", null, false, 1)),
            ready.args[1]
        )
        assertEquals(LinkButtonHideReason.CONSENT_GRANTED, activity.awaitCallback("hideLinkButton").args[0])
        // Result events may still be stored or may already be ingested, so both sources are
        // counted together until the two calls' results are both there.
        waitUntil("result events") { (storedEvents() + ingestedEvents()).count { it.getString("eventName") == "SAVED_INSTRUMENTS_API_CALL_RESULT" } == 2 }
        val started = (storedEvents() + ingestedEvents()).names().count { it == "SAVED_INSTRUMENTS_API_CALL_STARTED" }
        assertEquals(2, started)
    }

    @Test
    fun linkingHandlesDeclineRefusalAndConsent() {
        backend.addUser(StubBackend.User("u-link", "t-link", listOf(instrument("Bank", "acc-2"))))
        val activity = startMerchant("M-LINK").get()
        activity.account.getUserInstruments("t-link")
        activity.awaitCallback("showLinkButton")

        activity.account.linkPhonePe()
        // Idling lets the launch from the link call finish, so answerConsentScreen finds the
        // started consent screen; it returns false when none was launched.
        shadowOf(Looper.getMainLooper()).idle()
        // DECLINE returns RESULT_CANCELED, which reaches the merchant as onConsentNotGiven.
        assertTrue(PaymentAppStandIn.answerConsentScreen(activity, backend, UserAnswer.DECLINE))
        activity.awaitCallback("onConsentNotGiven")

        activity.account.linkPhonePe()
        assertTrue(PaymentAppStandIn.answerConsentScreen(activity, backend, UserAnswer.REFUSE))
        // REFUSE returns RESULT_OK with Status FAILED, and the SDK hides the link button with
        // CONSENT_LIMIT_BREACHED.
        assertEquals(LinkButtonHideReason.CONSENT_LIMIT_BREACHED, activity.awaitCallback("hideLinkButton").args[0])

        activity.account.linkPhonePe()
        // ACCEPT grants consent at the backend before returning Status SUCCESS, so the fetch after
        // onConsentGiven gets the list.
        assertTrue(PaymentAppStandIn.answerConsentScreen(activity, backend, UserAnswer.ACCEPT))
        activity.awaitCallback("onConsentGiven")
        assertEquals(InstrumentsResultCode.SUCCESS, activity.awaitCallback("onInstrumentsReady").args[0])
    }

    @Test
    fun stateSurvivesTheRecreationOfTheActivity() {
        backend.addUser(StubBackend.User("u-state", "t-state", emptyList()))
        val controller = startMerchant("M-STATE")
        controller.get().account.getUserInstruments("t-state")
        controller.get().awaitCallback("showLinkButton")
        controller.get().account.linkPhonePe()
        shadowOf(Looper.getMainLooper()).idle()
        // The launched consent intent is kept so that its request code can be answered after
        // recreation.
        val consentScreen = shadowOf(controller.get()).nextStartedActivityForResult

        // A second link call on the rebuilt activity is refused with DUPLICATE_INTENT_LAUNCH and
        // the pending consent URL, so the launch state outlived the old instance.
        val activity = controller.recreate().get()
        activity.account.linkPhonePe()
        val duplicate = activity.awaitCallback("onInstrumentsReady")
        assertEquals(InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH, duplicate.args[0])
        // The sandbox backend builds the ppesim link from the user id and the mapping id the SDK
        // sent.
        assertEquals("ppesim://linkinstruments?userId=u-state&mappingId=${ObjectFactory.testMappingId}", duplicate.args[2])

        // the user accepts; the answer reaches the re-created activity, which fetches with the kept token
        backend.grantConsent("u-state")
        // Without clearing, the earlier DUPLICATE_INTENT_LAUNCH onInstrumentsReady would satisfy
        // the await below at once.
        activity.callbacks.clear()
        // Dispatching with the old request code through the new activity's result registry reaches
        // the launcher that the re-created activity registered.
        activity.activityResultRegistry.dispatchResult(consentScreen.requestCode, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        activity.awaitCallback("onConsentGiven")
        assertEquals(InstrumentsResultCode.SUCCESS, activity.awaitCallback("onInstrumentsReady").args[0])
    }

    @Test
    fun paymentAnswersWithTheIntentUrlForTheOrder() {
        // 15000 is in paise; the PPE URL carries it unchanged.
        backend.addOrder(StubBackend.Order("O-PAY", "t-pay", 15000))
        val activity = startMerchant("M-PAY").get()
        // The account constraint becomes &accountId=acc-9 on the sandbox pay URL, and onSuccess
        // passes that URL with the payment app's package.
        activity.account.startTransaction(TransactionRequest("t-pay", PpeIntentPaymentMode(SelectedInstrument.Account("acc-9"))), 1)
        val success = activity.awaitCallback("onSuccess")
        assertEquals(listOf("ppesim://pay?orderId=O-PAY&amount=15000&accountId=acc-9", PaymentAppStandIn.PACKAGE), success.args)

        // awaitCallback returns the newest match, so the old onSuccess would be returned before
        // the UPI answer arrived.
        activity.callbacks.clear()
        activity.account.startTransaction(TransactionRequest("t-pay", UpiIntentPaymentMode("com.example.upi")), 2)
        // For UPI the backend divides by 100, so 15000 paise becomes am=150.0, and the target
        // package is the one the request named.
        assertEquals(listOf("upi://pay?tr=O-PAY&am=150.0&cu=INR", "com.example.upi"), activity.awaitCallback("onSuccess").args)
    }

    @Test
    fun storedEventsReachTheIngestionApiOnceATokenIsKnown() {
        backend.addUser(StubBackend.User("u-events", "t-events", emptyList()))
        val activity = startMerchant("M-EVENTS").get()
        assertTrue(storedEvents().names().contains("SDK_API_CALLED"))
        // The backend accepts ingestion only with an Authorization header naming a known token,
        // and start-up had none, so nothing from this session has arrived yet.
        assertTrue(ingestedEvents().isEmpty())

        // This call gives the SDK the user's token, after which the stored start-up events, INIT
        // among them, are sent.
        activity.account.getUserInstruments("t-events")
        waitUntil("ingested events") { ingestedEvents().names().contains("SAVED_INSTRUMENTS_API_CALL_RESULT") }
        val init = ingestedEvents().first { it.getString("eventName") == "SDK_API_CALLED" }.getJSONObject("eventData")
        assertEquals("INIT", init.getString("sdkApiName"))
        assertEquals("M-EVENTS", init.getString("manifestMerchantId"))
    }

    @Test
    fun configSyncStoresTheMerchantsSettings() {
        // The extra string is spliced into eventBatching after batchSize, adding
        // localEventSizeLimit 50.
        startMerchant("M-CONFIG", config = merchantConfig("""{"enabled": false, "timeoutMs": 1234}""", """, "localEventSizeLimit": 50"""))
        val prefs = configPrefs()
        // Each getter's default differs from the expected value, so an assertion fails if its key
        // was never written.
        assertEquals(false, prefs.getBoolean("payment_options_is_enabled", true))
        assertEquals(1234L, prefs.getLong("payment_options_api_timeout", 0))
        // Batch size 10 and delay 100 come from merchantConfig's defaults.
        assertEquals(10, prefs.getInt("event_batching_batch_size_int", 0))
        assertEquals(100L, prefs.getLong("event_batching_delay_ms", 0))
        assertEquals(50L, prefs.getLong("event_local_event_size_limit", 0))
        // validForMs 600000 is stored as an absolute expiry. Subtracting now leaves 600000 minus
        // the time since the sync, and 590000 is allowed as the floor.
        val validTill = prefs.getLong("sdk_config_valid_till_ms", 0) - System.currentTimeMillis()
        assertTrue(validTill in 590_000..600_000)
        assertTrue(storedEvents().names().contains("SDK_SYNC_CONFIG_SUCCESS"))
    }

    @Test
    fun outsideTestEnvironmentsTheSignatureCheckRefusesTheStandInApp() {
        backend.addUser(StubBackend.User("u-release", "t-release", emptyList()))
        // Under RELEASE the signature check runs, and the package that PaymentAppStandIn installs
        // carries no signing certificate.
        val activity = startMerchant("M-RELEASE", environment = "RELEASE")
        activity.get().account.getUserInstruments("t-release")
        assertEquals(InstrumentsResultCode.APP_COMM_FAILED, activity.get().awaitCallback("onInstrumentsReady").args[0])
        val answer = (storedEvents() + ingestedEvents()).last { it.getString("eventName") == "APP_RESULT" }
        // The failure reason is a JSON string inside the event's result field, so it is parsed a
        // second time.
        assertEquals("PACKAGE_SIGNATURE_MISMATCHED", JSONObject(answer.getJSONObject("eventData").getString("result")).getString("failureReason"))
        // The prefix /apis/pg/ matches the non-sandbox pay and saved-instruments paths but not
        // pg-meta, pg-sandbox or pg-ingestion, so no backend call followed the failed check.
        assertTrue(backend.requestPaths.none { it.startsWith("/apis/pg/") })
    }
}
