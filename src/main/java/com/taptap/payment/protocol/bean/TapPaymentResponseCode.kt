/*
 * Lists the outcomes a checkout can report, each parcelled as its constant name and read back by
 * name.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable

enum class TapPaymentResponseCode : Parcelable {
    OK,
    USER_CANCELED,
    NETWORK_ERROR,
    NOT_LOGIN,
    ITEM_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    FEATURE_NOT_SUPPORTED,
    SERVICE_UNAVAILABLE,
    ERROR,
    RATE_LIMIT_EXCEEDED,
    ITEM_ALREADY_OWNED,
    PAYMENT_ALREADY_PAID;

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<TapPaymentResponseCode> {
        /**
         * valueOf throws IllegalArgumentException for a name outside this enum, and the !! throws
         * when the parcel holds a null string.
         */
        override fun createFromParcel(parcel: Parcel): TapPaymentResponseCode = valueOf(parcel.readString()!!)

        override fun newArray(size: Int): Array<TapPaymentResponseCode?> = arrayOfNulls(size)
    }
}
