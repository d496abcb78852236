/*
 * Drives a checkout payment screen through a purchase state held in savePurchaseStatus, which
 * starts at Init. pay checks the chosen method, moves to PurchaseProcessing and hands the request
 * to TapTapPayment.pay, whose listener moves the state to succeeded, error or confirming. For the
 * confirming case, confirm asks ConfirmPaymentManager to verify the transaction with the server
 * and maps the answer to succeeded or error. Every change of state is stored first and then
 * emitted on purchaseStateChangeEvent for the screen to collect. Separately, startCountDown flips
 * delayFinish once a delay has passed.
 */
package com.taptap.payment.checkout.page.pay

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.OtherException
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow

internal class PayPageViewModel(private val checkOutParams: TapTapCheckOutParams?) : ViewModel() {
  /**
   * Passes the checkout params into the constructor; the unchecked cast returns a PayPageViewModel
   * whatever modelClass is asked for.
   */
  class Factory(private val checkOutParams: TapTapCheckOutParams?) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return PayPageViewModel(checkOutParams) as T
    }
  }

  /**
   * Read by the Init guard in pay and written by every handler before it emits, so collectors and
   * later calls see the same state.
   */
  var savePurchaseStatus: PurchaseStatusEnum = PurchaseStatusEnum.Init
  private val confirmPaymentManager = ConfirmPaymentManager()
  /**
   * Stays false until the delay given to startCountDown has elapsed.
   */
  var delayFinish = MutableStateFlow(false)
  /**
   * With one slot and DROP_OLDEST, tryEmit never fails or suspends; a slow collector may miss an
   * intermediate state but receives the newest one.
   */
  var purchaseStateChangeEvent = MutableSharedFlow<PurchaseStatusEnum>(
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  fun pay(activity: Activity, paymentMethod: PaymentMethodBean?) {
    // Ignores any call once a purchase has left Init, so a repeated tap cannot start a second
    // payment.
    if (savePurchaseStatus !is PurchaseStatusEnum.Init) {
      return
    }
    // A null method, or one with an empty name, fails at once without launching anything or
    // calling the payment SDK.
    if (paymentMethod == null || TextUtils.isEmpty(paymentMethod.method)) {
      savePurchaseStatus =
        PurchaseStatusEnum.PurchaseError(
          PaymentException(
            ErrorCode.PAYMENT_FAILED,
            "Payment method is empty",
          ),
          paymentMethod,
        )
      purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
      return
    } else {
      // Started at once on the main thread, so the status is PurchaseProcessing before a second
      // tap reaches the Init guard above.
      viewModelScope.launch(Dispatchers.Main.immediate) {
        // Records method and provider for session tracking before the state changes.
        CheckOutTechnologyTrack.SessionDuration.setMethod(paymentMethod.method)
        CheckOutTechnologyTrack.SessionDuration.setProvider(paymentMethod.provider)
        savePurchaseStatus = PurchaseStatusEnum.PurchaseProcessing
        purchaseStateChangeEvent.tryEmit(PurchaseStatusEnum.PurchaseProcessing)
        val listener = object : TapTapPaymentListener {
          override fun onCreated(transaction: TapTapTransaction) {
            TapLogger.logd("PayPageViewModel", "onCreated: $transaction")
          }

          override fun onProcess(transaction: TapTapTransaction) {
            TapLogger.logd("PayPageViewModel", "onProcess: $transaction")
          }

          override fun onSuccess(transaction: TapTapTransaction) {
            handleSucceedStatus(transaction, paymentMethod)
          }

          override fun onFailure(
            transaction: TapTapTransaction?,
            e: PaymentException,
          ) {
            // Anything other than a user cancel still needs a server-side confirmation
            savePurchaseStatus =
              if (e.code == ErrorCode.PAYMENT_CANCEL) {
                PurchaseStatusEnum.PurchaseError(e, paymentMethod)
              } else {
                PurchaseStatusEnum.PurchaseConfirming(transaction, paymentMethod)
              }
            purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
          }
        }
        // Null checkout params do not stop the request; the id simply falls back to an empty
        // string.
        val transactionId = checkOutParams?.transactionId ?: ""
        TapTapPayment.pay(
          activity,
          TapTapQueryInfoRequestBean(
            transactionId,
            paymentMethod.method,
            paymentMethod.type,
            paymentMethod.methodHash,
            paymentMethod.stripeNewCardParams,
          ),
          listener,
        )
      }
    }
  }

  fun confirm(
    context: Context,
    transaction: TapTapTransaction?,
    paymentMethod: PaymentMethodBean,
  ) {
    // onFailure may hand over a null transaction in PurchaseConfirming; that case ends here as an
    // error, without a server call.
    if (transaction == null) {
      handleFailedStatus(
        PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction is empty"),
        paymentMethod,
      )
      return
    }
    viewModelScope.launch {
      confirmPaymentManager
        .confirmPaid(
          context,
          ConfirmPaymentManager.Params(
            transaction.referenceOrderId,
            paymentMethod,
            transaction.transactionId,
            checkOutParams?.merchantId,
          ),
        ).let {
          // Failures from the confirm call are mapped through handleFailedStatus; a successful
          // call is split further by its Boolean, with false treated as a failed payment.
          it.exceptionOrNull()?.let { throwable ->
            handleFailedStatus(throwable, paymentMethod)
          }
          it.onSuccess { value ->
            if (value) {
              handleSucceedStatus(transaction, paymentMethod)
            } else {
              handleFailedStatus(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Confirm payment failed"),
                paymentMethod,
              )
            }
          }
        }
    }
  }

  /**
   * Shared by the SDK's onSuccess in pay and a positive server confirmation in confirm.
   */
  private fun handleSucceedStatus(
    tapTapTransaction: TapTapTransaction,
    paymentMethod: PaymentMethodBean,
  ) {
    savePurchaseStatus = PurchaseStatusEnum.PurchaseSucceed(tapTapTransaction, paymentMethod)
    purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
  }

  fun startCountDown(count: Long) {
    // delay takes milliseconds, so startCountDown(3000) sets delayFinish about three seconds
    // later; writing the StateFlow value from IO needs no switch back to Main.
    viewModelScope.launch(Dispatchers.IO) {
      delay(count)
      delayFinish.value = true
    }
  }

  /**
   * Keeps a PaymentException as it is and wraps any other error, so an IOException("timeout")
   * becomes OtherException(NETWORK_ERROR, "timeout"), and a null message becomes an empty one.
   */
  private fun handleFailedStatus(error: Throwable, paymentMethod: PaymentMethodBean?) {
    savePurchaseStatus =
      PurchaseStatusEnum.PurchaseError(
        if (error is PaymentException) {
          error
        } else {
          OtherException(ErrorCode.NETWORK_ERROR, error.message ?: "")
        },
        paymentMethod,
      )
    purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
  }
}
