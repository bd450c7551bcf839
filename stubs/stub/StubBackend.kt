// Stand-in for the payment backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the four calls the SDK makes (merchant config, saved instruments, pay, event ingestion)
// from the data it is handed and the requests it gets. start() also sets the system property
// "app.network.baseUrl", the setting that points the SDK's hosts (app.network.Host) at it.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubBackend {
    /** A payment-app user: the token the merchant holds for them, their saved instruments and consent. */
    class User(val id: String, val token: String, val instruments: List<JSONObject>, val dataForSdk: JSONObject = JSONObject()) {
        @Volatile
        var consented = false
    }

    /** A merchant order, paid through the pay call with its own token. */
    class Order(val orderId: String, val token: String, val amountInPaise: Long)

    private class Answer(val status: Int, val body: JSONObject)

    /** Merchant id to the sdkStartupConfig the config call hands out. */
    val merchantConfigs = ConcurrentHashMap<String, JSONObject>()
    private val users = ConcurrentHashMap<String, User>()
    private val orders = ConcurrentHashMap<String, Order>()

    /** Every event the ingestion call received, in order. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** The path of every request received, in order. */
    val requestPaths = CopyOnWriteArrayList<String>()

    lateinit var server: HttpServer

    fun addUser(user: User) {
        users[user.token] = user
    }

    fun addOrder(order: Order) {
        orders[order.token] = order
    }

    /** What the payment app does when its user accepts the consent screen. */
    fun grantConsent(userId: String) {
        users.values.filter { it.id == userId }.forEach { it.consented = true }
    }

    fun start(port: Int = 0): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/apis/pg-meta/apis/sdk/v3/merchants/") { respond(it, config(it)) }
        for (subPath in listOf("/apis/pg-sandbox", "/apis/pg")) {
            val scheme = if (subPath == "/apis/pg-sandbox") "ppesim" else "ppe"
            // One context for both calls, so that a test may put its own handler on one of the paths.
            server.createContext("$subPath/payments/v2/sdk/") {
                respond(
                    it,
                    when (it.requestURI.path.removePrefix("$subPath/payments/v2/sdk/")) {
                        "saved-instruments" -> savedInstruments(it, scheme)
                        "pay" -> pay(it, scheme)
                        else -> error(404, "NOT_FOUND", "no such call")
                    }
                )
            }
        }
        server.createContext("/apis/pg-ingestion/client/v1/events/batch") { respond(it, ingest(it)) }
        server.start()
        val baseUrl = "http://127.0.0.1:${server.address.port}"
        System.setProperty("app.network.baseUrl", baseUrl)
        return baseUrl
    }

    fun stop() = server.stop(0)

    private fun config(exchange: HttpExchange): Answer {
        val merchantId = exchange.requestURI.path.removePrefix("/apis/pg-meta/apis/sdk/v3/merchants/").removeSuffix("/config")
        val config = merchantConfigs[merchantId] ?: return error(404, "MERCHANT_NOT_FOUND", "no merchant $merchantId")
        return Answer(200, JSONObject().put("code", "SUCCESS").put("data", JSONObject().put("sdkStartupConfig", config)))
    }

    private fun savedInstruments(exchange: HttpExchange, scheme: String): Answer {
        val user = bearerToken(exchange)?.let { users[it] } ?: return error(401, "UNAUTHORIZED", "unknown token")
        val request = JSONObject(body(exchange))
        if (!user.consented) {
            val intentUrl = "$scheme://linkinstruments?userId=${user.id}&mappingId=${request.optString("mappingId")}"
            return Answer(200, JSONObject().put("type", "CONSENT_INTENT").put("intentUrl", intentUrl))
        }
        return Answer(
            200,
            JSONObject().put("type", "SAVED_INSTRUMENTS").put("instrumentList", JSONArray(user.instruments))
                .put("dataForSdk", user.dataForSdk)
        )
    }

    private fun pay(exchange: HttpExchange, scheme: String): Answer {
        val order = bearerToken(exchange)?.let { orders[it] } ?: return error(401, "UNAUTHORIZED", "unknown token")
        val paymentMode = JSONObject(body(exchange)).getJSONObject("paymentMode")
        val intentUrl = when (paymentMode.getString("type")) {
            "UPI_INTENT" -> "upi://pay?tr=${order.orderId}&am=${order.amountInPaise / 100.0}&cu=INR"
            "PPE_INTENT" -> {
                val account = paymentMode.optJSONArray("instrumentConstraints")?.getJSONObject(0)?.getString("encryptedAccountId")
                val instrument = when {
                    account != null -> "&accountId=$account"
                    paymentMode.optBoolean("oneClickPay") -> "&oneClickPay=true"
                    else -> ""
                }
                "$scheme://pay?orderId=${order.orderId}&amount=${order.amountInPaise}$instrument"
            }
            else -> return error(400, "BAD_REQUEST", "unknown payment mode ${paymentMode.getString("type")}")
        }
        return Answer(200, JSONObject().put("success", true).put("intentUrl", intentUrl))
    }

    private fun ingest(exchange: HttpExchange): Answer {
        val token = exchange.requestHeaders.getFirst("Authorization")
        if (token == null || !users.containsKey(token) && !orders.containsKey(token)) return error(401, "UNAUTHORIZED", "unknown token")
        val received = JSONObject(body(exchange)).getJSONArray("events")
        for (index in 0 until received.length()) events += received.getJSONObject(index)
        return Answer(200, JSONObject().put("success", true).put("received", received.length()))
    }

    private fun bearerToken(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.substringAfter("Bearer ")

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun error(status: Int, code: String, message: String) =
        Answer(status, JSONObject().put("success", false).put("code", code).put("message", message))

    private fun respond(exchange: HttpExchange, answer: Answer) {
        requestPaths += exchange.requestURI.path
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
