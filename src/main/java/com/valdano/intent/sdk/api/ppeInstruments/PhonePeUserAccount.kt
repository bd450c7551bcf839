/*
 * Loads a user's saved payment instruments from an external app and starts payment transactions,
 * reporting every outcome to the merchant through a PhonePeUserAccountProvider callback.
 * getUserInstruments runs pre-checks and then hands off to GetUserInstrumentsLambda, whose reply
 * reaches handleApiResponse. That reply either stores a consent link and asks the merchant to show
 * a link button, or goes to handleInstrumentsResponse, which builds Instrument objects and may run
 * an app-communication check before reporting them. linkPhonePe opens the stored consent link
 * through the registered result launcher, and onPhonePeAppResult reloads the instruments once
 * consent is given. startTransaction takes a separate path through B2bApiCallLambda to
 * handleB2BAPISuccess or handleB2BAPIFailure, while token, intentUrl, intentLaunched and
 * objectFactory are shared across these calls and carried over by onSaveInstanceState and
 * onRestoreInstanceState.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.AvailabilityStatus
import app.config.SdkConfigLoader
import app.config.StatusType
import app.consent.ConsentFlowOptions
import app.device.ContextUtils
import app.device.SdkEventTracker
import app.device.SdkStage
import app.event.BaseEvent
import app.event.IntUtils
import app.event.MappingIdResponse
import app.event.ServiceBinder
import app.factory.EventIngestionManager
import app.factory.EventSyncLambda
import app.factory.ObjectFactory
import app.factory.ResumeWithStringLambda
import app.factory.SdkCore
import app.failure.OneClickPaymentMethod
import app.failure.UserMappingIdMethod
import app.log.AppLog
import app.network.HttpResponse
import app.payment.PaymentModeRequest
import app.result.BaseState
import app.result.ErrorResult
import app.result.IdleState
import app.result.IntentResult
import app.result.NamedState
import app.evmevel.GetInstrumentsApiLambda
import app.evmevel.B2bApiCallLambda
import app.evmevel.PgPaymentApiLambda
import app.evmevel.GetUserInstrumentsLambda
import app.sdk.init.SdkInitializer
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is held only weakly, and every UI callback and launch goes through
 * activityRef.get(), so once the activity is cleared those callbacks are skipped without any
 * error.
 */
class PhonePeUserAccount(
    private val callback: PhonePeUserAccountProvider,
    activity: WeakReference<AppCompatActivity>,
    merchantId: String,
    phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE
) {
    private val activityRef: WeakReference<AppCompatActivity> = activity
    /**
     * Holds the consent deep link from the last reply that reported no consent; it stays empty
     * until handleConsentNotGranted sets it, and linkPhonePe rejects an empty value as
     * INVALID_CONSENT_URL.
     */
    private var intentUrl = ""
    /**
     * Holds the last token given to getUserInstruments; onPhonePeAppResult reuses it to reload the
     * instruments after consent, and an empty value there ends in INVALID_TOKEN.
     */
    internal var token = ""
    /**
     * Assigned by getUserInstruments, startTransaction or onRestoreInstanceState; linkPhonePe,
     * isConsentUrlInvalid and the response handlers read it without a check, so calling them
     * before any of those throws UninitializedPropertyAccessException.
     */
    internal lateinit var objectFactory: ObjectFactory
    /**
     * Set to true when the consent link is launched and cleared when the result comes back; while
     * it is true, a second linkPhonePe call reports DUPLICATE_INTENT_LAUNCH instead of launching
     * again.
     */
    private val intentLaunched = AtomicBoolean(false)
    /**
     * AndroidX requires registerForActivityResult to run before the activity reaches STARTED, so
     * this object has to be built early in the activity's lifecycle; the launcher is null if the
     * activity was already gone at construction.
     */
    private val resultLauncher: ActivityResultLauncher<Intent>? = activityRef.get()
        ?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onPhonePeAppResult(it)
        }

    /**
     * SDK initialization runs only while the activity is still reachable, but the init tracking
     * call runs in either case.
     */
    init {
        activity.get()?.applicationContext?.let {
            SdkInitializer.initialize(it, merchantId, phonePeEnvironment)
        }
        SdkEventTracker.trackUserAccountInit()
    }

    /**
     * Clears the launch flag first, so that a later linkPhonePe can launch again. RESULT_OK with
     * Status "SUCCESS" gives consent and reloads the instruments; RESULT_OK with any other status
     * hides the link button as CONSENT_LIMIT_BREACHED; any other result code reports that consent
     * was not given.
     */
    private fun onPhonePeAppResult(result: ActivityResult) {
        intentLaunched.set(false)
        AppLog.logDebug(TAG, "got result from ppe app")
        val resultCode = result.resultCode
        // Missing extras or a missing Status key become an empty string, and this value is used
        // only for the event.
        val resultData = result.data?.extras?.getString("Status") ?: ""
        sendEvent(
            "PHONEPE_APP_RETURNED_RESULT",
            mutableMapOf("resultCodeStr" to resultCode.toString(), "resultData" to resultData)
        )
        if (result.resultCode == Activity.RESULT_OK) {
            if (result.data?.extras?.getString("Status") == "SUCCESS") {
                sendMerchantCallbackEvent("ON_CONSENT_GIVEN")
                activityRef.get()?.runOnUiThread {
                    callback.onConsentGiven()
                }
                // Runs the full pre-check sequence again, using the token stored by the earlier
                // getUserInstruments call.
                getUserInstruments(token)
            } else {
                sendHideLinkButton(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
            }
        } else {
            activityRef.get()?.runOnUiThread {
                sendMerchantCallbackEvent("ON_CONSENT_NOT_GIVEN")
                callback.onConsentNotGiven()
            }
        }
    }

    /**
     * The first failing pre-check wins, and the order is: empty token, target app not installed,
     * feature flag off, no network, activity gone, and no activity able to handle the link scheme.
     * For example, an empty token while offline reports INVALID_TOKEN, because the token is
     * checked first. When every check passes, the result arrives later through a callback and not
     * as a return value.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getUserInstruments(token: String) {
        // Without an app context none of the later checks can run, so this returns before
        // objectFactory is assigned.
        if (ObjectFactory.appContext == null) {
            sendInstrumentsReady(InstrumentsResultCode.SDK_INIT_NOT_CALLED)
            return
        }

        objectFactory = SdkCore.requireObjectFactory()

        this@PhonePeUserAccount.token = token
        // The token is stored both on this instance, for the reload after consent, and in
        // ObjectFactory under KEY_PRIMER_TOKEN for the lambdas that read it from there.
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)

        // Starts event syncing on a new IO scope that is not tied to the activity, so it keeps
        // running even if the activity is destroyed.
        CoroutineScope(Dispatchers.IO).launch { EventSyncLambda() }
        AppLog.logDebug(TAG, "getUserInstruments called")
        SdkEventTracker.trackSdkApiCall(SdkStage.SDK_GET_SAVED_INSTRUMENTS)

        // The scheme here must match the prefix that isConsentUrlInvalid expects for the same
        // environment.
        val scheme = if (!SdkCore.isTestEnvironment(objectFactory)) "ppe://linkinstruments"
        else "ppesim://linkinstruments"

        val failCode: InstrumentsResultCode? = when {
            this.token.isEmpty() -> InstrumentsResultCode.INVALID_TOKEN
            !ContextUtils.isPackageInstalled(ObjectFactory.appContext, ContextUtils.getPackageName(objectFactory)) -> InstrumentsResultCode.APP_NOT_INSTALLED
            // When the preference is absent it defaults to true, so the feature counts as enabled
            // unless it is explicitly turned off.
            !(objectFactory.get(ServiceBinder::class.java)).service.getPreferences()
                .getBoolean("payment_options_is_enabled", true) -> InstrumentsResultCode.FEATURE_NOT_ENABLED
            else -> {
                val hasInternet = run {
                    // A network that is still connecting counts as available.
                    val mgr = ObjectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = mgr.activeNetworkInfo
                    networkInfo != null && networkInfo.isConnectedOrConnecting
                }
                when {
                    !hasInternet -> InstrumentsResultCode.NETWORK_UNAVAILABLE
                    activityRef.get() == null -> InstrumentsResultCode.ACTIVITY_WEAK_REF_DESTROYED
                    else -> {
                        val intent = Intent().apply {
                            data = Uri.parse(scheme)
                            setPackage(ContextUtils.getPackageName(objectFactory))
                        }
                        // The check "!= false" sends both a null query result and an empty list to
                        // OLD_APP; for null, null?.isEmpty() is null, and null != false is true.
                        if (ContextUtils.queryIntentActivities(objectFactory, intent)?.isEmpty() != false) {
                            InstrumentsResultCode.OLD_APP
                        } else null
                    }
                }
            }
        }

        if (failCode != null) {
            AppLog.logDebug(TAG, "pre-checks failed with $failCode")
            sendInstrumentsReady(failCode)
            return
        }

        AppLog.logDebug(TAG, "pre-checks passed")
        // The launch runs in the activity's lifecycleScope on IO, so it is cancelled with the
        // activity; if the activity is cleared after the checks, nothing runs and no callback
        // fires.
        activityRef.get()?.lifecycleScope?.launch(Dispatchers.IO, block = GetUserInstrumentsLambda(this, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * Needs intentUrl to have been set by an earlier reply that reported no consent. The checks
     * run in this order: URL prefix, an activity able to resolve the link, then the
     * duplicate-launch flag. The result then comes back through onPhonePeAppResult.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe() {
        AppLog.logDebug(TAG, "link ppe account called with ${intentUrl} uri")
        SdkEventTracker.trackSdkApiCall(SdkStage.LINK_SAVED_INSTRUMENTS_STARTED, mapOf("intentUri" to intentUrl))
        if (isConsentUrlInvalid(intentUrl)) {
            sendHideLinkButton(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }
        val deepLinkIntent = Intent().apply { data = Uri.parse(intentUrl); setPackage(ContextUtils.getPackageName(objectFactory)) }
        // Both a null and an empty query result count as no handler, which hides the link button.
        val packageAvailable = !ContextUtils.queryIntentActivities(objectFactory, deepLinkIntent).isNullOrEmpty()
        if (!packageAvailable) {
            sendHideLinkButton(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }
        AppLog.logDebug(TAG, "all good in link method")

        if (intentLaunched.get()) {
            sendInstrumentsReady(InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH, additionalInfo = intentUrl)
            return
        }

        intentLaunched.set(true)
        AppLog.logDebug(TAG, "launching intent to take consent")
        val launchParams = mutableMapOf(
            "intentUri" to intentUrl,
            "intentHost" to (deepLinkIntent.data?.host ?: ""),
            "intentSchema" to (deepLinkIntent.data?.scheme ?: "")
        )
        // Records whether the launcher is missing; in that case the launch call below does
        // nothing.
        launchParams.putAll(mapOf("isResultLauncherNull" to (resultLauncher == null).toString()))
        sendEvent("PHONEPE_APP_LAUNCHED", launchParams)
        resultLauncher?.launch(deepLinkIntent)
    }

    @MerchantAPI
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("com.valdano.intent.sdk.intentUrl", intentUrl)
        outState.putString("com.valdano.intent.sdk.token", token)
        outState.putBoolean("com.valdano.intent.sdk.isIntentLaunched", intentLaunched.get())
        // objectFactory is saved only when it is initialized, because reading an uninitialized
        // lateinit property throws.
        if (::objectFactory.isInitialized) outState.putParcelable("com.valdano.intent.sdk.objectFactory", objectFactory)
    }

    @MerchantAPI
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        intentUrl = savedInstanceState.getString("com.valdano.intent.sdk.intentUrl") ?: ""
        token = savedInstanceState.getString("com.valdano.intent.sdk.token") ?: ""
        // A missing key reads as false, so a bundle saved without this flag allows a fresh launch.
        intentLaunched.set(savedInstanceState.getBoolean("com.valdano.intent.sdk.isIntentLaunched"))
        (savedInstanceState.getParcelable<ObjectFactory>("com.valdano.intent.sdk.objectFactory"))?.let { objectFactory = it }
    }

    /**
     * Unlike getUserInstruments, this runs no pre-checks and does not check the app context.
     * requestCode appears only in the log, and the outcome reaches the merchant through
     * handleB2BAPISuccess or handleB2BAPIFailure.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun startTransaction(request: TransactionRequest, requestCode: Int) {
        AppLog.logDebug(TAG, "starting transaction with request = $request")
        objectFactory = SdkCore.requireObjectFactory()

        ObjectFactory.put("KEY_PRIMER_TOKEN", request.token)

        CoroutineScope(Dispatchers.IO).launch { EventSyncLambda() }
        AppLog.logDebug(TAG, "starting activity with $requestCode request code")
        activityRef.get()?.lifecycleScope?.launch(Dispatchers.IO, block = B2bApiCallLambda(request, this@PhonePeUserAccount, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * In the test environment this returns the fixed ObjectFactory.testMappingId without
     * contacting the app. Otherwise it suspends until ResumeWithStringLambda resumes it with the
     * app's JSON reply, then reads "mappingId" from the parsed MappingIdResponse.
     */
    internal suspend fun getUserMappingId(): String? {
        if (SdkCore.isTestEnvironment(objectFactory)) {
            return ObjectFactory.testMappingId
        }
        val response = suspendCoroutine { cont: Continuation<String?> ->
            SdkCore.startAppComm(objectFactory, UserMappingIdMethod(objectFactory), ResumeWithStringLambda(cont))
        }
        return BaseEvent.fromJson(response, objectFactory, MappingIdResponse::class.java)["mappingId"] as String?
    }

    /**
     * Uses a timeout taken from preferences, defaulting to 3000 ms, and returns null when the call
     * does not finish in time.
     */
    internal suspend fun startGetInstrumentsApiCall(token: String) = withTimeoutOrNull(
        objectFactory.get(ServiceBinder::class.java).service.getPreferences()
            .getLong("payment_options_api_timeout", 3000),
        GetInstrumentsApiLambda(this, token, null) as suspend CoroutineScope.() -> HttpResponse
    )

    /**
     * Returns "SUCCESS" for both the consent branch and the instruments branch. For an
     * unrecognized reply it reports INVALID_API_RESPONSE with the HTTP status and body, then
     * returns "FAILED".
     */
    internal suspend fun handleApiResponse(response: SdkConfigLoader, httpResponse: HttpResponse): String {
        val type = response["type"] as String? ?: ""
        // an unknown type falls back to the third status
        val status = try {
            StatusType.valueOf(type)
        } catch (exception: IllegalArgumentException) {
            3
        }
        // Branch 0 handles a missing consent, branch 1 handles a list of instruments, and branch 2
        // handles an unexpected type.
        when (IntUtils.decrement(status)) {
            0 -> {
                handleConsentNotGranted(response, httpResponse)
                return "SUCCESS"
            }
            1 -> handleInstrumentsResponse(response)
            2 -> {
                AppLog.logDebug(TAG, "unexpected type in response")
                sendInstrumentsReady(
                    InstrumentsResultCode.INVALID_API_RESPONSE,
                    additionalInfo = "${httpResponse.statusCode}, ${httpResponse.responseBody}"
                )
                return "FAILED"
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return "SUCCESS"
    }

    /**
     * The returned Deferred belongs to the caller's scope, so cancelling that scope cancels the
     * payment API call.
     */
    internal fun startApiCallAsync(request: PaymentModeRequest, scope: CoroutineScope) =
        scope.async(block = PgPaymentApiLambda(this, request, null) as suspend CoroutineScope.() -> HttpResponse)

    /**
     * A non-blank intentUrl leads to onSuccess with a target package: the request's targetApp for
     * UpiIntentPaymentMode, or the package from ContextUtils for PpeIntentPaymentMode. A reply
     * without it goes to onError with the raw response. If parsing yields null, no merchant
     * callback fires, but the success event is still sent.
     */
    internal fun handleB2BAPISuccess(response: String, request: TransactionRequest) {
        val b2bResponse = BaseEvent.fromJson(response, objectFactory, ConsentFlowOptions::class.java)
        if (b2bResponse != null) {
            if (!(b2bResponse["intentUrl"] as String?).isNullOrBlank()) {
                val targetApp = when (request.paymentMode) {
                    is UpiIntentPaymentMode -> request.paymentMode.targetApp
                    is PpeIntentPaymentMode -> ContextUtils.getPackageName(objectFactory)
                    else -> throw NoWhenBranchMatchedException()
                }
                handleB2BResult(IntentResult(b2bResponse["intentUrl"] as String? ?: "", targetApp))
            } else {
                handleB2BResult(NamedState(response))
            }
        }
        sendEvent("B2B_PG_API_CALL_SUCCESS")
    }

    internal fun handleB2BAPIFailure(responseCode: Int, error: String?) {
        val connectivityManager =
            ObjectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val isNetworkAvailable = connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting == true
        // An unavailable network overrides the server's error. For example, with code 500, a null
        // error and a live network, the message is "Something went wrong: 500".
        val errorMessage = if (!isNetworkAvailable) "Network unavailable." else error ?: "Something went wrong: $responseCode"
        handleB2BResult(ErrorResult(errorMessage))
        sendEvent("B2B_PG_API_CALL_FAILED", mapOf("responseCode" to responseCode.toString(), "error" to errorMessage))
    }

    /**
     * Turns each B2B state into one merchant callback. It calls the callback directly on the
     * calling thread, unlike the instrument callbacks, which are posted with runOnUiThread.
     */
    fun handleB2BResult(it: BaseState) {
        when (it) {
            IdleState.INSTANCE -> TODO()
            is NamedState -> {
                sendErrorResponse("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", it.name)
            }
            is ErrorResult -> {
                sendErrorResponse("ERROR_B2B_API_RETURNED_ERROR", it.errorMessage)
            }
            is IntentResult -> {
                AppLog.logDebug(TAG, "INTENTURL = ${it.intentUrl}")
                callback.onSuccess(SuccessResponse(it.intentUrl, it.targetAppPackageName))
            }
        }
    }

    private fun sendErrorResponse(code: String, message: String?) {
        callback.onError(ErrorResponse(code, message))
    }

    private fun isConsentUrlInvalid(intentUrl: String) = intentUrl.isEmpty() ||
            (!SdkCore.isTestEnvironment(objectFactory) && !intentUrl.startsWith("ppe://linkinstruments")) ||
            (SdkCore.isTestEnvironment(objectFactory) && !intentUrl.startsWith("ppesim://linkinstruments"))

    /**
     * Records an analytics event and then posts onInstrumentsReady to the UI thread. The event is
     * recorded even when the activity is gone and the callback is dropped. For example, 3
     * instruments of which 2 are available, with the last ONE_CLICK_PAY unavailable, give "3", "2"
     * and "false".
     */
    internal fun sendInstrumentsReady(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        appCommRequiredForOCP: Boolean? = null,
    ) {
        AppLog.logDebug(
            TAG, "sending instruments ready callback with code = $resultCode, " +
                    "instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo"
        )
        val eventParams = mapOf(
            "resultCodeStr" to resultCode.name,
            "instrumentsSizeStr" to (instruments?.size ?: 0).toString(),
            "enabledInstrumentsSizeStr" to (instruments?.count { it.isAvailable } ?: 0).toString(),
            "additionalInfo" to (additionalInfo ?: ""),
            "ocpEnabledStr" to (instruments?.lastOrNull { it.type == "ONE_CLICK_PAY" }?.isAvailable ?: false).toString(),
            "appCommRequiredForOCP" to (appCommRequiredForOCP ?: false).toString()
        )
        sendMerchantCallbackEvent("ON_INSTRUMENTS_READY", eventParams)
        activityRef.get()?.runOnUiThread { callback.onInstrumentsReady(resultCode, instruments, additionalInfo) }
    }

    private fun sendHideLinkButton(hideReason: LinkButtonHideReason) {
        AppLog.logDebug(TAG, "sending hide link button callback with hide reason = ${hideReason.name}")
        sendMerchantCallbackEvent("HIDE_LINK_BUTTON", mapOf("hideReason" to hideReason.name))
        activityRef.get()?.runOnUiThread { callback.hideLinkButton(hideReason) }
    }

    /**
     * Every merchant callback is logged under the single event name SDK_MERCHANT_CALLBACK_SENT,
     * with its name as a parameter; null or empty params add nothing.
     */
    private fun sendMerchantCallbackEvent(callbackName: String, params: Map<String, String>? = null) {
        val eventParams = mutableMapOf<String, Any?>("merchantCallbackName" to callbackName)
        if (params != null && params.isNotEmpty()) {
            eventParams.putAll(params)
        }
        sendEvent("SDK_MERCHANT_CALLBACK_SENT", eventParams)
    }

    /**
     * Any Exception thrown while building or saving the event is caught and only logged, so a
     * failure in analytics does not stop the payment flow.
     */
    private fun sendEvent(eventName: String, params: Map<String, Any?>? = null) {
        try {
            val eventManager = SdkCore.requireObjectFactory().get(EventIngestionManager::class.java)
            val event = eventManager.createEvent(eventName)
            params?.forEach { (key, value) -> event.putEventData(key, value) }
            eventManager.saveEvent(event)
        } catch (exception: Exception) {
            AppLog.logWarning("EventDebug", "error in send event")
        }
    }

    /**
     * Reuses result.items when they are already set; otherwise it parses "instrumentList" once and
     * caches it in result.items. Fields read with a non-null cast (type, title, logoUrl, priority)
     * throw if they are missing. The link button is hidden only after the instruments are
     * reported.
     */
    suspend fun handleInstrumentsResponse(
        result: SdkConfigLoader
    ) {
        AppLog.logDebug(TAG, "saved instr type")
        val instrumentItems = result.items ?: run {
            val items = ArrayList<AvailabilityStatus>()
            // An empty array is treated the same as a missing one, so the result is SUCCESS with
            // zero instruments.
            val instrumentArray = (result["instrumentList"] as JSONArray?).let { obj ->
                when {
                    obj != null && obj.length() > 0 -> obj
                    else -> null
                }
            }
            if (instrumentArray != null) {
                val length: Int = instrumentArray.length()
                var i = 0
                while (i < length) {
                    val instrumentJson = try {
                        instrumentArray[i]
                    } catch (exception: JSONException) {
                        // An unreadable entry is logged with its index and skipped, so the
                        // remaining entries are still parsed.
                        val msg: String = "JSONException with msg = {%s} for the key {%s}".format(exception.message, i)
                        AppLog.logWarning("AbstractJson", msg)
                        null
                    } as JSONObject?
                    if (instrumentJson != null) {
                        items.add(
                            BaseEvent.fromJson(
                                instrumentJson.toString(),
                                result.session,
                                AvailabilityStatus::class.java
                            )
                        )
                    }
                    i++
                }
            }
            result.items = items
            items
        }

        val instruments = instrumentItems.map { instrumentMap ->
            Instrument(
                type = instrumentMap["type"] as String,
                title = instrumentMap["title"] as String,
                subTitle = instrumentMap["subTitle"] as String?,
                logoUrl = instrumentMap["logoUrl"] as String,
                accountId = instrumentMap["accountId"] as String?,
                isAvailable = instrumentMap.isAvailable(),
                priority = (instrumentMap["priority"] as Number).toInt()
            )
        }.toMutableList()

        // App communication runs only outside the test environment, with amountToCheck above 0, a
        // non-blank subEntityId and a one-click instrument present. For example, an amountToCheck
        // of 0 skips it and reports SUCCESS with appCommRequiredForOCP false.
        val isAppCommNeeded = run {
            val amountToCheck = result.getSdkConfig()["amountToCheck"] as Int?
            val subEntityId = result.getSdkConfig()["subEntityId"] as String?
            !SdkCore.isTestEnvironment(objectFactory) && (amountToCheck ?: 0) > 0 && !subEntityId.isNullOrBlank() &&
                PhonePeInstrumentHelper.isOneClickInstrumentPresent(instruments)
        }

        (isAppCommNeeded).let {
            if (it) handleOcpCheck(result, instruments) else {
                AppLog.logDebug(TAG, "app comm not required")
                sendInstrumentsReady(InstrumentsResultCode.SUCCESS, instruments, appCommRequiredForOCP = false)
            }
        }

        // Runs after either branch, including after handleOcpCheck has resumed and reported.
        sendHideLinkButton(LinkButtonHideReason.CONSENT_GRANTED)
    }

    /**
     * Falls back to "" and 0 when the config fields are missing. It suspends until the app
     * replies, and only when one-click is enabled does it set the ONE_CLICK_PAY entries to
     * available. Otherwise the availability from the server stays unchanged.
     */
    suspend fun handleOcpCheck(
        consentInfo: SdkConfigLoader,
        instruments: MutableList<Instrument>
    ) {
        AppLog.logDebug(TAG, "app comm required")
        val subEntityId: String = (consentInfo.getSdkConfig()["subEntityId"] as String?) ?: ""
        val amountToCheck: Int = (consentInfo.getSdkConfig()["amountToCheck"] as Int?) ?: 0
        val usecase = OneClickPaymentMethod(objectFactory, subEntityId, amountToCheck.toLong())
        val response = suspendCoroutine { cont: Continuation<String?> ->
            SdkCore.startAppComm(objectFactory, usecase, ResumeWithStringLambda(cont))
        }
        val isOcpPayPossible = OneClickPaymentMethod.isOneClickEnabled(response)
        AppLog.logDebug(TAG, "isOcpPayPossible = $isOcpPayPossible")

        val updatedInstruments = if (isOcpPayPossible) instruments.map { instr ->
            if (instr.type == "ONE_CLICK_PAY") {
                AppLog.logDebug(TAG, "update OCP instrument")
                // map uses the Instrument returned by updateAvailability, not the original entry.
                instr.updateAvailability(true)
            } else instr
        } else instruments

        sendInstrumentsReady(InstrumentsResultCode.SUCCESS, updatedInstruments, appCommRequiredForOCP = true)
    }

    /**
     * The URL is stored even when it is invalid, so a later linkPhonePe call rejects it as
     * INVALID_CONSENT_URL and hides the button.
     */
    internal fun handleConsentNotGranted(consentInfo: SdkConfigLoader, httpResponse: HttpResponse) {
        AppLog.logDebug(TAG, "consent not granted type")
        val consentUrl: String = (consentInfo["intentUrl"] as String?) ?: ""
        intentUrl = consentUrl
        if (isConsentUrlInvalid(consentUrl)) {
            AppLog.logDebug(TAG, "invalid consent url")
            sendInstrumentsReady(InstrumentsResultCode.INVALID_API_RESPONSE, additionalInfo = httpResponse.responseBody)
        } else {
            AppLog.logDebug(TAG, "all good in getUserInstruments(consent not given), " +
                        "giving callback to show link button")
            sendMerchantCallbackEvent("SHOW_LINK_BUTTON")
            // Showing the link button is the only callback on this path; the instruments are
            // reported once consent comes back through onPhonePeAppResult.
            activityRef.get()?.runOnUiThread { callback.showLinkButton() }
        }
    }

    companion object {
        private const val TAG = "PhonePeUserAccount"

        // The entry points that the coroutine classes of app.evmevel call: each enters its
        // suspending function with the given continuation, which is resumed with its result.
        @JvmStatic
        internal fun enterGetUserMappingId(account: PhonePeUserAccount, continuation: Continuation<Any?>) =
            suspend { account.getUserMappingId() }.startCoroutineUninterceptedOrReturn(continuation)

        /**
         * The nullable parameters serve the callers in app.evmevel; a null value fails at "!!" as
         * soon as the coroutine starts.
         */
        @JvmStatic
        internal fun enterStartGetInstrumentsApiCall(
            account: PhonePeUserAccount,
            token: String?,
            continuation: Continuation<Any?>,
        ) = suspend { account.startGetInstrumentsApiCall(token!!) }.startCoroutineUninterceptedOrReturn(continuation)

        @JvmStatic
        internal fun enterHandleApiResponse(
            account: PhonePeUserAccount,
            response: SdkConfigLoader?,
            httpResponse: HttpResponse?,
            continuation: Continuation<Any?>,
        ) = suspend { account.handleApiResponse(response!!, httpResponse!!) }
            .startCoroutineUninterceptedOrReturn(continuation)

        @JvmStatic
        internal fun enterHandleOcpCheck(
            account: PhonePeUserAccount,
            consentInfo: SdkConfigLoader?,
            instruments: MutableList<Instrument>?,
            continuation: Continuation<Any?>,
        ) = suspend { account.handleOcpCheck(consentInfo!!, instruments!!) }
            .startCoroutineUninterceptedOrReturn(continuation)
    }
}
