/*
 * Records one payment attempt at a time in process-wide state and reports it through
 * PaymentTrackManager.traceTechnology as a map with action paymentDuration. The nested
 * PaymentDuration object is a singleton, so every caller shares one set of timestamps and labels.
 * startWithPaymentMethod clears that set and stamps the start, the stamp methods fill in the
 * steps, and error or succeed sends the report and then clears it again. The outer object forwards
 * three setters for ITapPayTechTrack and offers destroy for clearing. The fields are not
 * synchronized, and starting a second attempt before the first ends wipes the first's step data.
 */
package com.taptap.payment.protocol.track

import android.text.TextUtils

object TapPaymentTechnologyTrack : ITapPayTechTrack {

    /**
     * Shared mutable state: a field set during one attempt carries into the next unless clear runs
     * between them.
     */
    object PaymentDuration {
        private var createOrderStartTime: Long = 0
        private var openUrlTime: Long = 0
        private var returnUrlTime: Long = 0
        private var confirmPurchaseRequestTime: Long = 0
        private var endPaymentTime: Long = 0
        private var endType: String = ""
        private var method: String = ""
        private var provider: String = ""
        private var message: String = ""
        private var brainIntentType: String = ""
        private var paymentStartTime: Long = 0
        private var referenceOrderId = ""
        private var transactionId = ""

        /**
         * Same codes as the standalone PaymentDuration class, here used as endType values for the
         * shared state.
         */
        const val ORDER_ALREADY_PAID_END_TYPE = "order_already_paid"
        const val CREATE_ORDER_FAILED_END_TYPE = "create_order_failed"
        const val RETURN_DATA_IS_UN_LAW_FULL_END_TYPE = "return_data_is_un_law_full"
        const val RETURN_DATA_AUTH_CODE_IS_NULL_END_TYPE = "return_data_auth_code_is_null"
        const val RETURN_DATA_IS_NULL_END_TYPE = "return_data_is_null"
        const val STRIPE_ORDER_ID_IS_NULL_END_TYPE = "stripe_order_id_is_null"
        const val STRIPE_PUBLISHABLE_KEY_IS_NULL_END_TYPE = "stripe_publishable_key_is_null"
        const val PAYMENT_ACTIVITY_INTENT_DATA_NULL_END_TYPE = "payment_activity_intent_data_null"

        const val STRIPE_DATA_IS_NULL_END_TYPE = "stripe_data_is_null"

        const val CONFIRM_ERROR_END_TYPE = "confirm_error"

        //支付供应商错误
        const val PROVIDER_ERROR_END_TYPE = "provider_error"

        //用户取消操作
        const val USER_CANCEL_PURCHASE_END_TYPE = "user_cancel_purchase"

        //stripe
        const val STRIPE_CARD_ERROR_END_TYPE = "stripe_card_error"

        const val BRAINTREE_RETURN_ERROR_END_TYPE = "braintree_return_error"

        const val BRAINTREE_RETURN_INTERNAL_SERVER_ERROR_END_TYPE =
            "braintree_return_internal_server_error"


        /**
         * Clears first so leftovers from an unfinished attempt are dropped, then records the start
         * time, method, provider and order id that both reports include.
         */
        fun startWithPaymentMethod(method: String, provider: String, referenceOrderId: String) {
            this.clear()
            paymentStartTime = System.currentTimeMillis()
            this.method = method
            this.provider = provider
            this.referenceOrderId = referenceOrderId
        }

        fun createOrderStartTime() {
            createOrderStartTime = System.currentTimeMillis()
        }

        fun openUrlTime() {
            openUrlTime = System.currentTimeMillis()
        }

        fun returnUrlTime() {
            returnUrlTime = System.currentTimeMillis()
        }

        fun confirmPurchaseRequestTime() {
            confirmPurchaseRequestTime = System.currentTimeMillis()
        }

        /**
         * The default empty message means a call with only an end type erases any earlier message.
         */
        fun endType(endType: String, message: String = "") {
            this.endType = endType
            this.message = message
        }

        fun setBrainIntentType(type: String) {
            brainIntentType = type
        }

        fun setTransactionId(transactionId: String) {
            this.transactionId = transactionId
        }

        /**
         * Reports a failed attempt. An end type set earlier wins over errorMsg, and if both are
         * absent the label becomes unknown_error.
         */
        fun error(errorMsg: String?, throwable: Throwable?) {
            // TextUtils.isEmpty treats the empty string left by clear as unset.
            if (TextUtils.isEmpty(endType)) {
                endType = errorMsg ?: "unknown_error"
            }
            // Gives the throwable's message (or the end type when the message is null) followed by
            // at most its first 10 frames, joined with commas; a null throwable yields an empty
            // error_stack_trace.
            val stackTrace = throwable?.let {
                ArrayList<String>().apply {
                    addAll(it.stackTrace.take(10).map { it.toString() })
                    // Inserted at index 0 after the frames, so it leads the joined string.
                    add(0, it.message ?: endType)
                }.joinToString(",")
            }
            // Every timestamp is sent as a decimal string, and a step that never ran reports 0.
            endPaymentTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "paymentDuration",
                    "reference_order_id" to referenceOrderId,
                    "start_payment_time" to paymentStartTime.toString(),
                    "create_order_time" to createOrderStartTime.toString(),
                    "open_url_time" to openUrlTime.toString(),
                    "return_url_time" to returnUrlTime.toString(),
                    "confirm_purchase_request_time" to confirmPurchaseRequestTime.toString(),
                    "end_payment_time" to endPaymentTime.toString(),
                    "end_type" to endType,
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "error_message" to message,
                    "error_stack_trace" to (stackTrace ?: ""),
                    "transaction_id" to transactionId,
                    "brain_intent_type" to brainIntentType
                )
            )
            // Cleared after sending, so a later error or succeed without a new start reports zeros
            // and empty labels for the cleared fields.
            clear()
        }

        /**
         * Unlike error, end_type is fixed to succeed and the map has no error_message or
         * error_stack_trace keys; any end type or message set earlier is discarded by the clear.
         */
        fun succeed() {
            endPaymentTime = System.currentTimeMillis()
            PaymentTrackManager.traceTechnology(
                mapOf(
                    "action" to "paymentDuration",
                    "reference_order_id" to referenceOrderId,
                    "start_payment_time" to paymentStartTime.toString(),
                    "create_order_time" to createOrderStartTime.toString(),
                    "open_url_time" to openUrlTime.toString(),
                    "return_url_time" to returnUrlTime.toString(),
                    "confirm_purchase_request_time" to confirmPurchaseRequestTime.toString(),
                    "end_payment_time" to endPaymentTime.toString(),
                    "end_type" to "succeed",
                    "pay_method" to method,
                    "pay_provider" to provider,
                    "transaction_id" to transactionId,
                    "brain_intent_type" to brainIntentType
                )
            )
            clear()
        }

        /**
         * Resets the per-step fields to 0 or empty. paymentStartTime and referenceOrderId are left
         * alone, so only startWithPaymentMethod replaces them and a report sent without a fresh
         * start reuses the previous values.
         */
        fun clear() {
            createOrderStartTime = 0L
            openUrlTime = 0L
            returnUrlTime = 0L
            confirmPurchaseRequestTime = 0L
            endPaymentTime = 0L
            endType = ""
            method = ""
            provider = ""
            message = ""
            brainIntentType = ""
            transactionId = ""
        }

    }

    /**
     * These overrides write to the shared singleton, the same state that direct PaymentDuration
     * calls change.
     */
    override fun setPaymentDurationOpenUrlTime() = PaymentDuration.openUrlTime()

    override fun setPaymentDurationReturnUrlTime() = PaymentDuration.returnUrlTime()

    override fun setPaymentDurationEndType(endType: String, message: String) = PaymentDuration.endType(endType, message)

    /**
     * Clears the per-step fields without sending any report.
     */
    fun destroy() {
        PaymentDuration.clear()
    }
}
