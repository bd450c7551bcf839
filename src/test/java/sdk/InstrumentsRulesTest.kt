/*
 * Each test starts a merchant activity and reads the result code from args[0] of
 * onInstrumentsReady. Where the backend's usual answer is not enough, a test mounts its own
 * handler on the saved-instruments path for the length of a block. Pre-check outcomes are forced
 * from outside through the package manager, connectivity and the stored config flag.
 */
package sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import example.MerchantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.PaymentAppStandIn
import stub.StubBackend

/** The pre-checks and the answers of getUserInstruments, and the rules of linkPhonePe. */
@RunWith(RobolectricTestRunner::class)
class InstrumentsRulesTest {
    /**
     * The saved-instruments path for the sandbox environment, which MerchantActivity uses by
     * default.
     */
    private val savedInstrumentsPath = "/apis/pg-sandbox/payments/v2/sdk/saved-instruments"

    /**
     * Clears earlier callbacks so awaitCallback sees only the answer to this call. Returns its
     * arguments: code, instruments and additional info.
     */
    private fun MerchantActivity.resultFor(token: String): List<Any?> {
        callbacks.clear()
        account.getUserInstruments(token)
        return awaitCallback("onInstrumentsReady").args
    }

    /** Lets the test's own handler answer the saved-instruments call while [block] runs. */
    private fun withSavedInstrumentsHandler(handler: (HttpExchange) -> Unit, block: () -> Unit) {
        // createContext throws if the path already has a handler, so the finally removes it even
        // when the block fails.
        backend.server.createContext(savedInstrumentsPath, handler)
        try {
            block()
        } finally {
            backend.server.removeContext(savedInstrumentsPath)
        }
    }

    private fun answer(exchange: HttpExchange, body: String) {
        // The length is a char count; every body sent here is ASCII, where it equals the byte
        // count.
        exchange.sendResponseHeaders(200, body.length.toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }

    @Test
    fun preChecksRunInTheirOrder() {
        // The feature starts disabled; the stored flag turns it on later so the checks after it
        // can be reached.
        val config = merchantConfig("""{"enabled": false, "timeoutMs": 5000}""")
        val activity = startMerchant("M-CHECKS", config = config, installPaymentApp = false).get()
        // An empty token fails before the app is even looked up.
        assertEquals(InstrumentsResultCode.INVALID_TOKEN, activity.resultFor("")[0])
        // With a token given, the missing payment app is the next failure.
        assertEquals(InstrumentsResultCode.APP_NOT_INSTALLED, activity.resultFor("t")[0])

        // the app is installed, but without a handler for the consent links
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PaymentAppStandIn.PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PaymentAppStandIn.PACKAGE }
        })
        assertEquals(InstrumentsResultCode.FEATURE_NOT_ENABLED, activity.resultFor("t")[0])

        // Turning on the stored flag gets past FEATURE_NOT_ENABLED without syncing a new config.
        configPrefs().edit().putBoolean("payment_options_is_enabled", true).commit()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // No active network gives NETWORK_UNAVAILABLE; the earlier network info is kept so it can
        // be restored.
        connectivity.setActiveNetworkInfo(null)
        assertEquals(InstrumentsResultCode.NETWORK_UNAVAILABLE, activity.resultFor("t")[0])

        connectivity.setActiveNetworkInfo(network)
        // With every earlier check passed, the bare package installed above yields OLD_APP.
        assertEquals(InstrumentsResultCode.OLD_APP, activity.resultFor("t")[0])
    }

    @Test
    fun answersTheSdkCannotUseAreInvalidApiResponses() {
        val activity = startMerchant("M-INVALID").get()
        // No user has t-nobody, so the backend answers 401, and the additional info starts with
        // that status, then the body.
        val unknownToken = activity.resultFor("t-nobody")
        assertEquals(InstrumentsResultCode.INVALID_API_RESPONSE, unknownToken[0])
        assertTrue((unknownToken[2] as String).startsWith("401, {"))

        backend.addUser(StubBackend.User("u-invalid", "t-invalid", emptyList()))
        withSavedInstrumentsHandler({ answer(it, """{"type": "REWARDS"}""") }) {
            // A 200 answer of a type the SDK does not handle is also invalid; the additional info
            // is "200, " plus the body.
            assertEquals(listOf(InstrumentsResultCode.INVALID_API_RESPONSE, null, """200, {"type": "REWARDS"}"""), activity.resultFor("t-invalid"))
        }

        val consent = """{"type": "CONSENT_INTENT", "intentUrl": "ppe://linkinstruments?userId=u-invalid"}"""
        withSavedInstrumentsHandler({ answer(it, consent) }) {
            // A consent answer is reported with only the body as additional info, and no status.
            assertEquals(listOf(InstrumentsResultCode.INVALID_API_RESPONSE, null, consent), activity.resultFor("t-invalid"))
        }
        // The consent URL from that answer is what linkPhonePe rejects here with
        // INVALID_CONSENT_URL.
        activity.account.linkPhonePe()
        assertEquals(LinkButtonHideReason.INVALID_CONSENT_URL, activity.awaitCallback("hideLinkButton").args[0])
    }

    @Test
    fun noAnswerWithinTheSyncedTimeoutIsApiTimeOut() {
        backend.addUser(StubBackend.User("u-slow", "t-slow", emptyList()))
        val activity = startMerchant("M-SLOW", config = merchantConfig("""{"enabled": true, "timeoutMs": 300}""")).get()
        // The handler replies after 1500 ms, well past the 300 ms timeout.
        withSavedInstrumentsHandler({ Thread.sleep(1500); answer(it, """{"type": "SAVED_INSTRUMENTS"}""") }) {
            val started = System.currentTimeMillis()
            assertEquals(InstrumentsResultCode.API_TIME_OUT, activity.resultFor("t-slow")[0])
            // The result must come after the timeout but before the handler's late reply.
            assertTrue(System.currentTimeMillis() - started in 300..1400)
        }
    }

    @Test
    fun aSecondLinkWhileTheConsentScreenIsOpenIsADuplicateLaunch() {
        backend.addUser(StubBackend.User("u-twice", "t-twice", emptyList()))
        val activity = startMerchant("M-TWICE").get()
        activity.account.getUserInstruments("t-twice")
        // Waiting for showLinkButton gives linkPhonePe a consent URL to launch.
        activity.awaitCallback("showLinkButton")
        activity.account.linkPhonePe()
        // The second call arrives while the first launch is pending and is refused with
        // DUPLICATE_INTENT_LAUNCH.
        activity.account.linkPhonePe()
        assertEquals(InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH, activity.awaitCallback("onInstrumentsReady").args[0])
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
        // nextStartedActivityForResult consumes what it returns, so a second read finding nothing
        // shows exactly one launch.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }
}
