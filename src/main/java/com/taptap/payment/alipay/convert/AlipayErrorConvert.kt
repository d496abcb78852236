/*
 * Turns payment error codes reported under the name "alipay_plus" into user-facing messages.
 * explain picks a string resource for each known code and a generic payment-failed string for any
 * other code. It returns the raw code only when no Context is available.
 */
package com.taptap.payment.alipay.convert

import android.content.Context

import com.taptap.payment.alipay.R
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.protocol.R as TranslationsR

internal object AlipayErrorConvert : IPaymentErrorConvert {
    override fun name(): String {
        return "alipay_plus"
    }

    /**
     * Context.getString never returns null, so the trailing "?: error" only applies when context
     * is null; for example, explain(null, "RISK_REJECT") returns "RISK_REJECT".
     */
    override fun explain(context: Context?, error: String): String? {
        return context?.getString(
            when (error) {
                "PAYMENT_COUNT_EXCEED_LIMIT" -> {
                    // The three limit codes (count, user amount and payment amount) share this
                    // transaction-limit message.
                    R.string.alipay_payment_error_account_transaction_limit_exceeded
                }

                "USER_AMOUNT_EXCEED_LIMIT" -> {
                    R.string.alipay_payment_error_account_transaction_limit_exceeded
                }

                "USER_BALANCE_NOT_ENOUGH" -> {
                    R.string.alipay_payment_error_balance_is_insufficient
                }

                "RISK_REJECT" -> {
                    // Four codes share the account-anomaly message: RISK_REJECT,
                    // USER_PAYMENT_VERIFICATION_FAILED, USER_STATUS_ABNORMAL and
                    // USER_KYC_NOT_QUALIFIED.
                    R.string.alipay_payment_error_account_anomaly
                }

                "USER_PAYMENT_VERIFICATION_FAILED" -> {
                    R.string.alipay_payment_error_account_anomaly
                }

                "PAYMENT_AMOUNT_EXCEED_LIMIT" -> {
                    R.string.alipay_payment_error_account_transaction_limit_exceeded
                }

                "USER_STATUS_ABNORMAL" -> {
                    R.string.alipay_payment_error_account_anomaly
                }

                "USER_KYC_NOT_QUALIFIED" -> {
                    R.string.alipay_payment_error_account_anomaly
                }

                else -> {
                    // Any code not listed above gets the shared payment-failed text from the
                    // protocol module's resources.
                    TranslationsR.string.page_purchase_on_payment_failed
                }
            }
        ) ?: error
    }
}
