/*
 * Starts the payment core with the client id, then the checkout layer with its region.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.sdk.initializer.api.model.RegionType

/** The start the host calls once, before TapTapCheckOut or TapTapPayment is used. */
object TapCheckoutInitializer {
    fun init(context: Context, clientId: String, region: RegionType) {
        // The core goes first, since checkout requests go through PaymentNetProxy, which sends the
        // core's client id.
        TapPaymentCoreStarter.init(context, clientId)
        TapCheckoutStarter.init(context, clientId, region)
    }
}
