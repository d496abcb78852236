package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean

/** A payment made without the checkout page: the server creates its transaction. */
data class TapTapPayInfoBean(
    val activity: Activity,
    val referenceOrderId: String,
    val businessType: PaymentBusinessType = PaymentBusinessType.DEFAULT,
    val method: String,
    val methodType: PaymentMethodBean.Type = PaymentMethodBean.Type.CHECKOUT_PAYMENT,
    val methodParams: Any? = null,
    val price: TapTapPriceBean,
    val description: String? = null,
    val extra: String? = null,
)
