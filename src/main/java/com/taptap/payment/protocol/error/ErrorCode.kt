/*
 * Maps payment failure codes to enum values, then to a public TapPaymentResponseCode through to()
 * or to user-facing text through toErrorText. A raw Int is first resolved with fromInt, which
 * yields null when nothing matches, so callers need a fallback such as UNKNOWN. Many values share
 * one response code, and any value not listed in to() falls back to ERROR. toErrorText uses a
 * localized string resource for some values and the supplied message for the rest.
 */
package com.taptap.payment.protocol.error

import android.content.Context
import com.taptap.payment.protocol.R
import com.taptap.payment.protocol.bean.TapPaymentResponseCode

/**
 * Only fromInt reads each code. Because fromInt returns the first declared match, two entries
 * sharing a number would hide the later one.
 */
enum class ErrorCode(private val code: Int) {

    UNKNOWN(100000),

    TIME_NOT_SYNC(1),

    NOT_LOGIN(2),

    PAYMENT_CANCEL(3),

    NETWORK_ERROR(4),

    NOT_SUPPORT_PAYMENT(5),

    PAYMENT_PARAMS_ERROR(6),

    PAYMENT_DOUBLE_CONFIRM_ERROR(7),

    PAYMENT_WECHAT_NOT_INSTALLED(8),

    INTERNAL_SERVER_ERROR(100023),

    SANDBOX_NOT_SUPPORT(100025),

    ITEM_NOT_FOUND(100001),

    ITEM_INFO_CHANGE(100017),

    REPEAT_PURCHASE_NON_CONSUMABLE_GOODS(100002),

    PAYMENT_TOO_MANY_REQUEST(100003),

    ORDER_NOT_FOUND(100004),

    ORDER_CREATE_FAILED(100005),

    ORDER_TIMEOUT(100008),

    ORDER_VERIFY_ERROR(100018),

    REGION_NOT_EDITABLE(100007),

    RATE_LIMIT_EXCEEDED(100029),

    PRODUCT_HAS_UNFINISHED_PURCHASE(100030),

    PAYMENT_FAILED(100021),

    //The product cannot be sold at the current location
    PAYMENT_INVALID_REGION(100020),

    //The payment form was not returned successfully. Please verify if the payment was received successfully
    PAYMENT_RETURN_URL_NOT_FOUND(100028),

    //Payment already successfully, please do not pay again
    PAYMENT_ALREADY_PAID(100006),

    //ORDER not approved
    ORDER_NOT_APPROVED(100024),

    //No support for payment in this currency
    PAYMENT_CURRENCY_CODE_NOT_SUPPORT(100026),
    ;

    companion object {

        /**
         * Scans all entries linearly on each call. For example, 100004 gives ORDER_NOT_FOUND,
         * while 42 gives null.
         */
        fun fromInt(code: Int): ErrorCode? = values().firstOrNull { it.code == code }
    }

    /**
     * Groups several values onto one response code: ORDER_TIMEOUT and ORDER_VERIFY_ERROR both
     * become BILLING_UNAVAILABLE, and TIME_NOT_SYNC reaches ERROR through else. The chosen value
     * is then cast to the reified T.
     */
    inline fun <reified T: TapPaymentResponseCode> to(): T = when(this) {
        NETWORK_ERROR -> TapPaymentResponseCode.NETWORK_ERROR
        NOT_LOGIN -> TapPaymentResponseCode.NOT_LOGIN
        ITEM_NOT_FOUND -> TapPaymentResponseCode.ITEM_UNAVAILABLE
        ORDER_NOT_FOUND, ORDER_CREATE_FAILED, ORDER_TIMEOUT, ORDER_VERIFY_ERROR -> TapPaymentResponseCode.BILLING_UNAVAILABLE
        NOT_SUPPORT_PAYMENT -> TapPaymentResponseCode.FEATURE_NOT_SUPPORTED
        PAYMENT_CANCEL, PAYMENT_DOUBLE_CONFIRM_ERROR -> TapPaymentResponseCode.USER_CANCELED
        INTERNAL_SERVER_ERROR -> TapPaymentResponseCode.SERVICE_UNAVAILABLE
        REGION_NOT_EDITABLE -> TapPaymentResponseCode.ERROR
        RATE_LIMIT_EXCEEDED -> TapPaymentResponseCode.RATE_LIMIT_EXCEEDED
        REPEAT_PURCHASE_NON_CONSUMABLE_GOODS, PRODUCT_HAS_UNFINISHED_PURCHASE -> TapPaymentResponseCode.ITEM_ALREADY_OWNED
        PAYMENT_ALREADY_PAID -> TapPaymentResponseCode.PAYMENT_ALREADY_PAID
        PAYMENT_TOO_MANY_REQUEST -> TapPaymentResponseCode.RATE_LIMIT_EXCEEDED
        else -> TapPaymentResponseCode.ERROR
    } as T
}

/**
 * Values with a resource return the text for the given context's locale and ignore msg. NOT_LOGIN,
 * NOT_SUPPORT_PAYMENT and every unlisted value return msg, or an empty string when msg is null.
 */
fun ErrorCode.toErrorText(msg: String?, context: Context): String = when(this) {
    ErrorCode.TIME_NOT_SYNC -> {
        context.getString(R.string.page_purchase_on_time_not_sync)
    }
    ErrorCode.NOT_LOGIN -> {
        msg?:""
    }
    ErrorCode.PAYMENT_CANCEL -> {
        context.getString(R.string.page_purchase_on_payment_canceled)
    }
    ErrorCode.NETWORK_ERROR -> {
        context.getString(R.string.page_purchase_on_network_error)
    }
    ErrorCode.NOT_SUPPORT_PAYMENT -> {
        msg?:""
    }
    ErrorCode.PAYMENT_PARAMS_ERROR,ErrorCode.INTERNAL_SERVER_ERROR -> {
        context.getString(R.string.page_purchase_on_internal_server_error)
    }
    ErrorCode.PAYMENT_TOO_MANY_REQUEST->{
        context.getString(R.string.page_purchase_on_too_many_request)
    }
    ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR -> {
        context.getString(R.string.double_confirm_payment_error)
    }
    ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED -> {
        context.getString(R.string.wechat_pay_not_install)
    }
    ErrorCode.SANDBOX_NOT_SUPPORT -> {
        context.getString(R.string.page_purchase_on_sandbox_not_support)
    }

    ErrorCode.PAYMENT_FAILED,ErrorCode.ORDER_NOT_APPROVED->{
        context.getString(R.string.page_purchase_on_payment_failed)
    }
    ErrorCode.PAYMENT_CURRENCY_CODE_NOT_SUPPORT->{
        context.getString(R.string.page_purchase_on_payment_currency_code_not_support)
    }
    else -> {
        msg?:""
    }
}
