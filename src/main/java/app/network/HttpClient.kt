package app.network

import app.factory.ConfigMap
import app.factory.ObjectFactory
import app.log.AppLog
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * One HTTP request, described by the ConfigMap it is made with (url, isPost, useCache,
 * defaultCache, headers, body). HTTPS connections use TLSv1.2 and the SDK's hostname check.
 */
internal class HttpClient : ObjectFactoryInitializationStrategy {
    private lateinit var objectFactory: ObjectFactory
    private lateinit var config: ConfigMap

    /**
     * Never cached, so each get gives a new client bound to its own config.
     */
    override fun isEnabled(): Boolean = false

    override fun initialize(objectFactory: ObjectFactory, configMap: ConfigMap) {
        this.objectFactory = objectFactory
        config = configMap
    }

    /**
     * Never throws: a request that fails before an answer gives an unsuccessful response with
     * status -1 and the error message as body.
     */
    fun makeRequest(): HttpResponse {
        return try {
            // A missing or wrongly typed config key throws inside the try and ends as the -1
            // response.
            val connection = URL(config["url"] as String).openConnection() as HttpURLConnection
            if (connection is HttpsURLConnection) {
                connection.sslSocketFactory = TlsSocketFactory()
                connection.hostnameVerifier = objectFactory[SdkHostnameVerifier::class.java]
            }
            connection.useCaches = config["useCache"] as Boolean
            connection.defaultUseCaches = config["defaultCache"] as Boolean
            (config["headers"] as Map<*, *>).forEach { (key, value) ->
                connection.setRequestProperty(key.toString(), value.toString())
            }
            if (config["isPost"] as Boolean) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // A null body is sent as empty, and the text is written as UTF-8.
                connection.outputStream.use { it.write((config["body"] as String? ?: "").toByteArray()) }
            }
            val statusCode = connection.responseCode
            val isSuccess = statusCode in 200..299
            // errorStream can be null, for example with no body, which gives an empty body string.
            val stream = if (isSuccess) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            HttpResponse(isSuccess, statusCode, body)
        } catch (e: Exception) {
            AppLog.logError("HttpClient", "request failed", e)
            // An exception with no message gives an empty body.
            HttpResponse(false, -1, e.message ?: "")
        }
    }
}
