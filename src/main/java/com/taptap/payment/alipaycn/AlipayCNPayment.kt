/*
 * Implements the "alipay_cn" IPayment provider. register keeps a weak reference to the host
 * activity. processPayment takes the order string from the server's providerParams, starts
 * AlipayCNNativeActivity with it, and suspends until that activity reports through the file-level
 * alipayCNResultCallback. Because that callback is one global slot, only one Alipay payment can
 * wait at a time; the slot is cleared both on result and on cancellation.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.PaymentDuration
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Alipay CN app payment: hands the server's order string to the Alipay client in AlipayCNNativeActivity. */
internal class AlipayCNPayment : IPayment {
    override val provider: String = "alipay_cn"

    /**
     * Weak, so the provider does not keep a finished activity alive; it holds null until register
     * is called.
     */
    private var activity = WeakReference<Activity>(null)

    override fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability =
        PaymentMethodAvailability.Available

    override fun register(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override suspend fun processPayment(transaction: TapTapTransaction, params: ProcessPaymentParamsBean): Result<Unit> {
        // Expects providerParams such as {"orderInfo": "..."}. Params that are not a JSON object,
        // a missing key or a JSON null all yield null here.
        val orderInfo = (params.providerParams as? JsonObject)?.get("orderInfo")?.jsonPrimitive?.contentOrNull
        if (orderInfo.isNullOrEmpty()) {
            TapPaymentTechnologyTrack.setPaymentDurationEndType(PaymentDuration.ALIPAY_CN_ORDER_INFO_IS_NULL, "")
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "Alipay order info is null"))
        }
        // Fails at once instead of suspending when register was never called or the activity has
        // been collected.
        val activity = activity.get()
            ?: return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "No activity to start Alipay from"))
        // The callback is set before startActivity, so a result reported straight away still finds
        // it.
        return suspendCancellableCoroutine { continuation ->
            alipayCNResultCallback = AlipayCNResultCallback { throwable ->
                alipayCNResultCallback = null
                // A null throwable resumes with success; any throwable becomes the failure.
                continuation.resume(throwable?.let { Result.failure(it) } ?: Result.success(Unit))
            }
            // Emptying the slot on cancel means a late result from the Alipay activity finds no
            // callback to run.
            continuation.invokeOnCancellation { alipayCNResultCallback = null }
            activity.startActivity(
                Intent(activity, AlipayCNNativeActivity::class.java)
                    .putExtra(AlipayCNNativeActivity.EXTRA_APP_PAY_ORDER_INFO, orderInfo)
            )
        }
    }
}
