// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.evmevel

import app.event.BaseEvent
import app.factory.EventIngestionManager
import app.factory.SdkCore
import app.config.SdkConfigLoader
import app.log.AppLog
import app.network.HttpResponse
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Suspend lambda that reads the user mapping id, calls the saved instruments API
 * and reports the start and the result of the call as events.
 */
internal class GetUserInstrumentsLambda(
    @JvmField val account: PhonePeUserAccount,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    // Resume point of the lambda
    @JvmField
    var state: Int = 0

    /**
     * There are up to three suspension points. Label 1 follows getUserMappingId, label 2 follows
     * the instruments call and label 3 follows handleApiResponse. On each resume the label checks
     * skip the steps that are already done.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val label = state
        // Only labels 0 to 3 exist; any other state means the lambda was resumed without being
        // started.
        if (label !in 0..3) {
            throw IllegalStateException(
                "call to 'resume' before 'invoke' with coroutine"
            )
        }
        // On first entry this is Unit. On a resume it is the value of the step that suspended,
        // which becomes the input of the next stage below.
        var value: Any? = result.getOrThrow()

        if (label == 0) {
            state = 1
            value = PhonePeUserAccount.enterGetUserMappingId(account, this)
            if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }

        val status: String?
        if (label <= 2) {
            if (label <= 1) {
                // A null or blank mapping id reports APP_COMM_FAILED and ends the run before
                // either event is saved.
                val mappingId = value as String?
                if (mappingId == null || mappingId.isBlank()) {
                    account.sendInstrumentsReady(InstrumentsResultCode.APP_COMM_FAILED)
                    return Unit
                }

                // FIRST LOG
                try {
                    // Event errors are caught and only logged, so a failure to record the start
                    // never stops the API call.
                    val eventManager =
                        SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
                    eventManager.saveEvent(eventManager.createEvent("SAVED_INSTRUMENTS_API_CALL_STARTED"))
                } catch (e: Exception) {
                    AppLog.logError("EventDebug", "error in send event")
                }

                // The state is set to 2 before the call, so a resume continues at the response
                // handling with the response in value.
                state = 2
                value = PhonePeUserAccount.enterStartGetInstrumentsApiCall(account, mappingId, this)
                if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }

            // A null response counts as a timeout: API_TIME_OUT is reported and the status becomes
            // FAILED without calling handleApiResponse.
            val httpResponse = value as HttpResponse?
            if (httpResponse == null) {
                AppLog.logError("PhonePeUserAccount", "api timeout", null)
                account.sendInstrumentsReady(InstrumentsResultCode.API_TIME_OUT)
                status = "FAILED"
            } else {   // reading response
                AppLog.logError("PhonePeUserAccount", "reading response", null)
                // The response body is parsed into a SdkConfigLoader through the shared object
                // factory before it is handed over together with the raw response.
                val response = BaseEvent.fromJson(
                    httpResponse.responseBody,
                    SdkCore.requireObjectFactory(),
                    SdkConfigLoader::class.java
                )
                // The state is set to 3 so that a resume goes straight to the else branch with the
                // status string.
                state = 3
                value = PhonePeUserAccount.enterHandleApiResponse(account, response, httpResponse, this)
                if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                status = value as String?
            }
        } else {
            // Label 3 arrives here with the status returned by handleApiResponse.
            status = value as String?
        }

        // A null status becomes an empty string, so the result event always carries a status key;
        // after a timeout it carries FAILED.
        val params = mapOf("status" to (status ?: ""))

        // second log
        try {
            // The result event gets each entry of params as event data; as with the start event,
            // errors are only logged.
            val eventManager =
                SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
            val event = eventManager.createEvent("SAVED_INSTRUMENTS_API_CALL_RESULT")
            for ((key, eventValue) in params) {
                event.putEventData(key, eventValue)
            }
            eventManager.saveEvent(event)
        } catch (e: Exception) {
            AppLog.logError("EventDebug", "error in send event")
        }
        // The lambda completes with Unit whatever the outcome; outcomes are reported only through
        // sendInstrumentsReady and the events.
        return Unit
    }

    /**
     * The scope argument is not stored because nothing here uses it.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return GetUserInstrumentsLambda(account, completion as Continuation<Any?>)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope, completion as Continuation<*>) as GetUserInstrumentsLambda)
            .invokeSuspend(Result.success(Unit))
    }
}
