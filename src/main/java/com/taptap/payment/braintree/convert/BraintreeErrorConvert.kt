/*
 * Turns a payment error code into a message for the user from string resources, for the provider
 * that name() reports.
 */
package com.taptap.payment.braintree.convert

import android.content.Context
import com.taptap.payment.braintree.R
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object BraintreeErrorConvert : IPaymentErrorConvert {

    override fun name(): String {
        return "braintree"
    }

    /**
     * Unknown codes get the generic purchase-failed text. With a null context every branch yields
     * null, so the elvis operator returns the raw error code unchanged.
     */
    override fun explain(context: Context?, error: String): String {
        return when (error) {
            "insufficient_funds" -> {
                context?.getString(R.string.braintree_paypal_payment_error_balance_is_insufficient)
            }

            "payment_failed" -> {
                context?.getString(R.string.braintree_paypal_payment_error_failed)
            }

            else -> {
                context?.getString(com.taptap.payment.protocol.R.string.page_purchase_on_payment_failed)
            }
        } ?: error
    }
}
