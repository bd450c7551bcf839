// Stand-in for the payment company's app on the phone, which can't be had here. Through
// Robolectric's package manager it installs the app's package with an activity that handles the
// ppe:// and ppesim:// linkinstruments consent links, and it answers a launched consent screen the way
// the app's user would. It carries no signing certificate, so the SDK's signature check refuses it.
package stub

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

object PaymentAppStandIn {
    const val PACKAGE = "com.valdano.app"

    enum class UserAnswer { ACCEPT, DECLINE, REFUSE }

    fun install(context: Context) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            }
        )
        val consentScreen = ComponentName(PACKAGE, "$PACKAGE.LinkInstrumentsActivity")
        packageManager.addActivityIfNotPresent(consentScreen)
        for (scheme in listOf("ppe", "ppesim")) {
            packageManager.addIntentFilterForActivity(
                consentScreen,
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme(scheme)
                    addDataAuthority("linkinstruments", null)
                }
            )
        }
    }

    /**
     * Answers the consent screen that [activity] launched last: ACCEPT grants consent at the
     * backend and returns RESULT_OK with Status SUCCESS, DECLINE returns RESULT_CANCELED, and REFUSE
     * returns RESULT_OK with Status FAILED. Returns false when no consent screen was launched.
     */
    fun answerConsentScreen(activity: Activity, backend: StubBackend, answer: UserAnswer): Boolean {
        val launched = shadowOf(activity).nextStartedActivityForResult ?: return false
        val link = launched.intent.data ?: return false
        if (link.host != "linkinstruments") return false
        val result = Intent()
        val resultCode = when (answer) {
            UserAnswer.ACCEPT -> {
                backend.grantConsent(link.getQueryParameter("userId") ?: "")
                result.putExtra("Status", "SUCCESS")
                Activity.RESULT_OK
            }
            UserAnswer.DECLINE -> Activity.RESULT_CANCELED
            UserAnswer.REFUSE -> {
                result.putExtra("Status", "FAILED")
                Activity.RESULT_OK
            }
        }
        shadowOf(activity).receiveResult(launched.intent, resultCode, result)
        return true
    }
}
