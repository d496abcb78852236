/*
 * Turns a decoded checkout into the page's rows, one per method, in the server's order.
 */
package com.taptap.payment.checkout.net.convert

import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.entity.PaymentItem

internal object PaymentCheckOutResponseConvert {
    /** A method without a display name shows its method code. */
    fun convert(bean: CheckoutBean): List<PaymentItem> = bean.methods.map { PaymentItem(it.name ?: it.method, it) }
}
