// ContinuationImpl and Result.value are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.evmevel

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of the suspending [PhonePeUserAccount.startGetInstrumentsApiCall].
 *
 * The sign bit of [state] tells [PhonePeUserAccount.startGetInstrumentsApiCall] that it is being
 * resumed.
 */
internal class ApiCallContinuation(
    @JvmField val account: PhonePeUserAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    // Saved local variables
    @JvmField
    var outer: PhonePeUserAccount? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var state: Int = 0

    /**
     * Re-enters startGetInstrumentsApiCall with a null token; with the sign bit set it continues from its
     * saved state rather than the arguments.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit distinguishes a resume from a fresh call; the label stays in the low bits.
        state = (state or Int.MIN_VALUE)
        return PhonePeUserAccount.enterStartGetInstrumentsApiCall(account, null, this)
    }
}
