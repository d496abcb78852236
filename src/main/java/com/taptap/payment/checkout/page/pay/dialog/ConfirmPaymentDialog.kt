/*
 * A dialog without a title, with a sure and a cancel button; each button dismisses the dialog and
 * then runs its lambda.
 */
package com.taptap.payment.checkout.page.pay.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import com.taptap.payment.checkout.R

/** Asks the player whether the payment was completed; only its two buttons close it. */
internal class ConfirmPaymentDialog(
    context: Context,
    private val onSure: () -> Unit,
    private val onCancel: () -> Unit,
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tc_dialog_confirm_payment)
        // Back and outside taps cannot dismiss it, so the dialog ends only through one of its
        // buttons.
        setCancelable(false)
        findViewById<Button>(R.id.sure).setOnClickListener {
            dismiss()
            onSure()
        }
        findViewById<Button>(R.id.cancel).setOnClickListener {
            dismiss()
            onCancel()
        }
    }
}
