/*
 * Sends GET and POST requests from worker threads by building an HttpClient through the shared
 * ObjectFactory. Both get and post reject calls made on the main looper's thread. They then pass
 * the url, method flag, cache flag, headers and body to buildHttpClient. That method adds device
 * and SDK headers and packs everything into a ConfigMap taken from the factory. initialize must
 * run first, because buildHttpClient dereferences the factory with !! and throws
 * NullPointerException while it is null.
 */
package app.network

import android.os.Build
import android.os.Looper
import app.device.DeviceInfoInitializer
import app.device.SdkExecutorInitializer
import app.factory.ConfigMap
import app.factory.ObjectFactory
import app.log.AppLog
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

internal class ApiManager : ObjectFactoryInitializationStrategy, Transport {
    /**
     * Stays null until initialize assigns it.
     */
    @JvmField
    var objectFactory: ObjectFactory? = null

    fun get(
        url: String,
        body: String?,
        headers: MutableMap<String, Any>,
        useCache: Boolean
    ): HttpResponse {
        // Threads are compared by identity; a call from the main thread skips the request and ends
        // in the generic Exception below.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            // Passing false as isPost marks the request as GET.
            val httpClient = buildHttpClient(
                url,
                false,
                useCache,
                headers,
                body,
                objectFactory
            )
            AppLog.logDebug("APIManager", "making GET req: $url")
            // The request runs synchronously on the caller's thread, and its result is returned
            // unchanged.
            return httpClient.makeRequest()
        }

        throw Exception("don't make network call on main thread")
    }

    fun post(
        url: String,
        body: String?,
        headers: MutableMap<String, Any>,
        useCache: Boolean
    ): HttpResponse {
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            // Passing true as isPost marks the request as POST.
            val httpClient = buildHttpClient(
                url,
                true,
                useCache,
                headers,
                body,
                objectFactory
            )
            AppLog.logDebug("APIManager", "making POST req: $url")
            return httpClient.makeRequest()
        }

        throw Exception("don't make network call on main thread")
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun initialize(objectFactory: ObjectFactory, configMap: ConfigMap) {
        this.objectFactory = objectFactory
        objectFactory[SdkExecutorInitializer::class.java]

    }




    companion object {
        fun buildHttpClient(
            url: String?,
            isPost: Boolean,
            useCache: Boolean,
            headers: MutableMap<String, Any>,
            body: String?,
            objectFactory: ObjectFactory?
        ): HttpClient {
            // Device headers are added only when the factory is non-null and yields a
            // DeviceInfoInitializer; otherwise only the fixed headers below are set.
            val deviceInfoInitializer: DeviceInfoInitializer? =
                objectFactory?.get(DeviceInfoInitializer::class.java)

            if (deviceInfoInitializer != null) {
                var appVersionString = "unknown"

                // A null appContext or null versionName throws at !!, and the catch then keeps the
                // value "unknown".
                try {
                    appVersionString =
                        deviceInfoInitializer.appContext!!.packageManager.getPackageInfo(
                            deviceInfoInitializer.appContext!!.packageName,
                            0
                        ).versionName!!
                } catch (e: Exception) {
                    // the version stays "unknown" when the package info can't be read
                }

                headers["X-APP-VERSION"] = appVersionString
                // The same getSdkVersion value is written to both X-OS-VERSION and
                // X-SOURCE-PLATFORM-VERSION.
                val osVersion = DeviceInfoInitializer.getSdkVersion()
                headers["X-OS-VERSION"] = osVersion
                val deviceModel = Build.MODEL
                headers["X-DEVICE-MODEL"] = deviceModel
                val manufacturer = DeviceInfoInitializer.getManufacturer()
                headers["X-DEVICE-MANUFACTURER"] = manufacturer
                headers["X-MERCHANT-APP-ID"] = deviceInfoInitializer.packageName
                headers["X-SOURCE-PLATFORM-VERSION"] = DeviceInfoInitializer.getSdkVersion()

                headers["X-SDK-SESSION-ID"] = ObjectFactory.sessionId
            }

            // These writes go into the caller's own map, so they overwrite any caller values under
            // the same keys and stay in that map after return.
            headers["Content-Type"] = "application/json"
            headers["X-CHANNEL-ID"] = "phonepe_android_sdk"
            headers["X-SOURCE-VERSION"] = "4.0.1-2243163-SNAPSHOT"
            headers["X-SOURCE"] = "sdk"
            headers["X-SOURCE-PLATFORM"] = "android"
            // The null check above does not protect this line; a null factory throws here.
            val initializationBundle = objectFactory!!.get(
                ConfigMap::class.java
            )

            // defaultCache is always false, whatever the caller passes for useCache.
            initializationBundle.put("url", url)
            initializationBundle.put("isPost", isPost)
            initializationBundle.put("useCache", useCache)
            initializationBundle.put("defaultCache", false)
            initializationBundle.put("headers", headers)
            initializationBundle.put("body", body)

            return objectFactory[HttpClient::class.java, initializationBundle]
        }
    }
}
