/*
 * Sends player-action events as flat string maps through PaymentTrackManager.traceTechnology, each
 * under an "action" key. StatusPage groups the confirm-dialog events, which carry the transaction
 * id.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager

/** What the player does on the checkout, sent as it happens. */
internal object CheckOutBusinessTrack {

    fun paymentStart(orderId: String, businessType: PaymentBusinessType) {
        send("paymentStart", "reference_order_id" to orderId, "business_type" to businessType.code)
    }

    object StatusPage {
        fun viewConfirmPaymentDialog(transactionId: String?) {
            // A null transaction id is sent as an empty string.
            send("viewConfirmPaymentDialog", "transaction_id" to transactionId.orEmpty())
        }

        fun clickConfirmDialogSureButton(transactionId: String?) {
            send("clickConfirmDialogSureButton", "transaction_id" to transactionId.orEmpty())
        }

        fun clickConfirmDialogCancelButton(transactionId: String?) {
            send("clickConfirmDialogCancelButton", "transaction_id" to transactionId.orEmpty())
        }
    }

    private fun send(action: String, vararg params: Pair<String, String>) {
        // "action" is put first; since later entries in mapOf win, a param with the same key would
        // replace it.
        PaymentTrackManager.traceTechnology(mapOf("action" to action, *params))
    }
}
