/*
 * Drives the checkout screen from two view models. CheckOutPageViewModel fetches the methods into
 * pageState. PayPageViewModel pays with the selected method and emits purchase states plus a
 * finish flag. The activity collects all three flows on its own MainScope, which onDestroy cancels
 * together with the view model store it owns. Every exit (close button, back or the finish flag)
 * goes through finishWithResult, which maps the last saved purchase status to a CheckoutResult,
 * passes it to notifyCheckoutResult and finishes.
 */
package com.taptap.payment.checkout.page

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.notifyCheckoutResult
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.page.checkout.CheckOutPageViewModel
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.payment.checkout.page.pay.PayPageViewModel
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.protocol.error.OtherException
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The checkout screen: lists the methods the server offers for the params in "checkout_params",
 * pays with the chosen one and hands the result back through notifyCheckoutResult.
 */
class PaymentActivity : Activity(), ViewModelStoreOwner {
    /**
     * A store owned by this activity instance, so the view models do not outlive it; onDestroy
     * clears it.
     */
    override val viewModelStore = ViewModelStore()

    /**
     * Collectors run on the main thread and stop when onDestroy cancels this scope.
     */
    private val uiScope = MainScope()
    private lateinit var checkOutViewModel: CheckOutPageViewModel
    private lateinit var payViewModel: PayPageViewModel
    /**
     * Set only by a row's click listener, which also enables the pay button.
     */
    private var selectedMethod: PaymentMethodBean? = null

    /**
     * Lazy, so the lookups happen after setContentView in onCreate.
     */
    private val statusView by lazy { findViewById<TextView>(R.id.status) }
    private val retryView by lazy { findViewById<Button>(R.id.retry) }
    private val methodsView by lazy { findViewById<RadioGroup>(R.id.methods) }
    private val payView by lazy { findViewById<Button>(R.id.pay) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tc_activity_payment)
        // Throws if the intent lacks the params, so the page only works when started with them.
        val params = intent.getParcelableExtra<TapTapCheckOutParams>("checkout_params")!!
        findViewById<TextView>(R.id.title).text =
            getString(R.string.tc_checkout_title, params.description, params.totalPrice.amount.toPlainString(), params.totalPrice.currency)
        findViewById<View>(R.id.close).setOnClickListener { finishWithResult() }
        // Retry fetches the methods again; showPage makes it visible only in the Failed state.
        retryView.setOnClickListener { checkOutViewModel.checkOut() }
        payView.setOnClickListener { payViewModel.pay(this, selectedMethod) }
        findViewById<View>(R.id.link).setOnClickListener {
            startActivity(
                Intent(this, PaymentWebViewActivity::class.java)
                    .putExtra(PaymentWebViewActivity.INTENT_PARAMS_URL, TapPaymentConfig.webUrl)
                    .putExtra(PaymentWebViewActivity.INTENT_PARAMS_TITLE, getString(R.string.tc_checkout_help))
            )
        }

        // Both factories get the same params, so both view models work on one checkout.
        checkOutViewModel = ViewModelProvider(this, CheckOutPageViewModel.Factory(params))[CheckOutPageViewModel::class.java]
        payViewModel = ViewModelProvider(this, PayPageViewModel.Factory(params))[PayPageViewModel::class.java]
        uiScope.launch { checkOutViewModel.pageState.collect { showPage(it) } }
        uiScope.launch { payViewModel.purchaseStateChangeEvent.collect { showPurchase(it) } }
        // Any true value closes the page through the same path as close and back.
        uiScope.launch { payViewModel.delayFinish.collect { if (it) finishWithResult() } }
        checkOutViewModel.checkOut()
    }

    private fun showPage(state: CheckOutPageViewModel.UIState) {
        // Retry is visible only while the fetch has failed.
        retryView.visibility = if (state is CheckOutPageViewModel.UIState.Failed) View.VISIBLE else View.GONE
        when (state) {
            is CheckOutPageViewModel.UIState.Loading -> statusView.setText(R.string.tc_checkout_loading)
            is CheckOutPageViewModel.UIState.Failed -> statusView.text = errorText(state.error, null)
            is CheckOutPageViewModel.UIState.Success -> {
                statusView.setText(R.string.tc_checkout_choose)
                // Cleared first so a retry or a repeated Success does not stack duplicate rows.
                methodsView.removeAllViews()
                state.data.forEach { item ->
                    methodsView.addView(RadioButton(this).apply {
                        // Each row needs its own id so the RadioGroup keeps only one checked.
                        id = View.generateViewId()
                        text = item.name
                        setOnClickListener {
                            // The choice is kept in selectedMethod rather than read back from the
                            // group.
                            selectedMethod = item.paymentMethod
                            payView.isEnabled = true
                        }
                    })
                }
            }
        }
    }

    private fun showPurchase(status: PurchaseStatusEnum) {
        when (status) {
            is PurchaseStatusEnum.Init -> Unit
            is PurchaseStatusEnum.PurchaseProcessing -> {
                // Disabled so a second tap cannot start another payment while this one runs.
                payView.isEnabled = false
                statusView.setText(R.string.tc_checkout_processing)
            }
            is PurchaseStatusEnum.PurchaseConfirming -> payViewModel.confirm(this, status.transaction, status.method)
            is PurchaseStatusEnum.PurchaseSucceed -> {
                statusView.setText(R.string.tc_checkout_succeed)
                // Starts the pay model's countdown of COUNT_DOWN_MILLIS, the same as after an
                // error.
                payViewModel.startCountDown(COUNT_DOWN_MILLIS)
            }
            is PurchaseStatusEnum.PurchaseError -> {
                statusView.text = errorText(status.error, status.method)
                payViewModel.startCountDown(COUNT_DOWN_MILLIS)
            }
        }
    }

    /** The chosen method's provider explains its own errors; the player's cancel and other errors get the error code's text. */
    private fun errorText(error: Throwable, method: PaymentMethodBean?): String {
        // The provider's converter is looked up by name, for example "alipay_cn". A cancel, a null
        // method, no matching service or a null explanation all fall back to the error code's
        // text.
        val convert = method?.takeIf { errorCode(error) != ErrorCode.PAYMENT_CANCEL }?.let { chosen ->
            ServiceManager.getServices(IPaymentErrorConvert::class.java).firstOrNull { it.name() == chosen.provider }
        }
        return convert?.explain(this, error.message.orEmpty()) ?: errorCode(error).toErrorText(error.message, this)
    }

    /**
     * PaymentException and OtherException carry a code; any other throwable counts as UNKNOWN.
     */
    private fun errorCode(error: Throwable): ErrorCode =
        (error as? PaymentException)?.code ?: (error as? OtherException)?.code ?: ErrorCode.UNKNOWN

    /** Hands back what the payment came to (nothing paid: Cancel) and closes the page, once. */
    private fun finishWithResult() {
        // Prevents a second result and a second finish, for example when back is pressed while a
        // closing countdown is running.
        if (isFinishing) return
        val result = when (val status = payViewModel.savePurchaseStatus) {
            is PurchaseStatusEnum.PurchaseSucceed -> CheckoutResult.Succeed(status.transaction)
            is PurchaseStatusEnum.PurchaseError -> {
                val code = errorCode(status.error)
                // A cancel code reports Cancel rather than Failed; other codes are converted with
                // to() and keep the error's message.
                if (code == ErrorCode.PAYMENT_CANCEL) CheckoutResult.Cancel() else CheckoutResult.Failed(code.to(), status.error.message)
            }
            else -> CheckoutResult.Cancel()
        }
        // The result goes out before finish, from the same call.
        notifyCheckoutResult(result)
        finish()
    }

    @Deprecated("Back still reaches it while the page targets SDK 34")
    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the collectors; clearing the store calls each view model's onCleared.
        uiScope.cancel()
        viewModelStore.clear()
    }

    private companion object {
        /**
         * The countdown, in milliseconds (three seconds), given to the pay model after a success
         * or an error.
         */
        const val COUNT_DOWN_MILLIS = 3000L
    }
}
