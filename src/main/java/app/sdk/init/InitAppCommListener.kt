package app.sdk.init

import app.log.AppLog

/**
 * Receives the payment app's answer to establishBridge at start-up; it is only logged.
 */
internal object InitAppCommListener : (String?) -> Unit {
    override fun invoke(response: String?) {
        // A null answer is logged as the text "null".
        AppLog.logError("InitHandler", "establish bridge response = $response", null)
    }
}
