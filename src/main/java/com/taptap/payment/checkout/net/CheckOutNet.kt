/*
 * Posts a checkout's order details to the payment server and decodes the methods it offers.
 */
package com.taptap.payment.checkout.net

import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

internal object CheckOutNet {
    /**
     * Sends transactionId, referenceOrderId, merchantId, the region name chosen at init and the
     * price encoded as JSON. A null merchantId goes out as JSON null. A body that does not match
     * CheckoutBean turns the success into a failure through mapCatching.
     */
    suspend fun checkout(params: TapTapCheckOutParams): Result<CheckoutBean?> =
        PaymentNetProxy.post("/payment/v1/checkout", buildJsonObject {
            put("transactionId", params.transactionId)
            put("referenceOrderId", params.referenceOrderId)
            put("merchantId", params.merchantId)
            put("region", TapCheckoutStarter.region.name)
            put("totalPrice", TapJson.json.encodeToJsonElement(params.totalPrice))
        }).mapCatching { TapJson.json.decodeFromJsonElement<CheckoutBean?>(it) }
}
