/*
 * Server config mapping each method code to the provider that pays it; a missing map decodes as
 * empty.
 */
package com.taptap.payment.core.net.bean

import kotlinx.serialization.Serializable

@Serializable
internal class PaymentConfigBean(
    val methodToProvider: Map<String, ProviderInfo> = emptyMap(),
) {
    /** isGeneric methods are paid through the generic provider whatever provider they name. */
    @Serializable
    data class ProviderInfo(val provider: String, val isGeneric: Boolean)
}
