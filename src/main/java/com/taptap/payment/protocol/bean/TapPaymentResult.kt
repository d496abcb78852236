/*
 * Pairs a checkout response code with an optional debug message, both printed by toString.
 */
package com.taptap.payment.protocol.bean

class TapPaymentResult<out T>(
    val responseCode: TapPaymentResponseCode,
    val debugMessage: String? = null,
) {
    override fun toString(): String = "TapPaymentResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}
