/*
 * Opens a URL the server gives in the browser and suspends the caller until the app comes back to
 * the foreground. register stores the activity that processPayment later starts the browser from;
 * without one, or once it has been collected, processPayment fails before opening anything. The
 * wait is a one-shot lifecycle callback that resumes the coroutine and removes itself, with the
 * open and return times sent to the payment-duration track on either side of it.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pays in the browser: opens the payment URL the trade's providerParams give and returns once the
 * app is in the foreground again. Whether it was paid is left to the server's confirm.
 */
internal class GenericPayment : IPayment {
    override val provider: String = "generic"

    /**
     * Weakly held so this object never keeps a finished activity alive; empty until register is
     * called.
     */
    private var activity = WeakReference<Activity>(null)

    override fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability =
        PaymentMethodAvailability.Available

    override fun register(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override suspend fun processPayment(transaction: TapTapTransaction, params: ProcessPaymentParamsBean): Result<Unit> {
        // Fails with PAYMENT_RETURN_URL_NOT_FOUND when providerParams is not a JSON object, lacks
        // paymentUrl, or maps it to JSON null.
        val url = (params.providerParams as? JsonObject)?.get("paymentUrl")?.jsonPrimitive?.contentOrNull
            ?: return Result.failure(PaymentException(ErrorCode.PAYMENT_RETURN_URL_NOT_FOUND, "Payment url not found"))
        val activity = activity.get()
            ?: return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "No activity to open the payment url from"))
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                val callback = object : TapActivityLifecycleCallbacks {
                    override fun onForeground(context: Context) {
                        // Removed before resuming, so a later return to the foreground cannot
                        // resume this continuation twice.
                        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(this)
                        continuation.resume(Unit)
                    }
                }
                // Registered before the browser starts, so a quick return is not missed;
                // cancelling the wait unregisters it.
                TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(callback)
                continuation.invokeOnCancellation { TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(callback) }
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
            }
        }
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
        return Result.success(Unit)
    }
}
