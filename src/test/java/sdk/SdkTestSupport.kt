package sdk

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.factory.EventIngestionManager
import app.factory.ObjectFactory
import example.MerchantActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.StubBackend

/** One stub backend for the test JVM: the SDK's hosts are fixed once, when they are first used. */
val backend: StubBackend by lazy { StubBackend().also { it.start() } }

val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * The eventBatching string is inserted before the closing brace, so a non-empty one must start
 * with a comma.
 */
fun merchantConfig(paymentOptions: String = """{"enabled": true, "timeoutMs": 5000}""", eventBatching: String = "") = JSONObject(
    """{"validForMs": 600000, "paymentOptions": $paymentOptions,
       "eventBatching": {"enabled": true, "delayMs": 100, "timeoutMs": 1000, "batchSize": 10 $eventBatching}}"""
)

fun instrument(title: String, accountId: String?, available: Boolean = true) = JSONObject()
    .put("type", if (accountId != null) "ACCOUNT" else "WALLET").put("title", title).put("logoUrl", "https://example.invalid/$title.png")
    .put("accountId", accountId).put("available", available).put("priority", 1)

/**
 * Starts the merchant's activity for [merchantId] (known to the backend with [config] unless it is
 * null) and waits until the SDK's start-up config sync has stored its answer.
 */
fun startMerchant(
    merchantId: String,
    environment: String = "SANDBOX",
    config: JSONObject? = merchantConfig(),
    installPaymentApp: Boolean = true,
): ActivityController<MerchantActivity> {
    // Removed first so a null config leaves the merchant unknown even if an earlier test
    // registered it.
    backend.merchantConfigs.remove(merchantId)
    config?.let { backend.merchantConfigs[merchantId] = it }
    if (installPaymentApp) stub.PaymentAppStandIn.install(app)
    // A sync loop left by an earlier test would take this test's stored events.
    val syncRunning = EventIngestionManager::class.java.getDeclaredField("isEventSyncRunning").apply { isAccessible = true }
    // The field is static, so it is read with a null receiver.
    waitUntil("earlier event sync to end") { !syncRunning.getBoolean(null) }
    val intent = Intent(app, MerchantActivity::class.java).putExtra("merchantId", merchantId).putExtra("environment", environment)
    val controller = Robolectric.buildActivity(MerchantActivity::class.java, intent).setup()
    // The key awaited depends on the config: payment_options_api_timeout when paymentOptions is
    // present, else sdk_config_valid_till_ms.
    val lastKey = if (config?.has("paymentOptions") == true) "payment_options_api_timeout" else "sdk_config_valid_till_ms"
    waitUntil("config sync") { configPrefs().contains(lastKey) }
    return controller
}

fun configPrefs() = app.getSharedPreferences("041f5b3b-3c24-4c58-91f5-e86e66514541", Context.MODE_PRIVATE)

fun eventPrefs() = app.getSharedPreferences("1bca992e-c98b-4ab7-a789-737ec20fd436-2", Context.MODE_PRIVATE)

/** The events stored on the phone, oldest first. */
fun storedEvents(): List<JSONObject> =
    eventPrefs().getString("1bca992e", null)?.split("@%#")?.map { JSONObject(it) } ?: emptyList()

/** The events of this SDK session that reached the ingestion API. */
fun ingestedEvents(): List<JSONObject> {
    // The session id is matched without hyphens against the sessionId field of ingested events.
    val session = ObjectFactory.sessionId.replace("-", "")
    return backend.events.filter { it.getJSONObject("eventData").optString("sessionId") == session }
}

fun List<JSONObject>.names() = map { it.getString("eventName") }

fun waitUntil(what: String, condition: () -> Boolean) {
    // Every wait has a 10 s limit; each round idles the main looper so posted callbacks run, then
    // sleeps for background threads.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits for the callback [name] and returns the newest one. */
fun MerchantActivity.awaitCallback(name: String): MerchantActivity.Callback {
    waitUntil(name) { callbacks.any { it.name == name } }
    // Earlier callbacks of the same name stay in the list unless the caller clears it.
    return callbacks.last { it.name == name }
}
