package app.failure

import app.factory.ObjectFactory
import app.log.AppLog
import org.json.JSONObject

class OneClickPaymentMethod(
    @JvmField val objectFactory: ObjectFactory,
    @JvmField val subEntityId: String,
    @JvmField val amountToCheck: Long
) :
    AppCommMethod("oneClickPayment") {
    /**
     * Base constraints first, then sub-entity id and the amount to check, so these keys follow the
     * shared ones in the JSON.
     */
    override fun getConstraints(): List<FailureDetail> {
        return buildConstraints(objectFactory).apply {
            add(SubEntityIdConstraint(this@OneClickPaymentMethod.subEntityId))
            add(AmountRequiredFailure(this@OneClickPaymentMethod.amountToCheck))
        }
    }

    companion object {
        // one-click support is flagged by bit 4 of the numeric "response" value
        @JvmStatic
        fun isOneClickEnabled(appResponse: String?): Boolean {
            try {
                // A null response parses as empty text and throws, so the result is false.
                // Example: "response" of "6" gives 6 and 4 = 4, so true.
                return JSONObject(appResponse ?: "").optString("response", "0").toInt() and 4 == 4
            } catch (e: Exception) {
                AppLog.logError("OneClickPaymentCheckAppCommMethod", "not able to read app response", e)
            }
            return false
        }
    }
}
