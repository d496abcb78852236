/*
 * Each endpoint builds a JSON body, sends it through post and decodes the reply into its bean with
 * decode. post runs on Dispatchers.IO, so callers can suspend from the main thread. Every request
 * carries the client id from TapPaymentCoreStarter and a bearer token looked up on each call, so
 * signing in or out takes effect on the next request.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.TradeResponseBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.LoginServiceLookup
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/**
 * The payment API: JSON posted to TapPaymentConfig.apiBaseUrl, or "https://" + apiUrl, as the
 * signed-in player. A failed call is a PaymentException: NOT_LOGIN with nobody signed in,
 * NETWORK_ERROR when the server can't be reached, else the error code the server answers.
 */
internal object PaymentNetProxy {

    /**
     * The bean's fields become the request body under their serialized names.
     */
    suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean): Result<TradeResponseBean> =
        post("/payment/v1/trade/query", TapJson.json.encodeToJsonElement(bean)).decode()

    suspend fun createTrade(bean: CreateTradeRequestBean): Result<TradeResponseBean> =
        post("/payment/v1/trade/create", TapJson.json.encodeToJsonElement(bean)).decode()

    /** The transaction as the server now sees it. */
    suspend fun confirmPaid(merchantId: String?, transactionId: String, referenceOrderId: String?): Result<TapTapTransaction?> =
        post("/payment/v1/trade/confirm", transactionBody(merchantId, transactionId, referenceOrderId)).decode()

    suspend fun cancelTransaction(merchantId: String?, transactionId: String, referenceOrderId: String?): Result<TapTapTransaction?> =
        post("/payment/v1/trade/cancel", transactionBody(merchantId, transactionId, referenceOrderId)).decode()

    /**
     * Posts an empty JSON object; nothing in the body selects the config.
     */
    suspend fun fetchPaymentConfig(): Result<PaymentConfigBean> =
        post("/payment/v1/config", buildJsonObject {}).decode()

    /** Each named provider's params, by provider name. */
    suspend fun fetchProviderParams(providers: List<String>): Result<Map<String, JsonElement>> =
        post("/payment/v1/provider/params", buildJsonObject {
            // For example, the list ["alipay_cn"] is sent as {"providers":["alipay_cn"]}.
            putJsonArray("providers") { providers.forEach { add(it) } }
        }).decode()

    /**
     * Null ids are sent as JSON null rather than left out.
     */
    private fun transactionBody(merchantId: String?, transactionId: String, referenceOrderId: String?) = buildJsonObject {
        put("merchantId", merchantId)
        put("transactionId", transactionId)
        put("referenceOrderId", referenceOrderId)
    }

    /**
     * Reified so the target type is known at each call site. mapCatching passes an earlier failure
     * through and turns a decoding exception into a failure.
     */
    private inline fun <reified T> Result<JsonElement>.decode(): Result<T> =
        mapCatching { TapJson.json.decodeFromJsonElement<T>(it) }

    suspend fun post(path: String, body: JsonElement): Result<JsonElement> = withContext(Dispatchers.IO) {
        // An exception from the lookup counts the same as a null token: no player signed in, and
        // no request is made.
        val token = runCatching { LoginServiceLookup().getAccessToken() }.getOrNull()
            ?: return@withContext Result.failure(PaymentException(ErrorCode.NOT_LOGIN, "No player is signed in"))
        // apiBaseUrl is used as given, so it must include the scheme; the path is appended to it
        // directly.
        val base = TapPaymentConfig.apiBaseUrl ?: ("https://" + TapPaymentConfig.apiUrl)
        try {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Fifteen seconds to connect and fifteen per read. A timeout is an IOException, so it
            // ends as NETWORK_ERROR.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-Client-Id", TapPaymentCoreStarter.clientId)
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Kotlin's toByteArray encodes as UTF-8, matching the charset in the header.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // Status 400 and above reads the error stream, which can be null; the text is then
            // empty.
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status < 400) {
                // A success body that is not valid JSON throws here and comes back as a failure
                // through the second catch.
                Result.success(TapJson.json.parseToJsonElement(text))
            } else {
                // The server answers an error as {"code": <ErrorCode's code>, "message": "..."}.
                val error = runCatching { TapJson.json.parseToJsonElement(text).jsonObject }.getOrNull()
                // A missing or non-integer code, or one fromInt rejects, gives UNKNOWN. Without a
                // message, status 500 yields "HTTP 500".
                val code = runCatching { ErrorCode.fromInt(error!!.getValue("code").jsonPrimitive.int) }.getOrNull() ?: ErrorCode.UNKNOWN
                Result.failure(PaymentException(code, error?.get("message")?.jsonPrimitive?.content ?: "HTTP $status"))
            }
        } catch (e: IOException) {
            // Covers failed connections and timeouts as well as other I/O errors.
            Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, e))
        } catch (e: Exception) {
            // Other exceptions, such as a JSON parse error, are returned as they are, not wrapped
            // in PaymentException.
            Result.failure(e)
        }
    }
}
