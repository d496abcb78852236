/*
 * Keeps an ErrorCode beside the Exception message, and toString prints the two together.
 */
package com.taptap.payment.protocol.error

/** An error that did not come from a payment provider, such as a failed network call. */
class OtherException(val code: ErrorCode, message: String) : Exception(message) {
    override fun toString(): String = "OtherException(code=$code, message=$message)"
}
