/*
 * Routes in-app payments to pluggable provider implementations and drives each payment through
 * server trade creation, provider processing and server confirmation. Providers are kept in a
 * registry keyed by provider name, and a method-to-provider map decides which one handles a
 * method; that map starts from built-in defaults, is replaced from a SharedPreferences cache in
 * init, and is refreshed from the server in the background. Both public pay entry points first
 * obtain a transaction from the server, either by querying or by creating one, then hand off to
 * the private pay, which confirms the result. Every outcome reaches the caller's listener through
 * callbacks launched on MainScope, and is also returned as a Result.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Being a Kotlin object, the provider registry, the method map and the stored context are
 * process-wide state shared by every caller.
 */
internal object PaymentManager {

    /**
     * Keyed by IPayment.provider; a later registration with the same provider name replaces the
     * earlier entry.
     */
    internal val paymentProviders = mutableMapOf<String, IPayment>()

    /**
     * Keys are lowercase method names, because every lookup lowercases the method first; values
     * name the provider and whether the method goes through the generic provider.
     */
    internal var methodToProviderMap: Map<String, PaymentConfigBean.ProviderInfo> = getDefaultMethodMap()

    const val TAG = "PaymentManager"

    /**
     * SharedPreferences key under which the server's method map is cached as JSON.
     */
    const val METHOD_TO_PROVIDER_KEY = "methodToProviderKey"

    /**
     * Grows by one entry per registerPayment call, so re-registering a provider adds a duplicate
     * name; fetchProviderParams removes them with distinct().
     */
    private val providerNameList = mutableListOf<String>()

    /**
     * Held weakly so the singleton does not keep a Context alive; it is empty until init, and
     * while empty fetchPaymentConfig skips writing the cache.
     */
    private var context = WeakReference<Context>(null)

    /**
     * Runs in declaration order after the properties above, so paymentProviders and
     * providerNameList already exist when registerPayment is called here.
     */
    init {
        // 通用支付始终可用
        registerPayment(GenericPayment())
    }

    /**
     * Must run before pay, since the fetch it starts needs the stored context to persist the map;
     * the cached map is read synchronously, while the server fetch finishes later on
     * Dispatchers.IO.
     */
    fun init(context: Context) {

        // 需要在初始化中尝试从缓存配置中读取

        val loader = ServiceManager.getServices(IPayment::class.java)
        // Adds every IPayment implementation that ServiceManager discovers, alongside the one
        // registered in the init block.
        loader.iterator().forEach {
            registerPayment(it)
        }

        // Stored before getPaymentConfig launches, so a successful fetch can write its map to
        // SharedPreferences.
        this.context = WeakReference(context)

        getPaymentConfig()

        val method =
            SharedPreferencesHelper.getString(context, METHOD_TO_PROVIDER_KEY, null)

        // A missing or empty cache entry keeps the built-in defaults, and a decode that yields
        // null also falls back to them.
        methodToProviderMap = if (method.isNullOrEmpty()) {
            getDefaultMethodMap()
        } else {
            TapJson.decodeFromString(method) ?: getDefaultMethodMap()
        }
    }

    /**
     * Starts two independent IO coroutines, so the method map and the provider params may be
     * updated in either order.
     */
    fun refreshConfig() {
        getPaymentConfig()
        getProviderParams()
    }

    private fun getPaymentConfig() {
        // Fire-and-forget on paymentScope; callers are not told when the map changes, and a
        // failure is only reported.
        paymentScope.launch(Dispatchers.IO) {
            fetchPaymentConfig()
        }
    }

    private fun getProviderParams() {
        paymentScope.launch(Dispatchers.IO) {
            fetchProviderParams()
        }
    }

    /** Uses the server's method map and caches it, so the next init starts from it. */
    private suspend fun fetchPaymentConfig() {
        PaymentNetProxy.fetchPaymentConfig().onSuccess { config ->
            methodToProviderMap = config.methodToProvider
            // Skips caching when the context is gone, but the in-memory map has already been
            // replaced by then.
            context.get()?.let {
                SharedPreferencesHelper.putString(it, METHOD_TO_PROVIDER_KEY, TapJson.encodeToString(config.methodToProvider))
            }
        }.onFailure { it.report() }
    }

    /**
     * Asks the server for parameters for each registered provider name and gives each provider its
     * own value; entries for names that are not in paymentProviders are ignored.
     */
    private suspend fun fetchProviderParams() {
        PaymentNetProxy.fetchProviderParams(providerNameList.distinct()).onSuccess { params ->
            params.forEach { (provider, value) -> paymentProviders[provider]?.setProviderParams(value) }
        }.onFailure { it.report() }
    }

    /**
     * Registration is keyed by payment.provider, so the method map must name the same string for
     * the provider to be found.
     */
    fun registerPayment(payment: IPayment) {
        paymentProviders[payment.provider] = payment
        providerNameList += payment.provider
    }

    /**
     * Unlike findProvider, this has no generic fallback and ignores isGeneric: an unknown method,
     * or a mapped provider that is not registered, is reported as UNSUPPORTED.
     */
    fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability {
        val info = methodToProviderMap[method.lowercase()] ?: return PaymentMethodAvailability.Unavailable(
            PaymentMethodAvailability.Reason.UNSUPPORTED
        )
        val paymentProvider = paymentProviders[info.provider] ?: return PaymentMethodAvailability.Unavailable(
            PaymentMethodAvailability.Reason.UNSUPPORTED
        )
        // The provider receives the method exactly as the caller passed it, not lowercased.
        return paymentProvider.checkPaymentMethodAvailability(method)
    }

    /**
     * Every registered provider gets the activity, not just the one that will handle the payment.
     */
    private fun registerActivity(activity: Activity) {
        paymentProviders.values.forEach { pay -> pay.register(activity) }
    }

    /**
     * 通过查询接口 pay
     * @param activity Activity
     * @param queryInfoRequestBean TapTapQueryInfoRequestBean
     * @param listener TapTapPaymentListener
     * @return Result<TapTapTransaction>
     */
    suspend fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // Resolves a provider only to obtain trade creation params for the query; the private pay
        // resolves it again from the server's method. A null method is looked up as an empty
        // string. findProvider has already notified the listener when it returns null.
        val paymentProvider = findProvider(queryInfoRequestBean.method ?: "", listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${queryInfoRequestBean.method}"
            )
        )
        // 核心不感知支付SDK的具体变量格式，由IPayment提供并托管
        val tradeCreationParams = paymentProvider.getTradeCreationParams()
        // The query request carries the provider-specific params, since the core does not know
        // their format.
        queryInfoRequestBean.tradePaymentParams = tradeCreationParams
        // The query result supplies both the transaction and the providerParams later passed to
        // processPayment.
        val transactionResult = PaymentNetProxy.queryPayInfo(queryInfoRequestBean)
        val transaction = transactionResult.getOrNull()?.transaction
        if (transaction == null) {
            val exception = PaymentException(
                ErrorCode.PAYMENT_FAILED,
                "Query Transaction Failed " + transactionResult.exceptionOrNull()
            )
            transactionFailed(
                listener,
                null,
                "Query Transaction Failed",
                exception
            )
            return Result.failure(exception)
        } else if (transaction.method == null || transaction.price == null) {
            val exception = PaymentException(
                ErrorCode.PAYMENT_FAILED,
                "Transaction method or price is null"
            )
            transactionFailed(
                listener,
                null,
                "Transaction method or price is null",
                exception
            )
            return Result.failure(exception)
        }
        // Method, method params and price come from the server's query result, while businessType
        // and methodType fall back to DEFAULT and CHECKOUT_PAYMENT when the server omits them.
        val payInfo = TapTapPayInfoBean(
            activity = activity,
            referenceOrderId = transaction.referenceOrderId,
            businessType = transaction.businessType ?: PaymentBusinessType.DEFAULT,
            method = transaction.method.method, // 通过查询接口复写
            methodType = transaction.method.type ?: PaymentMethodBean.Type.CHECKOUT_PAYMENT,
            methodParams = queryInfoRequestBean.methodParams, // 通过查询接口复写
            price = transaction.price, // 通过查询接口复写
            description = transaction.description,
            extra = transaction.extra,
        )
        // The transaction's status decides inside the private pay whether the provider is invoked
        // at all.
        return pay(
            transaction,
            transactionResult.getOrNull()?.providerParams,
            payInfo,
            listener
        )
    }

    /**
     * Pays with caller-supplied details: a trade is created on the server first, then processed
     * and confirmed by the private pay.
     */
    suspend fun pay(
        payInfo: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // Rejects a method with no registered provider before any tracking starts or any server
        // request is made.
        val paymentProvider = findProvider(payInfo.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${payInfo.method}"
            )
        )
        // 需要通过开发者传入的method提前特判是否接入过该SDK
        // 未接入直接失败
        TapPaymentTechnologyTrack.PaymentDuration.startWithPaymentMethod(payInfo.method.lowercase(), paymentProvider.provider, payInfo.referenceOrderId)
        try {
            // 服务端request，遇到错误则中断
            // 核心不感知支付SDK的具体变量格式，由IPayment提供并托管
            TapPaymentTechnologyTrack.PaymentDuration.createOrderStartTime()
            val tradeCreationParams = paymentProvider.getTradeCreationParams()
            // Trade creation sends the caller's pay info together with the provider-specific
            // params.
            val transactionResult = PaymentNetProxy.createTrade(CreateTradeRequestBean(payInfo, tradeCreationParams))
            val transaction = transactionResult.getOrNull()?.transaction
            if (transaction == null) {
                val exception = PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Create Transaction Failed " + transactionResult.exceptionOrNull()
                )
                transactionFailed(
                    listener,
                    null,
                    "Create Transaction Failed",
                    exception
                )
                return Result.failure(exception)
            }

            // onCreated is posted to the main thread and not awaited, so processing continues
            // while the listener runs.
            MainScope().launch {
                notifyTransactionCreated(listener, transaction)
            }

            TapPaymentTechnologyTrack.PaymentDuration.setTransactionId(transaction.transactionId)

            // The providerParams passed on come from the same createTrade response as the
            // transaction.
            return pay(
                transaction,
                transactionResult.getOrNull()?.providerParams,
                payInfo,
                listener
            )
        } catch (e: Throwable) {
            // Also covers exceptions thrown inside the private pay; the listener gets a wrapped
            // PaymentException while the Result carries the original throwable.
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Payment Failed $e"
                )
            )
            return Result.failure(e)
        }
    }

    /**
     * Shared tail of both entry points; it checks the SDK is initialized, lets the provider take
     * payment unless the trade is already SUCCESS, then asks the server to confirm and maps the
     * confirmed status to success or failure.
     */
    private suspend fun pay(
        transaction: TapTapTransaction,
        providerParams: JsonElement?,
        payInfo: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // 必须在启动器中初始化，才能进行支付
        if (!TapPaymentCoreStarter.hasInit()) {
            // This early return does not call transactionFailed, so the listener gets no onFailure
            // for this case; it only sees the returned Result.
            val exception = TapSdkNotInitializedException("TapPaymentCoreStarter not init")
            exception.report()
            TapLogger.loge(TAG, "TapPaymentCoreStarter not init", exception)
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "TapPaymentCoreStarter not init"))
        }
        // Done before resolving the provider so every provider is bound to the current activity.
        registerActivity(payInfo.activity)
        val paymentProvider = findProvider(payInfo.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${payInfo.method}"
            )
        )
        // Called on the chosen provider before processPayment, and also on the path that skips
        // processing for an already successful trade.
        paymentProvider.preparePayment()
        try {
            // 支付
            if (transaction.status != TapTapTransaction.TransactionState.SUCCESS) {
                MainScope().launch { notifyPaymentStarted(listener, transaction) }
                // Skipped when the transaction is already SUCCESS, for example when a query
                // returns a paid trade, so confirmation runs without charging again.
                val paymentResult = paymentProvider.processPayment(
                    transaction,
                    ProcessPaymentParamsBean(
                        paymentMethod = payInfo.method,
                        paymentMethodType = payInfo.methodType,
                        paymentMethodParams = payInfo.methodParams,
                        providerParams = providerParams
                    )
                )
                paymentResult.exceptionOrNull()?.let {
                    // A non-PaymentException failure is wrapped only for the listener; the
                    // returned Result keeps the provider's original exception.
                    val paymentException = (it as? PaymentException) ?: PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "Process Payment Failed $it"
                    )
                    transactionFailed(
                        listener,
                        transaction,
                        "Process Payment Failed",
                        paymentException
                    )
                    return Result.failure(it)
                }
            }
            // confirm、finish
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // Confirmation runs after every successful processPayment and for already-successful
            // trades; any failure here stops the flow before the status is checked.
            val confirmResult =
                PaymentNetProxy.confirmPaid(null, transactionId = transaction.transactionId, referenceOrderId = payInfo.referenceOrderId)
            confirmResult.exceptionOrNull()?.let {
                transactionFailed(
                    listener,
                    transaction,
                    "Confirm Transaction Failed",
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "Confirm Transaction Failed $it"
                    )
                )
                return Result.failure(it)
            }
            val confirmedTransaction = confirmResult.getOrNull()
            // A null confirmation result is treated as UNKNOWN and so falls into the error branch.
            when (confirmedTransaction?.status ?: TapTapTransaction.TransactionState.UNKNOWN) {
                TapTapTransaction.TransactionState.SUCCESS -> {
                    TapPaymentTechnologyTrack.PaymentDuration.succeed()
                    MainScope().launch { notifyConfirmed(listener, confirmedTransaction) }
                    // The non-null assertion holds because a null confirmedTransaction maps to
                    // UNKNOWN and cannot reach this branch.
                    return Result.success(confirmedTransaction!!)
                }
                // A trade still PROCESSING after confirmation is reported as not paid and is not
                // waited for.
                TapTapTransaction.TransactionState.PROCESSING -> {
                    transactionFailed(
                        listener,
                        confirmedTransaction,
                        "Trade is not paid",
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Trade is not paid"
                        )
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Trade is not paid"
                        )
                    )
                }
                else -> {
                    // Any other status, including UNKNOWN from a null result, fails with the
                    // status code in the message.
                    transactionFailed(
                        listener,
                        confirmedTransaction,
                        "Confirm Transaction status error",
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Confirm Transaction status error, status:${confirmedTransaction?.status?.code}"
                        )
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Confirm Transaction status error, status:${confirmedTransaction?.status?.code}"
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            // The listener receives null instead of the transaction here, even when the
            // transaction is known.
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Payment Failed $e"
                )
            )
            return Result.failure(e)
        }
    }

    /**
     * Example: "PayPal" becomes "paypal" and maps to "braintree"; "upi" is marked generic, so it
     * becomes "generic"; a method missing from the map also becomes "generic". On a miss it
     * notifies the listener itself, so callers just return a failure.
     */
    private fun findProvider(method: String, listener: TapTapPaymentListener): IPayment? {
        // The method is lowercased to match the map's lowercase keys.
        val provider = methodToProviderMap[method.lowercase()]?.run {
            if (this.isGeneric) "generic" else this.provider
        } ?: "generic"
        val paymentProvider = paymentProviders[provider]
        // Reached when the resolved provider name was never registered, such as a server map
        // naming a provider whose module is absent.
        if (paymentProvider == null) {
            val exception = PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: $method"
            )
            transactionFailed(
                listener,
                null,
                "Unsupported method: $method",
                exception
            )
            return null
        }
        return paymentProvider
    }

    /**
     * Central failure path: it logs, records the error with the duration tracker, and posts
     * onFailure to the main thread without waiting for it.
     */
    private fun transactionFailed(
        listener: TapTapPaymentListener,
        transaction: TapTapTransaction?,
        errorMsg: String,
        e: PaymentException
    ) {
        TapLogger.loge(
            TAG,
            "${errorMsg}transaction = ${transaction?.transactionId}",
            e
        )
        TapPaymentTechnologyTrack.PaymentDuration.error("$errorMsg transactionId ${transaction?.transactionId}", e)
        MainScope().launch { notifyTransactionFailed(listener, transaction, e) }
    }

    private fun notifyTransactionCreated(listener: TapTapPaymentListener, transaction: TapTapTransaction) {
        listener.onCreated(transaction)
    }

    private fun notifyPaymentStarted(listener: TapTapPaymentListener, transaction: TapTapTransaction) {
        listener.onProcess(transaction)
    }

    /**
     * onSuccess is only sent for a non-null transaction; the SUCCESS branch already guarantees
     * one.
     */
    private fun notifyConfirmed(listener: TapTapPaymentListener, transaction: TapTapTransaction?) {
        transaction?.let { listener.onSuccess(it) }
    }

    private fun notifyTransactionFailed(listener: TapTapPaymentListener, transaction: TapTapTransaction?, e: PaymentException) {
        listener.onFailure(transaction, e)
    }

    /**
     * Fallback used until a cached or fetched map replaces it; the keys are lowercase to match the
     * lookups, and only the two entries marked true route through the generic provider.
     */
    private fun getDefaultMethodMap(): Map<String, PaymentConfigBean.ProviderInfo> {
        return hashMapOf<String, PaymentConfigBean.ProviderInfo>().apply {
            put("alipay_cn", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("boost", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("dana", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("gcash", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("grabpay_my", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("grabpay_ph", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("grabpay_sg", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("maya", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("ovo", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("paynow", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("qris", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("tng", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("rabbit_line_pay", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("truemoney", PaymentConfigBean.ProviderInfo("alipay_plus", false))
            put("stripe", PaymentConfigBean.ProviderInfo("stripe", false))
            put("stripe_card", PaymentConfigBean.ProviderInfo("stripe", false))
            put("paypal", PaymentConfigBean.ProviderInfo("braintree", false))
            put("wechat_pay_app", PaymentConfigBean.ProviderInfo("wechat_pay", false))
            put("alipay_cn_app", PaymentConfigBean.ProviderInfo("alipay_cn", false))
            put("alipay_cn_wap", PaymentConfigBean.ProviderInfo("alipay_cn", false))
            put("upi", PaymentConfigBean.ProviderInfo("razer_gold", true))
            put("netbanking", PaymentConfigBean.ProviderInfo("razer_gold", true))
        }
    }
}
