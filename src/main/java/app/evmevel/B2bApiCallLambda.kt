// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.evmevel

import app.log.AppLog
import app.network.HttpResponse
import app.payment.PaymentModeRequest
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Suspend lambda that runs the B2B API call for a transaction request
 * and hands the response to the success or failure handler.
 */
internal class B2bApiCallLambda(
    @JvmField val request: TransactionRequest,
    @JvmField val account: PhonePeUserAccount,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    // Resume point of the lambda
    @JvmField
    var state: Int = 0

    // Coroutine scope the lambda was started in
    @JvmField
    var scope: Any? = null

    /**
     * invokeSuspend runs in two passes. State 0 builds the request and starts the call, and state
     * 1 takes the awaited response after a resume. Both passes then fall through to the shared
     * success or failure handling at the end.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val value: Any?
        when (state) {
            0 -> {
                // On first entry the result only carries the Unit passed by invoke; getOrThrow
                // rethrows if a failure was passed in instead.
                result.getOrThrow()
                val coroutineScope = scope as CoroutineScope
                val token = request.token
                val paymentModeJson = request.paymentMode.jsonRepresentation.toString()
                // The arguments are the request token, the payment mode serialized to JSON text,
                // the enum name of the payment mode type and the request headers, in that order.
                val paymentModeRequest = PaymentModeRequest(
                    token,
                    paymentModeJson,
                    request.paymentMode.type.name,
                    request.headers
                )
                // The scope that create stored is handed on, so the call is started in the same
                // scope this lambda runs in.
                val deferred = account.startApiCallAsync(paymentModeRequest, coroutineScope)
                // The state must be 1 before the await starts, because if it suspends, the later
                // resume re-enters invokeSuspend and has to land in branch 1.
                state = 1
                // await is entered through a suspend block that resumes this lambda with its result
                value = suspend { deferred.await() }.startCoroutineUninterceptedOrReturn(this)
                // If the await did not suspend, value already holds the response and control goes
                // straight on to handle it.
                if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }

            // On resume the result holds the awaited response, or getOrThrow rethrows the failure
            // of the await.
            1 -> value = result.getOrThrow()

            else -> throw IllegalStateException(
                "call to 'resume' before 'invoke' with coroutine"
            )
        }

        // The cast assumes the deferred completes with an HttpResponse.
        val response = value as HttpResponse
        // A success passes the body together with the original request; a failure passes the
        // status code and the body. Both outcomes are logged under the same tag.
        if (response.isSuccess) {
            AppLog.logError("PhonePeUserAccount", "api call success", null)
            account.handleB2BAPISuccess(response.responseBody, request)
        } else {
            AppLog.logError("PhonePeUserAccount", "api call failure", null)
            account.handleB2BAPIFailure(response.statusCode, response.responseBody)
        }
        return Unit
    }

    /**
     * Builds a fresh instance with the same request and account and keeps the first argument as
     * the scope that branch 0 casts to CoroutineScope.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = B2bApiCallLambda(request, account, completion as Continuation<Any?>)
        lambda.scope = value
        return lambda
    }

    /**
     * This is the entry point: every call makes a new copy through create and starts it with a
     * Unit success, so each run begins at state 0.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope, completion as Continuation<*>) as B2bApiCallLambda)
            .invokeSuspend(Result.success(Unit))
    }
}
