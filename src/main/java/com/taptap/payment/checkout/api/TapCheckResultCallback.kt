/*
 * The public callback handed to TapTapCheckOut.open, through which the host learns how the
 * checkout page ended.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapTransaction

/** The checkout's end, on the main thread; the transaction is there only when it was paid. */
interface TapCheckResultCallback {
    fun onCheckResultUpdated(result: TapPaymentResult<Unit>, transaction: TapTapTransaction?)
}
