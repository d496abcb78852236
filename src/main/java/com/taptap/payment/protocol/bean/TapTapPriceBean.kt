/*
 * Holds a price as an exact BigDecimal amount with its currency code; in JSON the amount travels
 * as a string through BigNumberSerializer.STRING.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.payment.protocol.serialization.BigNumberSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class TapTapPriceBean(
    @Serializable(BigNumberSerializer.STRING::class)
    val amount: BigDecimal,
    val currency: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // toPlainString never uses exponent form, so 6.00 travels as the text 6.00 and BigDecimal
        // parses it back with its scale of 2.
        parcel.writeString(amount.toPlainString())
        parcel.writeString(currency)
    }

    companion object CREATOR : Parcelable.Creator<TapTapPriceBean> {
        override fun createFromParcel(parcel: Parcel) = TapTapPriceBean(BigDecimal(parcel.readString()!!), parcel.readString()!!)

        override fun newArray(size: Int): Array<TapTapPriceBean?> = arrayOfNulls(size)
    }
}
