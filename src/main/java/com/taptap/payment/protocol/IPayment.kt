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

    /** Provider-specific parameters sent to the server with a trade. */
    fun getTradeCreationParams(): JsonElement?

    /** The params the server keeps for this provider, fetched by PaymentManager.fetchProviderParams. */
    fun setProviderParams(params: JsonElement)

    fun preparePayment()

    suspend fun processPayment(transaction: TapTapTransaction, params: ProcessPaymentParamsBean): Result<Unit>
}
