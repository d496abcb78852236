/*
 * Records the client id and starts PaymentManager with the application context; initialized turns
 * true only after both.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.payments.PaymentManager

object TapPaymentCoreStarter {
    /**
     * Volatile, so a check from another thread sees the flag once init has finished.
     */
    @Volatile
    internal var initialized = false

    /** Sent with every request to the payment server. */
    internal var clientId: String = ""

    fun init(context: Context, clientId: String) {
        this.clientId = clientId
        PaymentManager.init(context.applicationContext)
        initialized = true
    }

    fun hasInit(): Boolean = initialized
}
