/*
 * Hosts the SDK's account object and records everything it calls back. Tests drive account from
 * outside, then poll callbacks until the expected name appears. Each callback's arguments are
 * flattened into a list so a check can read them by position; for example, args[1] of
 * onInstrumentsReady is the instrument list. Saved state passes from the framework to account on
 * save and back on restore, so the account's state travels with the activity across re-creation.
 */
package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A merchant's screen: it builds the SDK's account object in onCreate, so that its result launcher
 * registers in time, and prints and keeps every callback it receives. The merchant id and the
 * environment come from the intent's extras "merchantId" and "environment".
 */
class MerchantActivity : AppCompatActivity(), PhonePeUserAccountProvider {
    /**
     * One recorded callback: the provider method's name and its arguments in call order. toString
     * renders it like showLinkButton() or onError(code, message).
     */
    class Callback(val name: String, val args: List<Any?>) {
        override fun toString() = "$name(${args.joinToString()})"
    }

    /**
     * received() appends here while tests iterate it as they poll; a copy-on-write list lets a
     * reader iterate while a callback is being added.
     */
    val callbacks = CopyOnWriteArrayList<Callback>()
    /**
     * Set in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var account: PhonePeUserAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity rejects a non-AppCompat theme, so one must be in place before
        // super.onCreate.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
        // A missing extra means SANDBOX. Any other name that is not a constant makes valueOf throw
        // and onCreate fail, and the aliases UAT and SANDBOX_STAGE count as such names.
        val environment = PhonePeEnvironment.valueOf(intent.getStringExtra("environment") ?: "SANDBOX")
        // The activity is both the context and the weakly held provider of callbacks; the merchant
        // id defaults to MERCHANT, the id the example configures on the backend.
        account = PhonePeUserAccount(this, WeakReference(this), intent.getStringExtra("merchantId") ?: "MERCHANT", environment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The account writes its own entries into the same bundle after the framework's;
        // onRestoreInstanceState reads them back in the same order.
        account.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        account.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Every provider override funnels here. The vararg becomes a list, so a call with no arguments
     * records an empty one.
     */
    private fun received(name: String, vararg args: Any?) {
        val callback = Callback(name, args.toList())
        println("callback: $callback")
        callbacks += callback
    }

    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) =
        received("onInstrumentsReady", resultCode, instruments, additionalInfo)

    override fun showLinkButton() = received("showLinkButton")

    override fun hideLinkButton(hideReason: LinkButtonHideReason) = received("hideLinkButton", hideReason)

    override fun onConsentGiven() = received("onConsentGiven")

    override fun onConsentNotGiven() = received("onConsentNotGiven")

    /**
     * Only the intent URL and the target package are kept, at args[0] and args[1].
     */
    override fun onSuccess(successResponse: SuccessResponse) =
        received("onSuccess", successResponse.intentUrl, successResponse.targetAppPackageName)

    override fun onError(errorResponse: ErrorResponse) =
        received("onError", errorResponse.errorCode, errorResponse.errorMessage)
}
