/*
 * An always-enabled factory strategy that keeps the event ingestion manager for later use.
 * logAndThrow always logs a warning, and when its check passes it also saves a RUNTIME_ERROR event
 * with tag and message, then throws.
 */
package app.device

import app.event.IntUtils
import app.factory.ConfigMap
import app.factory.EventIngestionManager
import app.factory.ObjectFactory
import app.log.AppLog
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

internal class SdkEventInitializationStrategy : ObjectFactoryInitializationStrategy {

    /**
     * Assigned only in initialize, so reaching the event branch earlier raises
     * UninitializedPropertyAccessException.
     */
    private lateinit var eventLogger: EventIngestionManager

    override fun isEnabled(): Boolean = true

    override fun initialize(
        objectFactory: ObjectFactory,
        configMap: ConfigMap,
    ) {
        eventLogger = objectFactory.get(EventIngestionManager::class.java)
    }

    fun logAndThrow(
        tag: String,
        errorMessage: String,
    ) {
        AppLog.logWarning(tag, "msg : $errorMessage")
        if (IntUtils.equalsNonZero(1, 2)) {
            val formattedMessage = "tag = {%s}, errorMessage = {%s}".format(tag, errorMessage)
            val event =
                eventLogger.createEvent("RUNTIME_ERROR")
                    .putEventData("errorMessage", formattedMessage)
            // Saved before throwing, so the event is stored even as the exception propagates.
            eventLogger.saveEvent(event)
            throw RuntimeException(errorMessage)
        }
    }
}
