/*
 * Starts a checkout session and reports its outcome to the caller. A Builder checks that the
 * checkout module has been initialized and that parameters were given, and only then creates the
 * instance, because the constructor is private. open() records start events, registers an internal
 * result callback and launches PaymentActivity with the parameters as an intent extra. The
 * callback maps each CheckoutResult variant to a TapPaymentResult, ends the session-duration
 * tracking with a status and a message, and forwards the result to the listener. Only a success
 * passes a transaction to the listener; a cancel or a failure passes null.
 */
package com.taptap.payment.checkout.api

import android.app.Activity
import android.content.Intent
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.TapCheckoutResultInternalCallback
import com.taptap.payment.checkout.impl.setTapCheckoutResultCallback
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 统一收银台
 */
class TapTapCheckOut private constructor(private var checkOutParams: TapTapCheckOutParams) {

    /**
     * @param activity 启动页面的Activity
     * @param listener 收银台结果回调
     */
    fun open(activity: Activity, listener: TapCheckResultCallback) {
        // Business and technology tracking both receive the same order ID and business type,
        // before any callback or page is set up.
        CheckOutBusinessTrack.paymentStart(
            orderId = checkOutParams.referenceOrderId,
            businessType = checkOutParams.businessType
        )
        CheckOutTechnologyTrack.paymentStart(
            orderId = checkOutParams.referenceOrderId,
            businessType = checkOutParams.businessType
        )
        // Registered before the activity is launched below, so the callback exists before the
        // checkout page can report anything. Each open() call wraps its own listener in a new
        // callback object.
        setTapCheckoutResultCallback(object : TapCheckoutResultInternalCallback {
            override fun onResult(checkoutResult: CheckoutResult) {
                when (checkoutResult) {
                    is CheckoutResult.Cancel -> {
                        // A cancel carries no code of its own, so the fixed status "USER_CANCELED"
                        // is tracked and sent to the listener.
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime("USER_CANCELED",
                            "User canceled")
                        listener.onCheckResultUpdated(TapPaymentResult(responseCode = TapPaymentResponseCode.USER_CANCELED), null)
                    }

                    is CheckoutResult.Failed -> {
                        // The failure code's enum name becomes the tracked status, and the message
                        // is the debug text prefixed with "error: ". That same code and debug
                        // message are passed on to the listener.
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            checkoutResult.tapPaymentResponseCode.name,
                            "error: ${checkoutResult.debugMessage}"
                        )
                        listener.onCheckResultUpdated(
                            TapPaymentResult(
                                responseCode = checkoutResult.tapPaymentResponseCode,
                                debugMessage = checkoutResult.debugMessage
                            ),
                            null
                        )
                    }

                    is CheckoutResult.Succeed -> {
                        // A success is tracked as "OK". It is the only branch that hands the
                        // listener a transaction.
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime("OK",
                            "success")
                        listener.onCheckResultUpdated(
                            TapPaymentResult(
                                responseCode = TapPaymentResponseCode.OK
                            ), checkoutResult.tapTapTransaction
                        )
                    }
                }
            }
        })
        val intent = Intent(activity, PaymentActivity::class.java)
        // The params are attached under the key "checkout_params" as a Parcelable, so they are
        // serialized through TapTapCheckOutParams.writeToParcel.
        intent.putExtra(
            "checkout_params", checkOutParams
        )
        // The launch is dispatched on the main-thread coroutine scope. open() therefore returns
        // before the activity is started, and it can be called from a thread other than the main
        // one.
        MainScope().launch {
            activity.startActivity(intent)
        }
    }

    class Builder {
        private var checkOutParams: TapTapCheckOutParams? = null

        fun params(checkOutParams: TapTapCheckOutParams): Builder {
            this.checkOutParams = checkOutParams
            return this
        }

        /**
         * Returns null instead of throwing in both failure cases, after logging a
         * TapSdkNotInitializedException or an IllegalArgumentException, so callers must
         * null-check. Initialization is checked first, so a missing init is the error reported
         * even when params are missing too.
         */
        fun build(): TapTapCheckOut? {
            if (!TapCheckoutStarter.hasInited()) {
                TapLogger.loge(
                    "TapTapCheckOut",
                    "TapTapCheckOut not init",
                    TapSdkNotInitializedException("TapTapCheckOut not init")
                )
                return null
            }
            if (checkOutParams == null) {
                TapLogger.loge(
                    "TapTapCheckOut",
                    "checkOutParams is null",
                    IllegalArgumentException("checkOutParams is null")
                )
                return null
            }
            // The !! cannot fail here, because the null case has already returned above.
            return TapTapCheckOut(checkOutParams!!)
        }
    }
}
