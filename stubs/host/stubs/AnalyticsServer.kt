// Replacement for the analytics server, on the JDK's own HTTP server. It serves the SDK calls of
// the library on 127.0.0.1 with a free port and answers only from what was sent to it. Billing
// answers unpaid: a product is valid only after a test's own call to grant().
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AnalyticsServer(private val apiKey: String) : AutoCloseable {

    /** A receipt as sent: its product, whether it is a subscription, and the price sent beside it. */
    class Receipt(val productId: String, val subscription: Boolean, val renewing: Boolean, val price: JsonObject?)

    /** What the server keeps of one installation. */
    class User(val number: Int) {
        val device = mutableMapOf<String, String>()
        val properties = mutableMapOf<String, Any?>()
        val attribution = mutableMapOf<String, String?>()
        val receipts = mutableListOf<Receipt>()
        val grants = mutableMapOf<String, String>()
        var externalId: String? = null
        var internalId: String? = null
        var since: String? = null
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val users = ConcurrentHashMap<String, User>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The analyticsUrl that the client is given. */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/v1/sdk/register_install") { respond(it, "text/html") { registerInstall(it) } }
        http.createContext("/api/v1/sdk/set") { respond(it) { sdkCall(it, ::set) } }
        http.createContext("/api/v1/sdk/attribution") { respond(it) { sdkCall(it, ::attribution) } }
        http.createContext("/api/v1/sdk/receipt") { respond(it) { sdkCall(it, ::receipt) } }
        http.createContext("/api/v1/sdk/payments") { respond(it) { sdkCall(it) { user, _ -> paymentData(user) } } }
        http.start()
    }

    /** The installation registered under [anonymousId], if any. */
    fun user(anonymousId: String): User? = users[anonymousId]

    /** Grants the user paid access to [productId] until [validTill], as the store would confirm it. */
    fun grant(anonymousId: String, productId: String, validTill: String) {
        val user = users.getValue(anonymousId)
        synchronized(user) { user.grants[productId] = validTill }
    }

    override fun close() = http.stop(0)

    private fun registerInstall(exchange: HttpExchange): String {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val anonymousId = query["anonymous_id"]
        val envelope = when {
            query["_api_key"] != apiKey -> envelope(401, "Invalid API key", null)
            anonymousId.isNullOrBlank() -> envelope(400, "anonymous_id is required", null)
            else -> {
                val user = users.computeIfAbsent(anonymousId) { User(users.size + 1) }
                synchronized(user) { user.device.putAll(query - "_api_key" - "anonymous_id") }
                envelope(200, "Installation registered", null)
            }
        }
        return "<html><body>$envelope</body></html>"
    }

    /** Checks the key and the installation of a JSON request, then answers [handle]'s data. */
    private fun sdkCall(exchange: HttpExchange, handle: (User, JsonObject) -> Any?): String {
        val request = try {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        } catch (e: RuntimeException) {
            return envelope(400, "The body is not a JSON object", null)
        }
        if (request.string("_api_key") != apiKey) return envelope(401, "Invalid API key", null)
        val user = request.string("anonymous_id")?.let { users[it] }
            ?: return envelope(404, "Unknown installation", null)
        return synchronized(user) {
            request.string("external_user_id")?.let { user.externalId = it }
            request.string("internal_user_id")?.let { user.internalId = it }
            envelope(200, "OK", handle(user, request))
        }
    }

    private fun set(user: User, request: JsonObject): Any {
        val parameters = request.getAsJsonObject("parameters") ?: JsonObject()
        @Suppress("UNCHECKED_CAST")
        user.properties.putAll(gson.fromJson(parameters, Map::class.java) as Map<String, Any?>)
        parameters.string("external_id")?.let { user.externalId = it }
        return user.properties
    }

    private fun attribution(user: User, request: JsonObject): Any {
        listOf("channel", "campaign", "adgroup", "keyword").forEach { user.attribution[it] = request.string(it) }
        return user.attribution
    }

    /** Keeps each receipt, sent Base64-encoded or raw, with the price sent for its product. */
    private fun receipt(user: User, request: JsonObject): Any {
        val prices = request.getAsJsonArray("prices")?.map { it.asJsonObject }.orEmpty()
        request.getAsJsonArray("receipt")?.forEach { sent ->
            val text = sent.asString.trim()
            val purchase = JsonParser.parseString(
                if (text.startsWith("{")) text else String(Base64.getDecoder().decode(text))
            ).asJsonObject
            val productId = purchase.string("productId") ?: purchase.getAsJsonArray("productIds")[0].asString
            val price = prices.firstOrNull { it.string("product_id") == productId }
            val renewing = purchase.get("autoRenewing")
            user.receipts.add(Receipt(productId, renewing != null, renewing?.asBoolean ?: false, price))
        }
        if (user.since == null && user.receipts.isNotEmpty()) user.since = Instant.now().toString()
        return paymentData(user)
    }

    /** The payment data as the client reads it, Google Play holding each product sent. */
    private fun paymentData(user: User): Map<String, Any?> {
        if (user.internalId == null) user.internalId = UUID.randomUUID().toString()
        val products = user.receipts.associateBy { it.productId }.values
        fun stores(google: List<Any>) =
            mapOf("apple_app_store" to emptyList<Any>(), "google_play" to google, "stripe" to emptyList<Any>(), "paypal" to emptyList<Any>())
        val subscriptions = products.filter { it.subscription }.map {
            val validTill = user.grants[it.productId]
            mapOf(
                "product_id" to it.productId, "valid" to (validTill != null), "expiration" to validTill,
                "status" to if (validTill != null) PAID else REFUND, "renewing" to it.renewing
            )
        }
        val nonConsumables = products.filterNot { it.subscription }.map {
            mapOf("product_id" to it.productId, "valid" to (it.productId in user.grants))
        }
        return mapOf(
            "internal_user_id" to user.internalId,
            "external_user_id" to user.externalId,
            "user_id" to user.number.toString(),
            "user_since" to user.since,
            "access_valid_till" to products.mapNotNull { user.grants[it.productId] }.maxOrNull(),
            "subscriptions" to stores(subscriptions),
            "non_consumables" to stores(nonConsumables),
            "used_products" to mapOf(
                "apple_app_store" to emptyList<String>(),
                "google_play" to products.map { it.productId },
                "stripe" to emptyList<String>()
            )
        )
    }

    private fun envelope(code: Int, message: String, data: Any?): String = gson.toJson(JsonObject().apply {
        addProperty("_code", code)
        addProperty("_msg", message)
        add("_data", gson.toJsonTree(data))
    })

    private fun respond(exchange: HttpExchange, type: String = "application/json", answer: () -> String) {
        val bytes = answer().toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private companion object {
        const val PAID = 1
        const val REFUND = -1
    }
}
