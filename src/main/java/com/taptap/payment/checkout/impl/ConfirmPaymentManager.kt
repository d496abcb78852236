/*
 * Confirms a payment transaction by asking the user through a dialog, then turns the dialog's
 * callbacks into one suspended Result. confirmPaid checks the transaction id, shows the dialog and
 * awaits a CompletableDeferred. One of three paths completes it: confirmation succeeds, the user
 * cancels, or an error path cancels the transaction. Network calls run in a scope owned by the
 * manager, and tracking calls record each step.
 */
package com.taptap.payment.checkout.impl

import android.content.Context
import android.text.TextUtils
import com.taptap.payment.checkout.page.pay.dialog.ConfirmPaymentDialog
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class ConfirmPaymentManager {
    data class Params(
        val orderId: String?,
        val method: PaymentMethodBean?,
        val transactionId: String?,
        val merchantId: String?
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines started in this
     * scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Suspends until a dialog path completes the deferred. Success carries the Boolean from
     * confirmTransaction; every other outcome is a failure wrapping a PaymentException.
     */
    suspend fun confirmPaid(context: Context, params: Params): Result<Boolean> {
        CheckOutTechnologyTrack.ConfirmPayment.confirmOrderStart()
        /**
         * A null method or a null field inside it is tracked as an empty string.
         */
        CheckOutTechnologyTrack.ConfirmPayment.setPaymentMethod(
            params.method?.method ?: "",
            params.method?.provider ?: ""
        )
        CheckOutTechnologyTrack.ConfirmPayment.setTransactionId(params.transactionId ?: "")

        val confirmResultDeferred = CompletableDeferred<Result<Boolean>>()
        /**
         * A null or empty transactionId fails at once with PAYMENT_FAILED, so no dialog is shown
         * and no API call is made. The start tracking calls above have already run by then.
         */
        if (TextUtils.isEmpty(params.transactionId)) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "confirm order failed, purchaseId is empty"
                )
            )
        }

        retryConfirmPurchase(context, params, confirmResultDeferred)

        return confirmResultDeferred.await()
    }

    private fun retryConfirmPurchase(
        context: Context,
        params: Params,
        deferred: CompletableDeferred<Result<Boolean>>
    ) {
        CheckOutTechnologyTrack.ConfirmPayment.doubleCheckStart()
        // runCatching covers only building and showing the dialog. Exceptions thrown inside the
        // launched coroutines are not caught here.
        runCatching {
            ConfirmPaymentDialog(context, onSure = {
                CheckOutBusinessTrack.StatusPage.clickConfirmDialogSureButton(params.transactionId)
                scope.launch {
                    // The call returns a Result rather than throwing. A failure goes to
                    // confirmError, which also tries to cancel the transaction.
                    TapTapPayment.confirmTransaction(
                        params.merchantId,
                        params.transactionId,
                        params.orderId
                    ).onSuccess {
                        // The deferred's first completion decides what confirmPaid returns; later
                        // complete calls return false and change nothing.
                        deferred.complete(Result.success(it))
                        CheckOutTechnologyTrack.ConfirmPayment.succeed()
                    }.onFailure {
                        confirmError(
                            params, deferred,
                            it.message ?: "confirm order failed, confirm error"
                        )
                    }
                }
            }, onCancel = {
                CheckOutBusinessTrack.StatusPage.clickConfirmDialogCancelButton(params.transactionId)
                CheckOutTechnologyTrack.ConfirmPayment.cancel()
                scope.launch {
                    // Both cancel outcomes fail the caller. A successful cancel reports
                    // PAYMENT_CANCEL, while a failed cancel reports PAYMENT_FAILED.
                    TapTapPayment.cancelTransaction(params.merchantId, params.transactionId, params.orderId)
                        .onFailure {
                            deferred.complete(
                                Result.failure(
                                    PaymentException(ErrorCode.PAYMENT_FAILED, "cancel order failed")
                                )
                            )
                        }.onSuccess {
                            deferred.complete(
                                Result.failure(
                                    PaymentException(ErrorCode.PAYMENT_CANCEL,"confirm order failed, user cancel")
                                )
                            )
                        }
                }
            }).show()
            CheckOutBusinessTrack.StatusPage.viewConfirmPaymentDialog(params.transactionId)
        }.onFailure {
            // If the dialog cannot be shown, the transaction is still cancelled through the same
            // error path used when confirmation fails.
            confirmError(
                params, deferred, "confirm order failed, dialog show error"
            )
        }
    }

    /**
     * Cancels the transaction and then fails the deferred, choosing the error code from whether
     * the cancel call failed.
     */
    private fun confirmError(
        params: Params,
        deferred: CompletableDeferred<Result<Boolean>>,
        errorMessage: String
    ) {
        scope.launch {
            // getOrThrow turns a failed Result into an exception, so runCatching sends it to
            // onFailure, together with anything the call throws itself.
            runCatching {
                // A failed cancel leads to PAYMENT_FAILED. If the transaction was cancelled,
                // PAYMENT_DOUBLE_CONFIRM_ERROR is reported.
                TapTapPayment.cancelTransaction(params.merchantId, params.transactionId, params.orderId).getOrThrow()
            }.onSuccess {
                CheckOutTechnologyTrack.ConfirmPayment.error(false, errorMessage, ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR.toString())
                deferred.complete(Result.failure(PaymentException(ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR,errorMessage)))
            }.onFailure {
                CheckOutTechnologyTrack.ConfirmPayment.error(false, errorMessage, ErrorCode.PAYMENT_FAILED.toString())
                deferred.complete(Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED,errorMessage)))
            }
        }
    }
}
