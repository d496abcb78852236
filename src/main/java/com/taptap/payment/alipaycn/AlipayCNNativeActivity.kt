/*
 * Runs one Alipay China app payment for an order string passed in the launching Intent, hands the
 * outcome to alipayCNResultCallback and finishes. onCreate reads the order string, registers a
 * foreground listener and then calls pay(). pay() runs the blocking SDK call off the main thread
 * and hands the returned status to parsePayResult, which maps it to null (success or pending) or a
 * PaymentException. The shouldExecuteForeground flag is shared by the payment coroutine and the
 * foreground listener. The listener reports a cancel only if the payment call has not returned
 * within 200 ms of the app coming back to the foreground.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.alipay.sdk.app.PayTask
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.taptap.payment.protocol.R as TranslationsR

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AlipayCNNativeActivity : Activity() {
    /**
     * Injected and possibly absent, so every tracking call goes through "?.".
     */
    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.inject()
    /**
     * Stays true until the payment call returns or throws, or until a foreground check claims it
     * with compareAndSet.
     */
    private val shouldExecuteForeground = AtomicBoolean(true)

    /**
     * Used only for the delayed foreground check, and cancelled in onDestroy so a pending check
     * cannot fire afterwards.
     */
    private val callbackScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Runs on Main, so the success and failure handlers, and the finish() inside returnResult, run
     * on the main thread.
     */
    private val payScope = CoroutineScope(Dispatchers.Main + SupervisorJob())


    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    /**
     * Holds an empty string when the extra is missing; it is passed to payV2 unchanged.
     */
    private var orderInfoStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderInfoStr = intent.getStringExtra(EXTRA_APP_PAY_ORDER_INFO) ?: ""
        // Registered before pay() starts, so the return to the foreground after the Alipay UI
        // closes is observed.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        pay()
    }

    private fun pay() {
        val alipayTask = PayTask(this)
        techTrack?.setPaymentDurationOpenUrlTime()

        payScope.launch {
            kotlin.runCatching {
                // payV2 blocks until the user finishes with Alipay, so it runs on IO while the
                // result is handled back on Main.
                withContext(Dispatchers.IO) {
                    // 调用支付接口，并获取支付结果
                    val payMap = alipayTask.payV2(orderInfoStr, true)
                    TapLogger.logv(TAG, "Alipay payResult:$payMap")
                    payMap
                }
            }.onSuccess {
                // Clearing the flag first keeps a foreground check that is already waiting from
                // also reporting a cancel.
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                // A missing "resultStatus" key gives null, which falls to the else branch and is
                // reported as PAYMENT_FAILED.
                parsePayResult(it["resultStatus"], it["memo"])
            }.onFailure {
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_throw_error",
                    it.message.orEmpty()
                )
                // Uses the exception message when there is one, and the localized generic failure
                // text otherwise.
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        it.message
                            ?: getString(TranslationsR.string.page_purchase_on_payment_failed)
                    )
                )
            }
        }
    }

    /**
     * Turns an Alipay status into the callback's argument, where null means success. 9000, 8000
     * and 6004 give null, 6001 gives a cancel and 6002 gives a network error. For example, code
     * "4000" with memo "x" gives PaymentException(PAYMENT_FAILED, "x").
     */
    private fun parsePayResult(code: String?, msg: String?) {
        TapLogger.logd(TAG, "alipaycn result code: $code, msg:$msg")

        val outcome = when (code) {
            "9000" -> {
                null
            }

            "8000" -> {
                null
            }

            "6001" -> {
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_cancel",
                    msg.orEmpty()
                )
                PaymentException(
                    ErrorCode.PAYMENT_CANCEL,
                    getString(TranslationsR.string.page_purchase_on_payment_canceled)
                )
            }

            "6002" -> {
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_failed",
                    msg.orEmpty()
                )
                PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    getString(TranslationsR.string.page_purchase_on_network_error)
                )
            }

            "6004" -> {
                null
            }

            else -> {
                //其它状态码均视为支付失败
                techTrack?.setPaymentDurationEndType(
                    "alipay_cn_pay_failed",
                    msg.orEmpty()
                )
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    msg ?: getString(TranslationsR.string.page_purchase_on_payment_failed)
                )
            }
        }

        returnResult(outcome)
    }


    /**
     * On returning to the foreground, waits 200 ms for the payment result. If the flag is still
     * true, it reports the payment as cancelled, using status 6001 with an empty memo.
     */
    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onForeground(context: Context) {
            super.onForeground(context)
            callbackScope.launch {
                // 回到前台后仍未收到支付结果时，按取消处理
                delay(200)
                if (shouldExecuteForeground.compareAndSet(true, false)) {
                    parsePayResult("6001", "")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering the listener and cancelling callbackScope stop any late foreground check
        // from calling parsePayResult after destruction.
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        callbackScope.cancel()
    }

    /**
     * Passes null on success or pending, or the exception otherwise, to the callback if one is
     * set, and then always closes this activity.
     */
    private fun returnResult(throwable: Throwable?) {
        alipayCNResultCallback?.onResult(throwable)
        finish()
    }

    companion object {
        /**
         * The Intent extra key under which callers must put the order info string.
         */
        const val EXTRA_APP_PAY_ORDER_INFO = "order_app_pay_order_info"
        private const val TAG = "AlipayCNNativeActivityLog"
    }
}
