/*
 * Keeps events as one delimiter-joined string in the staging preferences and ships them in
 * batches. saveEvent appends each event, with order and session identifiers added, under a single
 * key. syncEvents loops every delay period until a scheduled timeout, and each pass hands at most
 * batchSize events to EventSender and writes the rest back. Flags in the ServiceBinder preferences
 * decide whether saving and syncing happen at all. A companion flag shared by all instances stops
 * a second sync loop from starting while one runs.
 */
package app.factory

import android.content.Context
import android.net.ConnectivityManager
import app.event.PaymentEvent
import app.event.ServiceBinder
import app.log.AppLog
import app.tracking.StagingTrackingConfig
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.EventSender
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.delay

class EventIngestionManager : ObjectFactoryInitializationStrategy {

    lateinit var objectFactory: ObjectFactory

    /**
     * Every other method reads this factory, so they must run after initialize.
     */
    override fun initialize(objectFactory: ObjectFactory, configMap: ConfigMap) {
        this.objectFactory = objectFactory
    }

    override fun isEnabled(): Boolean = true

    suspend fun syncEvents() {
        // The flag lives in the companion object, so a call on any instance returns here while
        // another loop is still running.
        if (isEventSyncRunning) {
            AppLog.logError(TAG, "event job is already running, ignoring", null)
            return
        }

        isEventSyncRunning = true

        val analyticsManagerConfig = objectFactory.get(StagingTrackingConfig::class.java)
        val executorService = Executors.newSingleThreadScheduledExecutor()

        val config = objectFactory.get(ServiceBinder::class.java).service.getPreferences()
        val isEnabled =
            config.getBoolean("event_batching_enabled", true)

        // Returning here clears isEventSyncRunning, so a later call syncs once batching is enabled.
        if (!isEnabled) {
            AppLog.logError(TAG, "event batching not enabled", null)
            isEventSyncRunning = false
            return
        }

        val delayMs =
            config.getLong("event_batching_delay_ms", 15000L)
        val timeoutMs =
            config.getLong("event_batching_timeout_ms", 600000L)
        val batchSize =
            config.getInt("event_batching_batch_size_int", 6)

        // A Ref.BooleanRef lets the stop task on the executor thread flip the flag that the loop
        // reads.
        val shouldEventSyncHappen = Ref.BooleanRef()
        shouldEventSyncHappen.element = true

        // stop the sync loop once the timeout has elapsed
        executorService.schedule(Runnable {
            stopEventSync(shouldEventSyncHappen, executorService)
        }, timeoutMs, TimeUnit.MILLISECONDS)

        try {
            do {
                // The flag is checked only here, so after the timeout the loop ends at the start
                // of its next pass, once the current delay is over.
                if (!shouldEventSyncHappen.element) break

                val connectivityManager = ObjectFactory.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkAvailable =
                    connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true

                // Without a connected or connecting network the pass only logs, and stored events
                // wait for a later pass.
                if (!networkAvailable) {
                    AppLog.logError(TAG, "network not available for event ingestion", null)
                } else {
                    AppLog.logError(TAG, "submitting event batch", null)

                    submitBatch(analyticsManagerConfig, batchSize)
                }

                delay(delayMs)
            } while (true)
        } catch (error: Exception) {
            // Any exception ends the loop, including cancellation thrown by delay; the finally
            // block then lets later calls start a new sync.
            AppLog.logError(TAG, "caught error in event ingestion", error)
        } finally {
            AppLog.logError(TAG, "event sync can now happen again", null)
            isEventSyncRunning = false
        }
    }

    private suspend fun submitBatch(trackingConfig: StagingTrackingConfig, batchSize: Int) {
        val storedEvents =
            trackingConfig.getPreferences().getString("1bca992e", null)
        if (storedEvents.isNullOrBlank()) {
            AppLog.logError(TAG, "no event to sync", null)
            return
        }

        // remove all events once fetched
        trackingConfig.getPreferences().edit().clear().commit()

        // Saved events are joined with "@%#", so splitting gives one entry per event.
        val eventArray = storedEvents.split("@%#")
        val batchCount = min(batchSize, eventArray.size)
        val payload = Array(batchCount) { "" }

        // With batchSize 6 and 10 stored events, indices 0 to 5 form the payload. The loop appends
        // 6, 7 and 8, each followed by a delimiter, and index 9 is added without one, so 4 events
        // are written back. With exactly 6 events the loop range is empty and nothing is written
        // back.
        if (eventArray.size >= batchSize) {
            for (index in 0 until batchSize) {
                payload[index] = eventArray[index]
            }

            var savedEventsCount = 0
            val eventsToSave = StringBuilder()
            for (index in batchSize until eventArray.size - 1) {
                eventsToSave.append(eventArray[index])
                eventsToSave.append("@%#")
                ++savedEventsCount
            }

            if (eventArray.size > batchSize) {
                eventsToSave.append(eventArray[eventArray.size - 1])
                ++savedEventsCount
            }

            AppLog.logDebug(
                TAG,
                "total events = ${eventArray.size}, batch made of size = $batchCount, events getting saved back into pref = $savedEventsCount"
            )

            if (eventsToSave.isNotEmpty()) {
                var eventString = eventsToSave.toString()
                // The key was cleared above, so a value here can only come from a saveEvent that
                // ran in between; those events are kept ahead of the leftovers.
                val savedEvents = trackingConfig.getPreferences()
                    .getString("1bca992e", null)

                if (savedEvents != null) {
                    eventString = savedEvents + "@%#" + eventString
                }

                trackingConfig.putStringPref("1bca992e", eventString)
            }
        } else if (eventArray.isNotEmpty()) {
            // With fewer than batchSize events, batchCount equals the event count, so every event
            // fits in the payload.
            AppLog.logError(TAG, "submitting smaller batch of size ${eventArray.size}", null)
            eventArray.forEachIndexed { index, event ->
                payload[index] = event
            }
        }

        // The payload is sent even after an exception-free empty path is skipped; the key is
        // already cleared, so a send without a token loses these events, while EventSender stores
        // a batch that the API refuses back.
        EventSender.sendEvents(objectFactory, payload)
    }

    fun isBatchingEnabled(): Boolean {
        val serviceBinder = objectFactory.get(ServiceBinder::class.java)

        // Both flags default to true when absent, so saving stays on unless the config turns one
        // of them off.
        val batchingEnabled =
            serviceBinder != null &&
            serviceBinder.service.getPreferences().getBoolean("event_batching_enabled", true) &&
            serviceBinder.service.getPreferences().getBoolean("event_batching_event_ingestion_enabled", true)

        return batchingEnabled
    }

    // Events are saved from several threads; each save reads and rewrites the stored string.
    @Synchronized
    fun saveEvent(event: PaymentEvent) {
        try {
            val sdkCore = SdkCore.requireObjectFactory()
            if (isBatchingEnabled()) {
                addCommonFields(event)
                val eventJsonString = event.toJsonString()
                AppLog.logError(TAG, "new event to save= $eventJsonString", null)

                val stagingTrackingConfig = sdkCore.get(StagingTrackingConfig::class.java)

                val storedEvents =
                    stagingTrackingConfig.getPreferences().getString("1bca992e", null)
                // The first event is stored on its own, and each later one is appended after the
                // delimiter, giving "e1@%#e2@%#e3".
                val eventString =
                    if (storedEvents == null) eventJsonString else storedEvents + "@%#" + eventJsonString

                stagingTrackingConfig.putStringPref("1bca992e", eventString)
            }
        } catch (error: Exception) {
            AppLog.logError(TAG, "exception while saving event", error)
        }
    }

    fun exceedsLocalSizeLimit(eventString: String?): Boolean {
        val localEventSizeLimit =
            objectFactory.get(ServiceBinder::class.java).service.getPreferences().getLong("event_local_event_size_limit", 100L)

        // The size is the number of delimiters plus one. "a@%#b@%#c" gives 3, which is false
        // against the default limit of 100, while 101 stored events give true.
        val size = if (eventString.isNullOrBlank()) {
            0
        } else {
            var count = 1
            var currentIndex = 0

            while (currentIndex != -1) {
                currentIndex =
                    eventString.indexOf("@%#", currentIndex)
                if (currentIndex != -1) {
                    count++
                    currentIndex += 3 // skip past the delimiter to check for the next occurrence
                }
            }

            count
        }

        return size > localEventSizeLimit
    }

    fun createEvent(eventName: String): PaymentEvent {
        val event = objectFactory.get(PaymentEvent::class.java)
        event.put("eventName", eventName)
        return event
    }

    companion object {
        private const val TAG = "EventIng"

        private var isEventSyncRunning = false
        /**
         * Shared by every instance, so sdkEventCounter rises by one for each saved event across
         * all instances, starting at 0.
         */
        private val eventCounter = AtomicLong()

        private fun stopEventSync(
            shouldEventSyncHappen: Ref.BooleanRef,
            executorService: ScheduledExecutorService
        ) {
            AppLog.logError(TAG, "stopping event sync", null)
            shouldEventSyncHappen.element = false
            executorService.shutdown()
        }
    }

    private fun addCommonFields(event: PaymentEvent) {
        // Each identifier is added only when ObjectFactory holds a value for it.
        ObjectFactory.get("transactionId")?.let {
            event.putEventData("transactionId", it)
        }

        ObjectFactory.get("merchantOrderId")?.let {
            event.putEventData("merchantOrderId", it)
        }

        ObjectFactory.get("merchantUserId")?.let {
            event.putEventData("merchantUserId", it)
        }

        ObjectFactory.get("flowId")?.let {
            event.putEventData("flowId", it)
        }

        // Hyphens are stripped from the session id, and an empty string is stored when there is
        // none.
        event.putEventData("sessionId", ObjectFactory.sessionId?.replace("-", "") ?: "")
        event.putEventData("sdkEventCounter", eventCounter.getAndIncrement())
    }
}
