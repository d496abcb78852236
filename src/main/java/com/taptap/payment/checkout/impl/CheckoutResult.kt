/*
 * Represents a checkout outcome as one of three Parcelable results, so it can be passed between
 * Android components. Failed carries a response code and an optional debug message, Cancel carries
 * no data, and Succeed carries a transaction. Each subclass writes its fields in writeToParcel,
 * and its CREATOR reads them back in the same order. No subclass writes the inherited extra, so a
 * recreated result holds the default empty string.
 */
package com.taptap.payment.checkout.impl

import android.os.Parcel
import android.os.Parcelable
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction

sealed class CheckoutResult(open var extra: String = "") : Parcelable {


    class Failed(val tapPaymentResponseCode: TapPaymentResponseCode, val debugMessage: String?) :
        CheckoutResult(), Parcelable {


        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // createFromParcel reads these in the same order, code first and then message, so
            // changing only one side would misread the parcel.
            parcel.writeParcelable(tapPaymentResponseCode, flags)
            parcel.writeString(debugMessage)
        }

        companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(parcel: Parcel): Failed {
                // The !! throws if the response code reads back as null, while debugMessage may
                // come back null.
                return Failed(
                    parcel.readParcelable(
                        Failed::class.java.classLoader
                    )!!, parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }


    class Cancel() : CheckoutResult(), Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Marker value; Cancel carries no data
            parcel.writeInt(1)
        }


        companion object CREATOR: Parcelable.Creator<Cancel> {
            override fun createFromParcel(parcel: Parcel): Cancel {
                // Reading the marker keeps the reads aligned with writeInt in writeToParcel.
                parcel.readInt()
                return Cancel()
            }

            override fun newArray(size: Int): Array<Cancel?> {
                return arrayOfNulls(size)
            }
        }

    }


    class Succeed(val tapTapTransaction: TapTapTransaction) : CheckoutResult(), Parcelable {


        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(tapTapTransaction,flags)
        }


        companion object CREATOR : Parcelable.Creator<Succeed> {
            override fun createFromParcel(parcel: Parcel): Succeed {
                // Succeed's class loader is used to find the transaction class, and !! matches the
                // non-null constructor parameter.
                return Succeed(parcel.readParcelable(Succeed::class.java.classLoader)!!)
            }

            override fun newArray(size: Int): Array<Succeed?> {
                return arrayOfNulls(size)
            }
        }
    }

}
