package app.device

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import app.factory.ObjectFactory

/**
 * Looks up the payment company's app on the phone.
 */
internal object ContextUtils {
    private const val PAYMENT_APP_PACKAGE = "com.valdano.app"

    /** The payment app's package: bound for its MerchantService and the target of the deep links. */
    fun getPackageName(factory: ObjectFactory): String = PAYMENT_APP_PACKAGE

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which becomes false. The
     * returned info is unused.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * Reads the process-wide appContext, which is null before initialization, and ignores the
     * factory argument.
     */
    fun queryIntentActivities(factory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        ObjectFactory.appContext.packageManager.queryIntentActivities(intent, 0)
}
