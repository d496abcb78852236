/*
 * The body PaymentNetProxy.createTrade posts to create a transaction for a payment made without
 * the checkout page.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal class CreateTradeRequestBean(
    val referenceOrderId: String,
    val businessType: PaymentBusinessType,
    val method: String,
    val methodType: PaymentMethodBean.Type,
    val methodParams: JsonElement?,
    val price: TapTapPriceBean,
    val description: String?,
    val extra: String?,
    val tradeCreationParams: JsonElement?,
) {
    /**
     * Builds the body from the public pay info. methodParams passes only if it is already a
     * JsonElement, and any other object is sent as null. tradeCreationParams comes from the
     * caller, not from the pay info.
     */
    constructor(payInfo: TapTapPayInfoBean, tradeCreationParams: JsonElement?) : this(
        payInfo.referenceOrderId,
        payInfo.businessType,
        payInfo.method,
        payInfo.methodType,
        payInfo.methodParams as? JsonElement,
        payInfo.price,
        payInfo.description,
        payInfo.extra,
        tradeCreationParams,
    )
}
