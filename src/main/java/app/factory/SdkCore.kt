/*
 * Keeps the shared ObjectFactory and runs SDK tasks against it: app-communication startup, config
 * sync, environment checks, flow ID storage and a signing-certificate check. startAppComm's event
 * logging and syncConfig reach the factory through requireObjectFactory, so objectFactory must be
 * set first or they hit an init exception, which syncConfig catches and logs. startAppComm records
 * events through EventIngestionManager, then hands service binding to a background coroutine.
 */
package app.factory

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import app.device.ContextUtils
import app.device.SdkExecutorInitializer
import app.failure.AppCommMethod
import app.intent.config.IntentConfigSyncer
import app.log.AppLog
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object SdkCore {

    /**
     * Stays null until assigned; requireObjectFactory throws while it is null.
     */
    var objectFactory: ObjectFactory? = null

    fun startAppComm(
        factory: ObjectFactory?,
        request: AppCommMethod,
        intentValidationCallback: (String?) -> Unit
    ) {
        // Uses the stored objectFactory rather than the factory argument, and any failure only
        // yields a warning, so logging does not stop the flow.
        fun logEvent(event: String, data: Map<String, Any?>) {
            try {
                requireObjectFactory()
                    .get(EventIngestionManager::class.java)
                    .run {
                        val builder = createEvent(event)
                        data.forEach { (k, v) -> builder.putEventData(k, v) }
                        saveEvent(builder)
                    }
            } catch (e: Exception) {
                AppLog.logWarning("EventDebug", "error in send event")
            }
        }

        // A null factory is reported as an SDK_EXCEPTION event and the callback receives null, so
        // the caller still gets an answer.
        if (factory == null) {
            logEvent("SDK_EXCEPTION", mapOf("sdkExceptionType" to "NULL_OBJECT_FACTORY"))
            intentValidationCallback(null)
            return
        }

        logEvent("APP_COMM_STARTED", mapOf("request" to request.method))

        // Binding runs on a new IO-dispatcher scope, so startAppComm returns without waiting for
        // it.
        CoroutineScope(Dispatchers.IO).launch {
            bindMerchantService(factory, request, intentValidationCallback)
        }
    }

    internal suspend fun syncConfig() {
        try {
            AppLog.logError("PpeInternal", "syncing config")
            val sdkInitializer = requireObjectFactory()
            AppLog.logError("APIHelperV2", "starting sync sdk config api call")
            IntentConfigSyncer.syncConfig(sdkInitializer)
        } catch (e: Exception) {
            AppLog.logError("PpeInternal", "failure in sync config api", e)
        }
    }

    internal fun requireObjectFactory(): ObjectFactory =
        objectFactory ?: throw PhonePeInitException()

    /**
     * Reads merchantSdkEnv from ObjectFactory's store, defaulting to RELEASE when absent; only
     * SANDBOX and UAT count as test.
     */
    internal fun isTestEnvironment(factory: ObjectFactory): Boolean {
        val env = ObjectFactory.get("merchantSdkEnv")
            ?: PhonePeEnvironment.RELEASE
        return env == PhonePeEnvironment.SANDBOX || env == PhonePeEnvironment.UAT
    }

    /**
     * Outside the test environments the backend takes the merchant's token with the "O-Bearer"
     * prefix; the test environments take "Bearer".
     */
    internal fun usesOBearerToken(factory: ObjectFactory): Boolean = !isTestEnvironment(factory)

    /**
     * Removes every non-alphanumeric character, then keeps at most 64; for example "a-b_c" becomes
     * "abc".
     */
    internal fun initFlowId(factory: ObjectFactory) {
        val flowIdRaw = ""
        val sanitized = flowIdRaw.replace("""[^A-Za-z0-9]""".toRegex(), "")
        ObjectFactory.put("flowId", sanitized.take(64))
    }

    @SuppressLint("PackageManagerGetSignatures")
    internal fun isSignatureValid(factory: ObjectFactory): Boolean {
        try {
            val packageName = ContextUtils.getPackageName(factory)
            // API 28 and up read the first signer from signingInfo, older versions the first
            // signatures entry; a null or empty result throws and ends in false.
            val signature: Signature = if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.P) {
                ObjectFactory.appContext.getPackageManager()
                    .getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    ).signingInfo!!.apkContentsSigners[0]
            } else {
                ObjectFactory.appContext.getPackageManager()
                    .getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNATURES
                    ).signatures!![0]
            }
            // SHA-1 digest of the certificate, Base64-encoded without line breaks, so it can match
            // the stored strings exactly.
            val messageDigest: MessageDigest =
                MessageDigest.getInstance("SHA-1")
            messageDigest.update(signature.toByteArray())
            val encodeToString: String = Base64.encodeToString(
                messageDigest.digest(),
                Base64.NO_WRAP
            )
            factory.get(SdkExecutorInitializer::class.java)
            // Known signing certificate digests
            return encodeToString == "0aYrwn6Wrr67g9zdoDq/ImCVAys=" ||
                encodeToString == "TlC27Rq6uUWXaL/A2RDdGlMWuX8=" ||
                encodeToString == "su9lJtCZUUoHLz+lpRyGVNv/paA="
        } catch (e: Exception) {
            // Any failure, such as an unknown package, counts as an invalid signature.
            return false
        }
    }
}
