/*
 * Keeps process-wide timing state in two objects, with no synchronization, each tracking one
 * checkout at a time. SessionDuration is started by paymentStart, gathers the order, business
 * type, method and provider, and sends one sessionDuration event when the session ends.
 * ConfirmPayment gathers a confirm start time, an optional double-check start, method, provider
 * and transaction id, and sends a confirmPayment event on succeed, cancel or error. A new start
 * overwrites what the previous checkout left.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager

/**
 * Timings of one checkout, in the manner of TapPaymentTechnologyTrack: each step stamps the
 * wall-clock time, and the end of a session or a confirmation sends the stamps and clears them.
 */
internal object CheckOutTechnologyTrack {

    fun paymentStart(orderId: String, businessType: PaymentBusinessType) {
        SessionDuration.start(orderId, businessType)
    }

    object SessionDuration {
        /**
         * Reset to 0 after each send, so an end with no new start reports a start time of "0".
         */
        private var sessionStartTime: Long = 0
        private var referenceOrderId = ""
        private var businessType = ""
        private var method = ""
        private var provider = ""

        fun start(orderId: String, businessType: PaymentBusinessType) {
            sessionStartTime = System.currentTimeMillis()
            referenceOrderId = orderId
            this.businessType = businessType.code
            // Cleared so a new session does not report the previous session's method and provider.
            method = ""
            provider = ""
        }

        fun setMethod(method: String) {
            this.method = method
        }

        fun setProvider(provider: String) {
            this.provider = provider
        }

        /**
         * Times are System.currentTimeMillis values sent as decimal strings. Only the start time
         * is reset after sending; the order id, method and provider stay until the next start.
         */
        fun sessionEndTime(endType: String, message: String) {
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "sessionDuration",
                    "reference_order_id" to referenceOrderId,
                    "business_type" to businessType,
                    "session_start_time" to sessionStartTime.toString(),
                    "session_end_time" to System.currentTimeMillis().toString(),
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "end_type" to endType,
                    "message" to message
                )
            )
            sessionStartTime = 0
        }
    }

    object ConfirmPayment {
        private var confirmStartTime: Long = 0
        /**
         * 0 means no double check happened; confirmOrderStart resets it and doubleCheckStart sets
         * it.
         */
        private var doubleCheckStartTime: Long = 0
        private var method = ""
        private var provider = ""
        /**
         * Method, provider and transaction id are never reset here, so they carry over until set
         * again.
         */
        private var transactionId = ""

        fun confirmOrderStart() {
            confirmStartTime = System.currentTimeMillis()
            doubleCheckStartTime = 0
        }

        fun setPaymentMethod(method: String, provider: String) {
            this.method = method
            this.provider = provider
        }

        fun setTransactionId(transactionId: String) {
            this.transactionId = transactionId
        }

        fun doubleCheckStart() {
            doubleCheckStartTime = System.currentTimeMillis()
        }

        /**
         * end sends the event without resetting anything, so a second succeed or cancel sends
         * again with the same start times.
         */
        fun succeed() = end("succeed")

        fun cancel() = end("cancel")

        /**
         * canRetry goes out as "true" or "false".
         */
        fun error(canRetry: Boolean, message: String, code: String) =
            end("error", "can_retry" to canRetry.toString(), "error_message" to message, "error_code" to code)

        /**
         * The extra pairs come after the base keys, so an extra with the same key would replace
         * the base value.
         */
        private fun end(endType: String, vararg extra: Pair<String, String>) {
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "confirmPayment",
                    "transaction_id" to transactionId,
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "confirm_start_time" to confirmStartTime.toString(),
                    "double_check_start_time" to doubleCheckStartTime.toString(),
                    "end_time" to System.currentTimeMillis().toString(),
                    "end_type" to endType,
                    *extra
                )
            )
        }
    }
}
