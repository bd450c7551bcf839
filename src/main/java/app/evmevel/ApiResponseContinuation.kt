// ContinuationImpl and Result.value are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.evmevel

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of the suspending handleApiResponse of [PhonePeUserAccount].
 *
 * The sign bit of [state] tells handleApiResponse that it is being resumed.
 */
internal class ApiResponseContinuation(
    @JvmField val account: PhonePeUserAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    @JvmField
    var result: Any? = null

    @JvmField
    var state: Int = 0

    /**
     * handleApiResponse is re-entered with null response arguments; on resume it reads its saved
     * state from this continuation, not from them.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit marks a resume; the low bits keep the label to continue from.
        state = (state or Int.MIN_VALUE)
        return PhonePeUserAccount.enterHandleApiResponse(account, null, null, this)
    }
}
