/*
 * An exception tied to an ErrorCode. The Throwable constructor keeps only the cause's message,
 * empty if null, and to() wraps code.to() and the message in a TapPaymentResult.
 */
package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResult

class PaymentException(val code: ErrorCode, message: String) : Exception(message) {

    constructor(code: ErrorCode, error: Throwable) : this(code, error.message ?: "")

    override fun toString(): String {
        return "PaymentException(code=$code, message=$message)"
    }

    inline fun <reified T : TapPaymentResult<*>> to(): T = TapPaymentResult<Nothing>(code.to(), message) as T
}
