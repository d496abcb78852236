/*
 * Sets the contract each provider meets: a name to route by, an availability answer per method,
 * and hooks that default to doing nothing. register must precede processPayment, since a payment
 * starts from the registered activity.
 */
package com.taptap.payment.protocol

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.json.JsonElement

/**
 * A payment provider. PaymentManager routes each payment method to the provider whose name the
 * method maps to.
 */
interface IPayment {
    val provider: String

    fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability

    /** The activity the next payment starts from. */
    fun register(activity: Activity)

    /** Provider-specific parameters sent to the server with a trade; none by default. */
    fun getTradeCreationParams(): JsonElement? = null

    /**
     * The params the server keeps for this provider, fetched by PaymentManager.fetchProviderParams.
     * A provider that needs none ignores them.
     */
    fun setProviderParams(params: JsonElement) {}

    /** Called before each payment; nothing to do by default. */
    fun preparePayment() {}

    /**
     * Reports failure through the Result rather than by throwing; success need not mean the trade
     * was paid.
     */
    suspend fun processPayment(transaction: TapTapTransaction, params: ProcessPaymentParamsBean): Result<Unit>
}
