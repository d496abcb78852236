/*
 * Mutable payment-processing inputs, all null by default; providerParams holds raw JSON, while two
 * fields are untyped Any.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.json.JsonElement

data class ProcessPaymentParamsBean(
    var paymentMethod: String? = null,
    var paymentMethodType: PaymentMethodBean.Type? = null,
    var paymentMethodParams: Any? = null,
    var providerParams: JsonElement? = null,
    var extra: Any? = null,
)
