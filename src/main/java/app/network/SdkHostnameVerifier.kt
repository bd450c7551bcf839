package app.network

import android.text.TextUtils
import app.factory.ConfigMap
import app.factory.ObjectFactory
import app.log.AppLog
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class SdkHostnameVerifier: HostnameVerifier, ObjectFactoryInitializationStrategy {

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // Only hosts ending in ".valdano.com" reach the platform default check, and that check
        // still has to match the certificate. A bare "valdano.com", null and empty hostnames are
        // refused.
        if (!TextUtils.isEmpty(hostname) && hostname?.endsWith(".valdano.com") == true) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        } else {
            val warningMessage =
              "Detected an SSLSession coming from an unknown host. Aborting !!!, hostname = $hostname"

          AppLog.logWarning("CustomHostNameVerifier", warningMessage)

            return false
        }
    }

    override fun initialize(objectFactory: ObjectFactory, configMap: ConfigMap) {

    }

    /**
     * isEnabled always reports false, unlike ApiManager, whose isEnabled always returns true.
     */
    override fun isEnabled(): Boolean {
        return false
    }
}
