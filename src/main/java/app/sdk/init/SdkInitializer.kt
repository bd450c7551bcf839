/*
 * Starts the SDK: enables logging, installs a new ObjectFactory as SdkCore's factory, empties the
 * shared ObjectFactory cache, and stores merchant id, environment and app id under fixed keys. It
 * then records an INIT event that reads those keys back, starts an event flush on the IO
 * dispatcher, and opens app communication. A PhonePeInitException from any step is logged as a
 * warning, not rethrown.
 */
package app.sdk.init

import android.content.Context
import app.device.SdkEventTracker
import app.device.SdkStage
import app.factory.ObjectFactory
import app.factory.SdkCore
import app.factory.flushEventsIfLimitExceeded
import app.failure.BridgeEstablishFailure
import app.flag.FlagHolder
import app.log.AppLog
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SdkInitializer {
    fun initialize(
        context: Context,
        merchantId: String,
        phonePeEnvironment: PhonePeEnvironment,
    ) {
        // appId stays null here, so the AppId entry is stored as null and the init event reports
        // it as an empty string.
        var appId: String? = null
        try {
            AppLog.logger = FlagHolder(true)
            AppLog.logError("InitHandler", "initializing SDK with mid = $merchantId, env = $phonePeEnvironment", null)
            val objectFactory = ObjectFactory(context)
            SdkCore.objectFactory = objectFactory
            // Drop objects cached by a previous initialization
            ObjectFactory.cache.values.clear()
            SdkCore.initFlowId(objectFactory)
            ObjectFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
            ObjectFactory.put("merchantSdkEnv", phonePeEnvironment)
            ObjectFactory.put("com.valdano.android.sdk.AppId", appId)
            val flowId = ObjectFactory.get("flowId") as String?
            AppLog.logError("InitHandler", "SDK initialized, flow id = ${flowId.orEmpty()}", null)
            // Must follow the puts above, because sendInitEvent reads those same keys back.
            sendInitEvent(objectFactory)
            // The flush runs on a fresh scope and is not awaited, so initialize returns without
            // waiting for it.
            CoroutineScope(Dispatchers.IO).launch {
                flushEventsIfLimitExceeded()
            }
            SdkCore.startAppComm(objectFactory, BridgeEstablishFailure.INSTANCE, InitAppCommListener)
            AppLog.logError("InitHandler", "not syncing events in init", null)
        } catch (e: PhonePeInitException) {
            AppLog.logWarning("InitHandler", "unable to init sdk : ${e.message}")
        }
    }

    /**
     * A missing merchant or app id becomes an empty string, but the environment is cast without a
     * null check, so it must already be stored.
     */
    fun sendInitEvent(objectFactory: ObjectFactory) {
        SdkEventTracker.trackSdkApiCall(
            sdkApiName = SdkStage.INIT,
            eventData = mapOf(
                "manifestMerchantId" to (ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String? ?: ""),
                "manifestAppId" to (ObjectFactory.get("com.valdano.android.sdk.AppId") as String? ?: ""),
                "sdkEnvKey" to ((ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment).name
                    ?: PhonePeEnvironment.RELEASE.toString())
            )
        )
    }
}
