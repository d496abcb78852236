/*
 * Keeps per-instance timestamps and labels for one payment attempt. Each stamp method sets its
 * field to System.currentTimeMillis() at the moment it is called, and endType, setPaymentMethod
 * and setBrainIntentType store the strings passed in. The companion object holds string codes for
 * endType that name how an attempt ended. Nothing orders the calls: a field keeps 0 or the empty
 * string until its setter runs, and a repeated call overwrites the earlier value.
 */
package com.taptap.payment.protocol.track

class PaymentDuration {
    /**
     * Millisecond epoch values, where 0 means the matching stamp method has not yet run on this
     * instance.
     */
    private var createOrderStartTime: Long = 0
    private var openUrlTime: Long = 0
    private var returnUrlTime: Long = 0
    private var confirmPurchaseRequestTime: Long = 0
    private var confirmPurchaseResponseTime: Long = 0
    private var endPaymentTime: Long = 0

    /**
     * Holds one of the companion codes or any other string, and is always overwritten together
     * with message.
     */
    private var endType: String = ""

    //本次jiaoyi的支付方式
    private var method: String = ""

    //本次jiaoyi的支付渠道
    private var provider: String = ""

    private var message: String = ""

    private var brainIntentType: String = ""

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

    fun confirmPurchaseResponseTime() {
        confirmPurchaseResponseTime = System.currentTimeMillis()
    }

    /**
     * Because message defaults to empty, a call that passes only an end type also wipes any
     * message stored earlier.
     */
    fun endType(endType: String, message: String = "") {
        this.endType = endType
        this.message = message
    }

    fun setPaymentMethod(method: String, provider: String) {
        this.method = method
        this.provider = provider
    }

    fun setBrainIntentType(type: String) {
        brainIntentType = type
    }


    /**
     * These are plain string labels passed to endType, so renaming a value changes the label that
     * gets stored.
     */
    companion object {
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

        const val BRAINTREE_RETURN_INTERNAL_SERVER_ERROR_END_TYPE = "braintree_return_internal_server_error"

        const val ALIPAY_CN_PAY_CANCEL = "alipay_cn_pay_cancel"

        const val ALIPAY_CN_PAY_FAILED = "alipay_cn_pay_failed"

        const val ALIPAY_CN_ORDER_INFO_IS_NULL = "alipay_cn_order_info_is_null"

        const val ALIPAY_CN_PAY_PROVIDER_ERROR = "alipay_cn_pay_provider_error"

        const val ALIPAY_CN_PAY_THROW_ERROR = "alipay_cn_pay_throw_error"
    }
}
