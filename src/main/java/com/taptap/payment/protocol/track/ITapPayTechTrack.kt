/*
 * Three setters for the duration track: browser open time, return time, and how the payment ended.
 */
package com.taptap.payment.protocol.track

/** The payment duration track, as provider activities see it. */
interface ITapPayTechTrack {
    fun setPaymentDurationOpenUrlTime()

    fun setPaymentDurationReturnUrlTime()

    fun setPaymentDurationEndType(endType: String, message: String)
}
