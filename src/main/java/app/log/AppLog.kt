/*
 * Gates SDK log output behind a FlagHolder: only logError writes, at Log.i with "_PPE" appended to
 * the tag, and only while logger.enabled is true.
 */
package app.log

import android.util.Log
import app.flag.FlagHolder

object AppLog {
    internal var logger: FlagHolder = FlagHolder(false)


    internal fun logDebug(tag: String, message: String) {
        // Debug output is disabled.
    }

    internal fun logWarning(tag: String, message: String) {
        // Warning output is disabled.
    }

    internal fun logError(tag: String, message: String, exception: Exception? = null) {
        if (logger.enabled) {
            if (exception != null) {
                Log.i(tag + "_PPE", message, exception)
            } else {
                Log.i(tag + "_PPE", message)
            }
        }
    }


    /**
     * Sends factory messages through logError under the ObjectFactory tag.
     */
    fun logFactory(message: String) {
        logError("ObjectFactory", message)
    }
}
