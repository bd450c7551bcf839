/*
 * Checks whether the locally stored events have grown past the configured count limit and, if so,
 * wipes them. The config is synced first. EventIngestionManager then counts the stored string.
 * Over the limit, the staging preferences are cleared and a SDK_EVENTS_FLUSHED event is saved as a
 * marker.
 */
package app.factory

import app.log.AppLog
import app.tracking.StagingTrackingConfig

private const val TAG = "PpeInternal"

internal suspend fun flushEventsIfLimitExceeded() {
    // This call sits outside the try, so an exception from it reaches the caller rather than being
    // logged here.
    SdkCore.syncConfig()

    try {
        val trackingConfig = SdkCore.requireObjectFactory().get(StagingTrackingConfig::class.java)
        val eventString = trackingConfig.getPreferences().getString("1bca992e", null)
        if (eventString.isNullOrBlank()) return

        val eventIngestionManager = SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
        val exceedsLimit = eventIngestionManager.exceedsLocalSizeLimit(eventString)
        if (exceedsLimit) {
            AppLog.logError(TAG, "flushing all events", null)
            // clear() drops every entry in these preferences, not only the events key.
            SdkCore.requireObjectFactory().get(StagingTrackingConfig::class.java)
                .getPreferences()
                .edit()
                .clear()
                .commit()

            try {
                val flushEventManager = SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
                // The marker is saved after the clear, so with batching enabled it becomes the
                // only stored event; a failure here is only logged as a warning and does not reach
                // the outer handler.
                val event = flushEventManager.createEvent("SDK_EVENTS_FLUSHED")
                flushEventManager.saveEvent(event)
            } catch (error: Exception) {
                AppLog.logWarning("EventDebug", "error in send event")
            }
        }
    } catch (error: Exception) {
        AppLog.logError(TAG, "failure while checking local event size limit", error)
    }
}
