/*
 * Keeps a single pending checkout listener in a file-private slot. setTapCheckoutResultCallback
 * fills it, and notifyCheckoutResult takes it and empties it.
 */
package com.taptap.payment.checkout.impl

internal interface TapCheckoutResultInternalCallback {
    fun onResult(checkoutResult: CheckoutResult)
}

private var checkoutResultCallback: TapCheckoutResultInternalCallback? = null

internal fun setTapCheckoutResultCallback(callback: TapCheckoutResultInternalCallback) {
    checkoutResultCallback = callback
}

/** How the checkout page hands back its result: the callback set at open gets it once. */
internal fun notifyCheckoutResult(checkoutResult: CheckoutResult) {
    val callback = checkoutResultCallback ?: return
    // Cleared before the call, so a second notify, even one made from inside the callback, does
    // nothing.
    checkoutResultCallback = null
    callback.onResult(checkoutResult)
}
