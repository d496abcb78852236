/*
 * Holds one goods line, id, name and quantity, both as JSON and as a Parcelable.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class TapTapGoodsDetail(
    val id: String,
    val name: String,
    val quantity: Int,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(quantity)
    }

    companion object CREATOR : Parcelable.Creator<TapTapGoodsDetail> {
        /**
         * Reads in the order writeToParcel writes, id, name, quantity; the two must change
         * together, and a null string fails the !!.
         */
        override fun createFromParcel(parcel: Parcel) = TapTapGoodsDetail(parcel.readString()!!, parcel.readString()!!, parcel.readInt())

        override fun newArray(size: Int): Array<TapTapGoodsDetail?> = arrayOfNulls(size)
    }
}
