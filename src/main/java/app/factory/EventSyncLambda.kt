/*
 * Runs an event sync through the shared factory's EventIngestionManager, logging any Exception
 * instead of letting it reach the caller.
 */
package app.factory

import app.log.AppLog

internal object EventSyncLambda {

    internal suspend operator fun invoke() {
        try {
            AppLog.logError("PpeInternal", "syncing events")
            val factory = SdkCore.requireObjectFactory()
            factory.get(EventIngestionManager::class.java).syncEvents()
        } catch (e: Exception) {
            AppLog.logError("PpeInternal", "failure in event api", e)
        }
    }
}
