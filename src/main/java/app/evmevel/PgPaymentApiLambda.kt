// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.evmevel

import app.b2bpg.B2BPGPayRequest
import app.device.ApiUrlResolver
import app.event.Request
import app.factory.SdkCore
import app.log.AppLog
import app.network.ApiManager
import app.network.ApiPaths
import app.network.Requests
import app.payment.PaymentModeRequest
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import org.json.JSONObject

/**
 * Suspend lambda that posts a PG payment request with the given payment mode
 * and returns the API response.
 */
internal class PgPaymentApiLambda(
    @JvmField val account: PhonePeUserAccount,
    @JvmField val request: PaymentModeRequest,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    // Resume point of the lambda
    @JvmField
    var state: Int = 0

    /**
     * State 0 builds and sends the pay request and returns the response if it did not suspend;
     * state 1 returns the value delivered on resume.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (state) {
            0 -> {
                result.getOrThrow()
                val objectFactory = account.objectFactory
                // The sdkContext of this Request instance is copied into the pay body below.
                val sdkContext = account.objectFactory.get(Request::class.java)
                // The state is set to 1 before the request is sent, so a resume after suspension
                // returns the response from branch 1.
                state = 1
                AppLog.logError("APIHelperV2", "starting pg payment api call", null)

                val headers = LinkedHashMap<String, String>()
                // The scheme is chosen by usesOBearerToken; the token comes from the
                // PaymentModeRequest, not from the account.
                headers["Authorization"] =
                    (if (SdkCore.usesOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + request.token

                val apiManager = objectFactory.get(ApiManager::class.java)
                val subPath = ApiPaths.getB2bPgApiSubPath(objectFactory)
                // The URL joins the B2B PG sub path with the fixed pay path.
                val url = ApiUrlResolver.resolveApiUrl(objectFactory, subPath, "/payments" + "/v2/sdk/pay")

                val payRequest = objectFactory.get(B2BPGPayRequest::class.java)
                // The payment mode string is parsed back into a JSONObject; org.json throws
                // JSONException if the text is not valid JSON.
                payRequest.put("paymentMode", JSONObject(request.paymentModeJsonString))
                payRequest.put("sdkContext", sdkContext.sdkContext)

                // With this lambda as the continuation, the call returns COROUTINE_SUSPENDED or
                // the response.
                val value = Requests.request(apiManager, url, payRequest.toJsonString(), headers, this)
                if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                return value
            }

            // On resume, getOrThrow yields the response or rethrows the request's failure.
            1 -> return result.getOrThrow()

            else -> throw IllegalStateException(
                "call to 'resume' before 'invoke' with coroutine"
            )
        }
    }

    /**
     * The value argument is dropped because the request needs no scope.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return PgPaymentApiLambda(account, request, completion as Continuation<Any?>)
    }

    /**
     * Each call makes a fresh copy and starts it with Unit, so it always begins at state 0.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope, completion as Continuation<*>) as PgPaymentApiLambda)
            .invokeSuspend(Result.success(Unit))
    }
}
