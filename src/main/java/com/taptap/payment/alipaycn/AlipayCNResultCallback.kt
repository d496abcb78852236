/*
 * Links AlipayCNNativeActivity back to the suspended AlipayCNPayment.processPayment through one
 * global callback slot.
 */
package com.taptap.payment.alipaycn

/** What AlipayCNNativeActivity reports a payment's end to: a null throwable means Alipay took the payment. */
internal fun interface AlipayCNResultCallback {
    fun onResult(throwable: Throwable?)
}

internal var alipayCNResultCallback: AlipayCNResultCallback? = null
