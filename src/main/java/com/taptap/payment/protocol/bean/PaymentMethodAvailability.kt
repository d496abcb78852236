/*
 * A payment method is either the singleton Available or Unavailable with exactly one Reason.
 */
package com.taptap.payment.protocol.bean

sealed class PaymentMethodAvailability {
    object Available: PaymentMethodAvailability()

    enum class Reason {
        UNSUPPORTED,
        SANDBOX_NOT_SUPPORTED,
        APP_NOT_INSTALLED,
        UNAVAILABLE
    }

    data class Unavailable(val reason: Reason): PaymentMethodAvailability()
}
