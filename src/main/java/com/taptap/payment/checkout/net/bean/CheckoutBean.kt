/*
 * The server's answer to a checkout, decoded by CheckOutNet. When methods is missing it decodes as
 * an empty list, and the page then shows no rows.
 */
package com.taptap.payment.checkout.net.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import kotlinx.serialization.Serializable

/** The methods the server offers for a checkout, in the region it chose. */
@Serializable
internal class CheckoutBean(
    val region: Region,
    val methods: List<PaymentMethodBean> = emptyList(),
) {
    @Serializable
    class Region(val id: String)
}
