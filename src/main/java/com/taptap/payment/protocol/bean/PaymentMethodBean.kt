/*
 * Describes one payment method as the server sends it; every field after provider defaults to
 * null, so JSON lacking those keys still decodes.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PaymentMethodBean(
    val method: String,
    val provider: String,
    val type: Type? = null,
    val methodHash: String? = null,
    val stripeNewCardParams: JsonElement? = null,
    /** The name the checkout list shows. */
    val name: String? = null,
) {
    @Serializable
    enum class Type {
        CHECKOUT_PAYMENT,
    }
}
