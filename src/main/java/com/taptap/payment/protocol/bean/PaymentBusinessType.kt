/*
 * Serializes the business type as its plain string code; decoding reads a string and resolves it
 * through fromCode, so unknown input never throws.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(PaymentBusinessType.Serializer::class)
enum class PaymentBusinessType(val code: String) {
    DEFAULT("DEFAULT"),
    IAP("IAP"),
    GAME("GAME");
    companion object {

        fun fromCode(code: String): PaymentBusinessType {
            // Matching is exact: "GAME" yields GAME, while "game" or any unknown code falls back
            // to DEFAULT.
            return entries.find { it.code == code }
                ?: DEFAULT
        }
    }
    internal class Serializer : KSerializer<PaymentBusinessType> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(PaymentBusinessType::class.qualifiedName ?: "", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: PaymentBusinessType) {
            encoder.encodeString(value.code)
        }

        /**
         * An unknown value such as "XYZ" decodes to DEFAULT, so re-encoding writes "DEFAULT"
         * rather than the original string.
         */
        override fun deserialize(decoder: Decoder): PaymentBusinessType {
            return fromCode(decoder.decodeString())
        }
    }
}
