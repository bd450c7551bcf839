package app.bridge

import android.os.IBinder

/**
 * FIRST_CALL_TRANSACTION is the lowest code available for user-defined binder calls.
 */
internal object BridgeCodes {
    /** Transaction code of the payment app's MerchantBridge request. */
    const val code = IBinder.FIRST_CALL_TRANSACTION
}
