/*
 * The listener that both TapTapPayment.pay overloads take. The first three calls mark a
 * transaction's progress, and onFailure reports the error with a transaction that may be null.
 */
package com.taptap.payment.core.api

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/** Called on the main thread as a payment moves on. */
interface TapTapPaymentListener {
    /** The server created the transaction. */
    fun onCreated(transaction: TapTapTransaction)

    /** The provider started the payment. */
    fun onProcess(transaction: TapTapTransaction)

    /** The server confirmed the transaction as paid. */
    fun onSuccess(transaction: TapTapTransaction)

    fun onFailure(transaction: TapTapTransaction?, e: PaymentException)
}
