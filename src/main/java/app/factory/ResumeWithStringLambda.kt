package app.factory

import kotlin.Result
import kotlin.coroutines.Continuation

// Resumes the waiting coroutine with the received response.
internal class ResumeWithStringLambda(private val continuation: Continuation<String?>) : Function1<String?, Unit> {
    /**
     * Must be called at most once; resuming the same continuation twice throws.
     */
    override fun invoke(response: String?) {
        continuation.resumeWith(Result.success(response))
    }
}
