/*
 * Matches a provider through name() and turns its error strings into player text, or null.
 */
package com.taptap.payment.protocol.error

import android.content.Context

/** Turns a provider's error code into text for the player. */
interface IPaymentErrorConvert {
    /** The provider whose errors this explains. */
    fun name(): String

    fun explain(context: Context?, error: String): String?
}
