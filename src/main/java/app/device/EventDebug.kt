/*
 * Records a debug event: logEvent creates the named event through EventIngestionManager, copies
 * each map entry into its data, and saves it.
 */
package app.device

import app.factory.EventIngestionManager
import app.factory.SdkCore
import app.log.AppLog

internal object EventDebug {
    /**
     * Saves an event with the given data; failures are only logged.
     */
    fun logEvent(eventName: String, eventData: Map<String, Any?>) {
        // Any exception in these steps drops the event, leaving only the warning.
        try {
            val eventManager = SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
            val event = eventManager.createEvent(eventName)
            eventData.forEach { (key, value) -> event.putEventData(key, value) }
            eventManager.saveEvent(event)
        } catch (e: Exception) {
            AppLog.logWarning("EventDebug", "error in send event")
        }
    }
}
