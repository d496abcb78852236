// Stand-in for the payment API server (a billing service, not rebuilt): a small HTTP server on
// 127.0.0.1 that keeps transactions in memory and answers the calls PaymentNetProxy and CheckOutNet
// make. It takes no money: a transaction stays PROCESSING until a test's own call to markPaid changes
// it, and a confirm fails with a provider's code only after a test's own call to failConfirm.
// createTransaction is the game server's part.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PaymentServerStandIn {
    class Method(val method: String, val provider: String, val isGeneric: Boolean, val name: String? = null)

    private class Transaction(
        val id: String,
        val referenceOrderId: String,
        val businessType: String,
        var method: String?,
        val price: JsonElement,
        val description: String?,
        val extra: String?,
        @Volatile var status: String = "PROCESSING",
    )

    /** What the server maps each method to; the ones with a name are offered at checkout. */
    val methods = ConcurrentHashMap<String, Method>().apply {
        listOf(
            Method("web_pay", "generic", true, "Card (browser)"),
            Method("alipay_cn_app", "alipay_cn", false, "Alipay"),
            Method("paypal_web", "braintree", true, "PayPal"),
            Method("alipay_cn_wap", "alipay_cn", false),
            Method("paypal", "braintree", false),
            Method("stripe", "stripe", false),
        ).forEach { put(it.method, it) }
    }

    /** What fetchProviderParams hands each provider, by provider name. */
    val providerParams = ConcurrentHashMap<String, JsonElement>()

    private val transactions = ConcurrentHashMap<String, Transaction>()
    private val confirmErrors = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): PaymentServerStandIn {
        server.createContext("/payment/v1/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The game server's part: a transaction for the player to pay. */
    fun createTransaction(referenceOrderId: String, amount: String, currency: String, description: String): String =
        newTransaction(referenceOrderId, "GAME", null, price(amount, currency), description, null).id

    /** For tests only: the player paid. */
    fun markPaid(transactionId: String) {
        transactions.getValue(transactionId).status = "SUCCESS"
    }

    /** For tests only: the server answers the transaction's confirm with its provider's failure code. */
    fun failConfirm(transactionId: String, providerCode: String) {
        confirmErrors[transactionId] = providerCode
    }

    fun status(transactionId: String): String? = transactions[transactionId]?.status

    private fun newTransaction(orderId: String, type: String, method: String?, price: JsonElement, description: String?, extra: String?) =
        Transaction(UUID.randomUUID().toString(), orderId, type, method, price, description, extra).also { transactions[it.id] = it }

    private fun price(amount: String, currency: String) = buildJsonObject {
        put("amount", amount)
        put("currency", currency)
    }

    private fun handle(exchange: HttpExchange) {
        // Any non-blank bearer token is accepted, with no account behind it; only a missing or
        // blank token gets the 401.
        if (exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").isNullOrBlank()) {
            return reply(exchange, 401, error(2, "Not signed in"))
        }
        val body = Json.parseToJsonElement(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }).jsonObject
        val transaction = body.string("transactionId")?.let { transactions[it] }
        val path = exchange.requestURI.path.removePrefix("/payment/v1/")
        if (transaction == null && path in listOf("checkout", "trade/query", "trade/confirm", "trade/cancel")) {
            return reply(exchange, 404, error(100004, "Order not found"))
        }
        val answer: JsonElement = when (path) {
            "checkout" -> buildJsonObject {
                putJsonObject("region") { put("id", body.string("region")) }
                putJsonArray("methods") { methods.values.filter { it.name != null }.sortedBy { it.method }.forEach { add(methodJson(it.method)) } }
            }
            "trade/query" -> {
                transaction!!.method = body.string("method")
                trade(transaction)
            }
            "trade/create" -> trade(
                newTransaction(
                    body.string("referenceOrderId").orEmpty(), body.string("businessType") ?: "DEFAULT", body.string("method"),
                    body.getValue("price"), body.string("description"), body.string("extra")
                )
            )
            "trade/confirm" -> confirmErrors[transaction!!.id]?.let { return reply(exchange, 400, error(100021, it)) }
                ?: transactionJson(transaction)
            "trade/cancel" -> {
                if (transaction!!.status == "PROCESSING") transaction.status = "CANCELED"
                transactionJson(transaction)
            }
            "config" -> buildJsonObject {
                putJsonObject("methodToProvider") {
                    methods.values.forEach {
                        putJsonObject(it.method) {
                            put("provider", it.provider)
                            put("isGeneric", it.isGeneric)
                        }
                    }
                }
            }
            "provider/params" -> JsonObject(
                body.getValue("providers").jsonArray.mapNotNull { p -> p.jsonPrimitive.content.let { name -> providerParams[name]?.let { name to it } } }.toMap()
            )
            else -> return reply(exchange, 404, error(100000, "No such call"))
        }
        reply(exchange, 200, answer)
    }

    /** A transaction with what its provider needs: Alipay's order string, or the browser's payment URL. */
    private fun trade(transaction: Transaction) = buildJsonObject {
        put("transaction", transactionJson(transaction))
        val method = transaction.method?.let { methods[it] }
        when {
            method == null -> Unit
            method.provider == "alipay_cn" -> putJsonObject("providerParams") {
                put("orderInfo", "out_trade_no=${transaction.id}&total_amount=${transaction.price.jsonObject.string("amount")}")
            }
            method.isGeneric -> putJsonObject("providerParams") { put("paymentUrl", "$baseUrl/pay/${transaction.id}") }
        }
    }

    private fun transactionJson(transaction: Transaction) = buildJsonObject {
        put("transactionId", transaction.id)
        put("referenceOrderId", transaction.referenceOrderId)
        put("businessType", transaction.businessType)
        put("method", transaction.method?.let { methodJson(it) } ?: JsonNull)
        put("price", transaction.price)
        put("description", transaction.description)
        put("extra", transaction.extra)
        put("status", transaction.status)
    }

    private fun methodJson(name: String) = buildJsonObject {
        val method = methods[name]
        put("method", name)
        put("provider", method?.provider ?: "generic")
        put("type", "CHECKOUT_PAYMENT")
        put("name", method?.name)
    }

    private fun JsonObject.string(key: String) = (get(key) as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull

    private fun error(code: Int, message: String) = buildJsonObject {
        put("code", code)
        put("message", message)
    }

    private fun reply(exchange: HttpExchange, status: Int, answer: JsonElement) {
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
