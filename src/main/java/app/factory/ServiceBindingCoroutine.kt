/*
 * Binds to the host app's merchant service so that a request can be answered through the given
 * callback. An AppBridgeConnection wraps the factory, method and callback. If the signature check
 * fails, the callback gets failure reason 3 at once. Otherwise an explicit intent is bound, with
 * several attempts allowed, and failures are reported as JSON with "result" false.
 */
package app.factory

import android.content.ComponentName
import android.content.Intent
import app.device.ContextUtils
import app.failure.AppBridgeConnection
import app.failure.AppCommMethod
import app.failure.FailureReason
import app.log.AppLog
import org.json.JSONObject

internal fun bindMerchantService(
    objectFactory: ObjectFactory,
    method: AppCommMethod,
    onCompleteCallBack: (String?) -> Unit,
) {
    val appBridgeConnection =
        AppBridgeConnection(objectFactory, method, onCompleteCallBack)

    // No binding is attempted on this path.
    if (!SdkCore.isSignatureValid(appBridgeConnection.objectFactory)) {
        val failureResponse = JSONObject()
        failureResponse.put("result", false)
        failureResponse.put("failureReason", FailureReason.describe(3))
        appBridgeConnection.sendResponse(failureResponse.toString())
    } else {
        val bindIntent = Intent().apply {
            action = "com.valdano.app.remote.service.MERCHANTSERVICE"
            // Naming the component makes the intent explicit, fixing both the target package and
            // the service class.
            component = ComponentName(
                ContextUtils.getPackageName(appBridgeConnection.objectFactory),
                "com.valdano.app.external.sdksupport.MerchantService"
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        var bound = false
        // Up to 21 attempts run back to back with no pause, and the first one whose bindService
        // returns true ends the loop.
        for (bindAttemptCount in 0 until 21) {
            try {
                if (appBridgeConnection.bindService(bindIntent)) {
                    AppLog.logError("SdkToApp", "binded, $bindAttemptCount, ${Thread.currentThread().name}", null)
                    bound = true
                    break
                }
            } catch (error: Exception) {
                // An attempt that throws is answered here, and the loop still goes on to the next
                // attempt.
                val failureResponse = JSONObject()
                failureResponse.put("result", false)
                failureResponse.put("failureReason", FailureReason.describe(2))
                error.message?.let { failureResponse.put("failureExceptionMessage", it) }
                appBridgeConnection.sendResponse(failureResponse.toString())
                AppLog.logError("SdkToApp", "not able to bind. communication is not possible", error)
            }
        }
        // When no attempt binds, the caller is answered with failure reason 2 instead of waiting.
        if (!bound) {
            appBridgeConnection.sendResponse(JSONObject().apply {
                put("result", false)
                put("failureReason", FailureReason.describe(2))
            }.toString())
        }
    }
}
