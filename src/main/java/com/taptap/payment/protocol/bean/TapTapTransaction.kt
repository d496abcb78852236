/*
 * Models a transaction as the server returns it: only the two ids are required, and status
 * defaults to UNKNOWN. TransactionState goes through its own serializer, which writes the code
 * string and reads unknown codes leniently. Parcelling reuses the JSON form, so the whole
 * transaction crosses as one string and TapJson rebuilds it.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class TapTapTransaction(
    val transactionId: String,
    val referenceOrderId: String,
    val businessType: PaymentBusinessType? = null,
    val method: PaymentMethodBean? = null,
    val price: TapTapPriceBean? = null,
    val description: String? = null,
    val extra: String? = null,
    val status: TransactionState = TransactionState.UNKNOWN,
) : Parcelable {

    /** Unknown codes from the server decode as UNKNOWN. */
    @Serializable(TransactionState.Serializer::class)
    enum class TransactionState(val code: String) {
        PROCESSING("PROCESSING"),
        SUCCESS("SUCCESS"),
        FAILED("FAILED"),
        CANCELED("CANCELED"),
        UNKNOWN("UNKNOWN");

        internal class Serializer : KSerializer<TransactionState> {
            /**
             * A string primitive descriptor makes the state appear in JSON as its bare code, such
             * as SUCCESS, rather than a structure.
             */
            override val descriptor = PrimitiveSerialDescriptor(TransactionState::class.qualifiedName ?: "", PrimitiveKind.STRING)

            override fun serialize(encoder: Encoder, value: TransactionState) = encoder.encodeString(value.code)

            override fun deserialize(decoder: Decoder): TransactionState {
                val code = decoder.decodeString()
                // Matching is exact, so success in lower case or REFUNDED decodes to UNKNOWN
                // instead of failing the whole transaction.
                return entries.find { it.code == code } ?: UNKNOWN
            }
        }
    }

    override fun describeContents(): Int = 0

    /** Written as its JSON form, which carries every field. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(TapJson.encodeToString(this))
    }

    companion object CREATOR : Parcelable.Creator<TapTapTransaction> {
        /**
         * The first !! throws when the parcel holds a null string, the second when TapJson returns
         * null for the text.
         */
        override fun createFromParcel(parcel: Parcel): TapTapTransaction =
            TapJson.decodeFromString<TapTapTransaction>(parcel.readString()!!)!!

        override fun newArray(size: Int): Array<TapTapTransaction?> = arrayOfNulls(size)
    }
}
