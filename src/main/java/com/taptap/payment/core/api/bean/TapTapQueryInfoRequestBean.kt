/*
 * The serializable request that PaymentNetProxy.queryPayInfo encodes and posts to the trade query
 * endpoint.
 */
package com.taptap.payment.core.api.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Pays a transaction that already exists on the server (created by the game's server). */
@Serializable
data class TapTapQueryInfoRequestBean(
    val transactionId: String,
    val method: String?,
    val methodType: PaymentMethodBean.Type?,
    val methodHash: String?,
    val methodParams: JsonElement?,
) {
    /**
     * Declared in the body, so it takes no part in the data class's equals, hashCode, copy or
     * toString.
     */
    var tradePaymentParams: JsonElement? = null
}
