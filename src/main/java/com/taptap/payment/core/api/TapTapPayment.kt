/*
 * The public payment entry point without the checkout page. Paying is handed to PaymentManager,
 * while confirm and cancel post straight to PaymentNetProxy. Network calls return failures as a
 * Result rather than throwing.
 */
package com.taptap.payment.core.api

import android.app.Activity
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.TapTapTransaction

object TapTapPayment {

    /** Pays the server's transaction named in the request. */
    suspend fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> = PaymentManager.pay(activity, queryInfoRequestBean, listener)

    /** Creates a transaction on the server and pays it, without the checkout page. */
    suspend fun pay(payInfo: TapTapPayInfoBean, listener: TapTapPaymentListener): Result<TapTapTransaction> =
        PaymentManager.pay(payInfo, listener)

    /** True when the server says the transaction is paid. */
    suspend fun confirmTransaction(merchantId: String?, transactionId: String?, orderId: String?): Result<Boolean> =
        PaymentNetProxy.confirmPaid(merchantId, transactionId = transactionId ?: "", referenceOrderId = orderId)
            .map { it?.status == TapTapTransaction.TransactionState.SUCCESS }

    /**
     * Returns the transaction as the server answers after the cancel, which may be null; null ids
     * are handled as in confirmTransaction.
     */
    suspend fun cancelTransaction(merchantId: String?, transactionId: String?, orderId: String?): Result<TapTapTransaction?> =
        PaymentNetProxy.cancelTransaction(merchantId, transactionId = transactionId ?: "", referenceOrderId = orderId)

    fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability =
        PaymentManager.checkPaymentMethodAvailability(method)

    /** Fetches the method map and every provider's params again. */
    fun refreshConfig() = PaymentManager.refreshConfig()
}
