/*
 * Checks event batching and config syncing against the local backend. Each test starts a merchant
 * with its own id and config. It then calls EventIngestionManager.syncEvents or
 * IntentConfigSyncer.syncConfig directly on Dispatchers.IO and compares what the backend received
 * with what is still stored. Expiry and limits are set by writing shared preferences, so no test
 * has to wait for real time to pass.
 */
package sdk

import app.factory.EventIngestionManager
import app.factory.ObjectFactory
import app.factory.SdkCore
import app.intent.config.IntentConfigSyncer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubBackend

/** Event batching and the local size limit, and when the config is synced. */
@RunWith(RobolectricTestRunner::class)
class EventsAndConfigRulesTest {
    /**
     * The start-up events are stored by the time APP_RESULT appears, so the clear removes them and
     * only TEST_EVENT_1 up to TEST_EVENT_count remain.
     */
    private fun storeTestEvents(count: Int) {
        waitUntil("bridge answer") { storedEvents().names().contains("APP_RESULT") }
        eventPrefs().edit().clear().commit()
        val manager = SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
        repeat(count) { manager.saveEvent(manager.createEvent("TEST_EVENT_${it + 1}")) }
    }

    /** One pass of the sync loop: the timeout ends it during its first delay. */
    private fun syncOneBatch(token: String) {
        // The sync reads its token from this cache key. t-unknown belongs to no user, so that
        // upload fails.
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
        runBlocking(Dispatchers.IO) { SdkCore.requireObjectFactory().get(EventIngestionManager::class.java).syncEvents() }
    }

    @Test
    fun eventsGoInBatchesAndWhatIsNotSentIsStoredAgain() {
        backend.addUser(StubBackend.User("u-batch", "t-batch", emptyList()))
        // batchSize 3 sends at most three events per pass. timeoutMs 300 ends the loop inside the
        // 1500 ms delay, before a second batch.
        startMerchant("M-BATCH", config = merchantConfig(eventBatching = """, "batchSize": 3, "delayMs": 1500, "timeoutMs": 300"""))
        storeTestEvents(7)

        syncOneBatch("t-batch")
        assertEquals(listOf("TEST_EVENT_1", "TEST_EVENT_2", "TEST_EVENT_3"), ingestedEvents().names())
        // Of 7 stored, 1 to 3 were sent, so 4 to 7 remain.
        assertEquals((4..7).map { "TEST_EVENT_$it" }, storedEvents().names())

        syncOneBatch("t-unknown")
        assertEquals(3, ingestedEvents().size)
        // The failed batch 4, 5, 6 is stored again behind 7, so a failed send changes the order
        // but loses nothing.
        assertEquals(listOf("TEST_EVENT_7", "TEST_EVENT_4", "TEST_EVENT_5", "TEST_EVENT_6"), storedEvents().names())
    }

    @Test
    fun storedEventsPastTheLocalLimitAreFlushed() {
        // A limit of 2 is exceeded during start-up, so the stored events are dropped and
        // SDK_EVENTS_FLUSHED comes first.
        startMerchant("M-FLUSH", config = merchantConfig(eventBatching = """, "localEventSizeLimit": 2"""))
        waitUntil("flush") { storedEvents().names().firstOrNull() == "SDK_EVENTS_FLUSHED" }
        assertFalse(storedEvents().names().contains("SDK_SYNC_CONFIG_SUCCESS"))

        val manager = SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
        // Stored events are joined by @%#: two objects are within the limit of 2, and three exceed
        // it.
        assertFalse(manager.exceedsLocalSizeLimit("{}@%#{}"))
        assertTrue(manager.exceedsLocalSizeLimit("{}@%#{}@%#{}"))
    }

    @Test
    fun configIsFetchedOnlyOnceItHasExpired() {
        startMerchant("M-EXPIRY")
        val configPath = "/apis/pg-meta/apis/sdk/v3/merchants/M-EXPIRY/config"
        val factory = SdkCore.requireObjectFactory()
        // Start-up already fetched once and the config is still valid, so this sync sends no
        // request and the count stays 1.
        runBlocking(Dispatchers.IO) { IntentConfigSyncer.syncConfig(factory) }
        assertEquals(1, backend.requestPaths.count { it == configPath })

        // Moves the expiry 1 ms into the past, so the next sync must fetch again.
        configPrefs().edit().putLong("sdk_config_valid_till_ms", System.currentTimeMillis() - 1).commit()
        runBlocking(Dispatchers.IO) { IntentConfigSyncer.syncConfig(factory) }
        assertEquals(2, backend.requestPaths.count { it == configPath })
    }

    @Test
    fun aFailedSyncPushesTheNextOneBackByTheValidityPeriod() {
        // With no config the backend answers 404, and the start-up sync records
        // SDK_SYNC_CONFIG_FAILED with that code.
        startMerchant("M-UNKNOWN", config = null)
        val failed = storedEvents().last { it.getString("eventName") == "SDK_SYNC_CONFIG_FAILED" }.getJSONObject("eventData")
        assertEquals(404, failed.getInt("responseCode"))

        // A validity of 60 s with expiry 0 makes a sync due. It fails again, yet must move the
        // expiry about 60 s ahead; the range allows 5 s of slack.
        configPrefs().edit().putLong("sdk_config_valid_for_ms", 60_000).putLong("sdk_config_valid_till_ms", 0).commit()
        runBlocking(Dispatchers.IO) { IntentConfigSyncer.syncConfig(SdkCore.requireObjectFactory()) }
        val pushed = configPrefs().getLong("sdk_config_valid_till_ms", 0) - System.currentTimeMillis()
        assertTrue(pushed in 55_000..60_000)
        val requests = backend.requestPaths.size
        // Inside that window, a further sync sends no request.
        runBlocking(Dispatchers.IO) { IntentConfigSyncer.syncConfig(SdkCore.requireObjectFactory()) }
        assertEquals(requests, backend.requestPaths.size)
    }
}
