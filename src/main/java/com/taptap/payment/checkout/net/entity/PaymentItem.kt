package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean

/** One row of the checkout list. */
data class PaymentItem(val name: String, val paymentMethod: PaymentMethodBean)
