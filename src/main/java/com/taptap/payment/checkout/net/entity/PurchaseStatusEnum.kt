/*
 * States the pay view model reports to PaymentActivity. The later states carry the method so the
 * page can let that provider explain errors and confirm with the player.
 */
package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction

internal sealed class PurchaseStatusEnum {
    object Init : PurchaseStatusEnum()

    object PurchaseProcessing : PurchaseStatusEnum()

    /** The payment ended without the server's word that it was paid: the player is asked. */
    class PurchaseConfirming(val transaction: TapTapTransaction?, val method: PaymentMethodBean) : PurchaseStatusEnum()

    /**
     * Unlike Confirming, this state always carries a transaction, which the page hands back as the
     * success result.
     */
    class PurchaseSucceed(val transaction: TapTapTransaction, val method: PaymentMethodBean) : PurchaseStatusEnum()

    class PurchaseError(val error: Exception, val method: PaymentMethodBean?) : PurchaseStatusEnum()
}
