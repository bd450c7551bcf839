// ContinuationImpl and Result.value are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.evmevel

import app.failure.OneClickPaymentMethod
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of the suspending [PhonePeUserAccount.handleOcpCheck].
 *
 * The sign bit of [state] tells [PhonePeUserAccount.handleOcpCheck] that it is being
 * resumed.
 */
internal class UserAccountContinuation(
    @JvmField val account: PhonePeUserAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    // Saved local variables
    @JvmField
    var outer: PhonePeUserAccount? = null

    /**
     * Holds the list across a suspension of handleOcpCheck, so it is still set when it resumes through this
     * continuation.
     */
    @JvmField
    var content: List<*>? = null

    @JvmField
    var handler: OneClickPaymentMethod? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var state: Int = 0

    /**
     * Stores the resumed value for handleOcpCheck to read, then marks the state so it continues at its saved
     * label instead of starting over.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Setting the sign bit leaves the label in the low bits intact; handleOcpCheck is expected to clear
        // it again before using the label.
        state = (state or Int.MIN_VALUE)
        return PhonePeUserAccount.enterHandleOcpCheck(account, null, null, this)
    }
}
