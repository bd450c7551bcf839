// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.evmevel

import app.device.ApiUrlResolver
import app.event.Request
import app.factory.ObjectFactory
import app.factory.SdkCore
import app.instruments.GetInstrumentsRequest
import app.log.AppLog
import app.network.ApiManager
import app.network.ApiPaths
import app.network.Requests
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Suspend lambda that posts the get saved instruments request for a user mapping id
 * and returns the API response.
 */
internal class GetInstrumentsApiLambda(
    @JvmField val account: PhonePeUserAccount,
    @JvmField val userMappingId: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    // Resume point of the lambda
    @JvmField
    var state: Int = 0

    /**
     * State 0 builds the body and headers and sends the request, returning the response at once if
     * it did not suspend. State 1 returns the value delivered on resume.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (state) {
            0 -> {
                result.getOrThrow()
                val objectFactory = account.objectFactory
                // The account token read here becomes the credential in the Authorization header
                // below.
                val userToken = account.token

                // The body gets mappingId, flowId and sdkContext. flowId comes from the shared
                // ObjectFactory store and becomes an empty string when nothing is stored.
                val instrumentsRequest =
                    objectFactory.get(GetInstrumentsRequest::class.java)
                instrumentsRequest.put("mappingId", userMappingId)
                instrumentsRequest.put("flowId", (ObjectFactory.get("flowId") as String?) ?: "")
                val sdkContext = objectFactory.get(Request::class.java)
                instrumentsRequest.put("sdkContext", sdkContext.sdkContext)

                // The state is set to 1 before the request is sent, so a resume after suspension
                // takes branch 1 and returns the response.
                state = 1
                AppLog.logError("APIHelperV2", "starting get instruments api call", null)

                val subPath = ApiPaths.getB2bPgApiSubPath(objectFactory)
                // The URL joins the B2B PG sub path with the fixed saved-instruments path.
                val url = ApiUrlResolver.resolveApiUrl(objectFactory, subPath, "/payments/v2/sdk/saved-instruments")

                val headers = LinkedHashMap<String, String>()
                // usesOBearerToken picks only the scheme prefix; the same token follows either
                // prefix.
                headers["Authorization"] = if (SdkCore.usesOBearerToken(objectFactory)) {
                    "O-Bearer " + userToken
                } else {
                    "Bearer " + userToken
                }

                val apiManager = objectFactory.get(ApiManager::class.java)
                // This lambda is passed as the continuation, so the call returns
                // COROUTINE_SUSPENDED or the response itself.
                val value = Requests.request(apiManager, url, instrumentsRequest.toJsonString(), headers, this)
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
     * The value argument is dropped because this lambda never uses its scope.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return GetInstrumentsApiLambda(account, userMappingId, completion as Continuation<Any?>)
    }

    /**
     * Each invocation builds a fresh copy and starts it with Unit, so the run begins at state 0.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope, completion as Continuation<*>) as GetInstrumentsApiLambda)
            .invokeSuspend(Result.success(Unit))
    }
}
