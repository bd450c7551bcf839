// ContinuationImpl and Result.value are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.evmevel

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of the suspending getUserMappingId of [PhonePeUserAccount].
 *
 * The sign bit of [state] tells getUserMappingId that it is being resumed.
 */
internal class UserMappingIdContinuation(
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
     * Saves the resumed value and marks resumption before re-entering getUserMappingId, which
     * reads both from this object.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit separates a resume from a first call that happens to receive this
        // continuation.
        state = (state or Int.MIN_VALUE)
        return PhonePeUserAccount.enterGetUserMappingId(account, this)
    }
}
