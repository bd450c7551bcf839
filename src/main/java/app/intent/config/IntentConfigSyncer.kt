/*
 * Refreshes the SDK's remote startup configuration at most once per validity window and stores its
 * fields in the preference store reached through ServiceBinder. syncConfig first compares the
 * stored expiry with the current time and returns early while it is still in the future. Otherwise
 * it builds an environment-specific URL containing the merchant id and issues an uncached GET. On
 * success it parses the body into an ExtendedEvent and copies each field present under
 * data.sdkStartupConfig into preferences. On an HTTP failure it moves the expiry forward instead,
 * and each outcome tries to record an ingestion event.
 */
package app.intent.config

import app.event.BaseEvent
import app.event.ExtendedEvent
import app.event.ServiceBinder
import app.factory.EventIngestionManager
import app.factory.ObjectFactory
import app.factory.SdkCore
import app.log.AppLog
import app.network.ApiManager
import app.network.Host
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.json.JSONObject
import java.util.Date

object IntentConfigSyncer {
   /**
    * This is a suspend function, so it must be called from a coroutine. objectFactory must resolve
    * ServiceBinder and ApiManager, while the merchant id and environment come from the static
    * ObjectFactory.get; the String cast throws if no merchant id is registered.
    */
   suspend fun syncConfig(objectFactory: ObjectFactory) {
        val intentSDKConfig = objectFactory[ServiceBinder::class.java]
        // The default of 0 covers a first run: any real current time is greater than 0, so a sync
        // happens.
        val sdkConfigValidTill = intentSDKConfig.service.getPreferences().getLong("sdk_config_valid_till_ms", 0)
        // The stored config is still valid, so no sync is needed yet
        if (!(System.currentTimeMillis() > sdkConfigValidTill)) {
            AppLog.logError("ConfigApi", "Config refresh not required", null)
            return
        }
        AppLog.logError("ConfigApi", "sdk config sync is required", null)
        val apiManager = objectFactory[ApiManager::class.java]
        val merchantId = ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String
        val baseUrl = buildString {
            append(
                when (ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment? ?: PhonePeEnvironment.RELEASE) {
                    PhonePeEnvironment.SANDBOX -> Host.SIMULATOR_UAT
                    PhonePeEnvironment.UAT -> Host.API_STAGE
                    PhonePeEnvironment.SANDBOX_STAGE -> Host.SIMULATOR_STAGE
                    else -> Host.API_PRODUCTION
                }.baseUrl
            )
            // The final URL is the host base, then "/apis/pg-meta", then the merchant path. For
            // merchant id "M1" that gives base + "/apis/pg-meta/apis/sdk/v3/merchants/M1/config".
            append("/apis/pg-meta")
            append("/apis/sdk/v3/merchants/{merchantId}/config".replace("{merchantId}", merchantId))
        }
        // useCache = false makes the response come from the server rather than a cached copy,
        // which matters because the point of the call is to refresh. No extra headers are sent.
        val responseObject = apiManager.get(baseUrl, null, headers = mutableMapOf(), useCache = false)
        if (responseObject.isSuccess) {
            AppLog.logError("ConfigApi", "get sdk config success", null)
            // The success event is saved before the body is parsed, so it is recorded even when
            // parsing or storing fails later. Any exception from the ingestion manager is only
            // logged.
            try {
                val eventIngestionManager = SdkCore.requireObjectFactory()
                    .get(EventIngestionManager::class.java)
                eventIngestionManager.saveEvent(eventIngestionManager.createEvent("SDK_SYNC_CONFIG_SUCCESS"))
            } catch (e: Exception) {
                AppLog.logWarning("EventDebug", "error in send event")
            }

            val extendedEvent = BaseEvent.fromJson(
                responseObject.responseBody,
                objectFactory,
                ExtendedEvent::class.java
            )
            // Returning here leaves sdk_config_valid_till_ms unchanged and still in the past, so
            // the next call will try the sync again.
            if (extendedEvent == null) {
                AppLog.logError("ConfigApi", "not able to parse sdkConfigResponse", null)
                return
            }
            // Preferences and the expiry are updated only when code is "SUCCESS" and data is
            // present. Any other code or a missing data object leaves everything untouched, so the
            // next call syncs again.
            if (extendedEvent.get("code") as String? == "SUCCESS") {
                AppLog.logError("ConfigApi", "updating config", null)
                val data = extendedEvent.get("data") as JSONObject?
                if (data != null) {
                    // All writes share one try. A type mismatch, such as getBoolean on a
                    // non-boolean, stops the remaining writes, but the values already written stay
                    // stored.
                    try {
                        if (data.has("sdkStartupConfig")) {
                            val startupConfig = data.getJSONObject("sdkStartupConfig")
                            if (startupConfig.has("availabilityCheck")) {
                                val availabilityCheck = startupConfig.getJSONObject("availabilityCheck")
                                if (availabilityCheck.has("enabled")) {
                                    intentSDKConfig.service.putBooleanPref(
                                        "availability_check_enabled",
                                        availabilityCheck.getBoolean("enabled")
                                    )
                                }
                                if (availabilityCheck.has("timeoutMs")) {
                                    intentSDKConfig.service.putLongPref(
                                        "availability_check_timeout_ms",
                                        availabilityCheck.getLong("timeoutMs")
                                    )
                                }
                            }
                            if (startupConfig.has("eventBatching")) {
                                val eventBatching = startupConfig.getJSONObject("eventBatching")
                                if (eventBatching.has("enabled")) {
                                    intentSDKConfig.service.putBooleanPref(
                                        "event_batching_enabled",
                                        eventBatching.getBoolean("enabled")
                                    )
                                }
                                if (eventBatching.has("eventIngestionEnabled")) {
                                    intentSDKConfig.service.putBooleanPref(
                                        "event_batching_event_ingestion_enabled",
                                        eventBatching.getBoolean("eventIngestionEnabled")
                                    )
                                }
                                if (eventBatching.has("timeoutMs")) {
                                    intentSDKConfig.service.putLongPref(
                                        "event_batching_timeout_ms",
                                        eventBatching.getLong("timeoutMs")
                                    )
                                }
                                if (eventBatching.has("delayMs")) {
                                    intentSDKConfig.service.putLongPref(
                                        "event_batching_delay_ms",
                                        eventBatching.getLong("delayMs")
                                    )
                                }
                                if (eventBatching.has("batchSize")) {
                                    // The batch size is stored through setBatchSize, not through a
                                    // raw preference key like the other fields.
                                    intentSDKConfig.service.setBatchSize(eventBatching.getInt("batchSize"))
                                }
                                if (eventBatching.has("localEventSizeLimit")) {
                                    intentSDKConfig.service.putLongPref(
                                        "event_local_event_size_limit",
                                        eventBatching.getLong("localEventSizeLimit")
                                    )
                                }
                            }
                            // The expiry is set to now plus validForMs; with validForMs 3600000
                            // read at time T it becomes T + 3600000. If the field is absent, the
                            // old expiry stays in the past and every call fetches again.
                            if (startupConfig.has("validForMs")) {
                                intentSDKConfig.service.putLongPref(
                                    "sdk_config_valid_for_ms",
                                    startupConfig.getLong("validForMs")
                                )
                                intentSDKConfig.service.putLongPref(
                                    "sdk_config_valid_till_ms",
                                    (startupConfig.getLong("validForMs") + System.currentTimeMillis())
                                )
                            }
                            // This key is read from startupConfig under the same name it is stored
                            // under, unlike the camelCase keys elsewhere in this block.
                            if (startupConfig.has("sdk_config_is_should_show_enabled")) {
                                intentSDKConfig.service.putBooleanPref(
                                    "sdk_config_is_should_show_enabled",
                                    startupConfig.getBoolean("sdk_config_is_should_show_enabled")
                                )
                            }
                            if (startupConfig.has("paymentOptions")) {
                                val paymentOptions = startupConfig.getJSONObject("paymentOptions")
                                if (paymentOptions.has("enabled")) {
                                    intentSDKConfig.service.putBooleanPref(
                                        "payment_options_is_enabled",
                                        paymentOptions.getBoolean("enabled")
                                    )
                                }
                                if (paymentOptions.has("timeoutMs")) {
                                    intentSDKConfig.service.putLongPref(
                                        "payment_options_api_timeout",
                                        paymentOptions.getLong("timeoutMs")
                                    )
                                }
                            }
                        }
                    } catch (e2: Exception) {
                        // localizedMessage can be null, and a null value is then what gets sent as
                        // the event's error data.
                        val paymentEventData = mapOf("error" to e2.localizedMessage)
                        try {
                            val eventIngestionManager = SdkCore.requireObjectFactory()
                                .get(EventIngestionManager::class.java)
                            val createEvent =
                                eventIngestionManager.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                            for ((key, str2) in paymentEventData) {
                                createEvent.putEventData(key, str2)
                            }
                            eventIngestionManager.saveEvent(createEvent)
                        } catch (e3: Exception) {
                            AppLog.logWarning("EventDebug", "error in send event")
                        }
                        AppLog.logWarning(
                            "IntentSDKConfig",
                            "error while reading intent sdk config" + e2.message
                        )
                    }
                }
            }
        } else {
            // On failure the previous validity period is reused, so retries are spaced out rather
            // than made on every call.
            AppLog.logError("ConfigApi", "get sdk config failed", null)
            // Push the next sync back by one validity period
            intentSDKConfig.service.putLongPref(
                "sdk_config_valid_till_ms",
                (System.currentTimeMillis() + intentSDKConfig.service.getPreferences()
                    .getLong("sdk_config_valid_for_ms", 0))
            )
            // The dates are read after the expiry was rewritten, so they reflect the new window.
            // With a stored period of 600000 at time N, expiresAtStr is N + 600000 and
            // lastUpdateTimeStr is N. If no period was ever stored, both equal N and the next call
            // retries right away.
            val eventData = hashMapOf(
                "responseCode" to responseObject.statusCode,
                "error" to responseObject.responseBody,
                "currentTimeStr" to Date(System.currentTimeMillis()),
                "expiresAtStr" to Date(
                    intentSDKConfig.service.getPreferences().getLong("sdk_config_valid_till_ms", 0)
                ),
                "lastUpdateTimeStr" to Date(
                    intentSDKConfig.service.getPreferences().getLong("sdk_config_valid_till_ms", 0)
                        - intentSDKConfig.service.getPreferences().getLong("sdk_config_valid_for_ms", 0)
                )
            )
            try {
                val eventIngestionManager2 = SdkCore.requireObjectFactory()
                    .get(EventIngestionManager::class.java)
                val createEvent = eventIngestionManager2.createEvent("SDK_SYNC_CONFIG_FAILED")
                // The values have mixed types (an Int status code, the String body and Dates), and
                // each one is passed to putEventData unchanged.
                for ((key2, any2) in eventData) {
                    createEvent.putEventData(key2, any2)
                }
                // As on the other paths, a failure to build or save the event is logged and
                // swallowed, so syncConfig returns normally after an HTTP failure.
                eventIngestionManager2.saveEvent(createEvent)
            } catch (e4: Exception) {
                AppLog.logWarning("EventDebug", "error in send event")
            }
        }
    }
}
