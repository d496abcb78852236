/*
 * Provides KSerializer implementations that carry a BigDecimal as a single primitive of one chosen
 * kind, one nested object per kind. Base supplies a primitive descriptor named from the kind,
 * which SHORT and INT override with a plugin-generated descriptor named after BigDecimal's class.
 * The file-level opt-in and suppressions let that internal-package descriptor be built here.
 * Integer kinds narrow on encode, floating kinds go through text on decode, and STRING keeps the
 * full decimal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package com.taptap.payment.protocol.serialization

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializers for BigDecimal, each encoding the value as one primitive kind.
 */
@Suppress("unused")
class BigNumberSerializer {
    object BYTE : Base {
        override val kind: PrimitiveKind.BYTE = PrimitiveKind.BYTE
        override fun deserialize(decoder: Decoder): BigDecimal {
            return BigDecimal.valueOf(decoder.decodeByte().toLong())
        }

        /**
         * Encoding narrows like a Java byte cast, so 12.7 becomes 12 and 300 becomes 44, because
         * the integer part wraps modulo 256.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) {
            encoder.encodeByte(value.toByte())
        }
    }

    object SHORT: Base {
        override val kind: PrimitiveKind.SHORT = PrimitiveKind.SHORT
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            serialName = BigDecimal::class.java.name,
            elementsCount = 0
        )

        override fun deserialize(decoder: Decoder): BigDecimal {
            return BigDecimal.valueOf(decoder.decodeShort().toLong())
        }

        override fun serialize(encoder: Encoder, value: BigDecimal) {
            encoder.encodeShort(value.toShort())
        }
    }

    object INT: Base {
        override val kind: PrimitiveKind.INT = PrimitiveKind.INT
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            serialName = BigDecimal::class.java.name,
            elementsCount = 0
        )

        override fun deserialize(decoder: Decoder): BigDecimal {
            return BigDecimal.valueOf(decoder.decodeInt().toLong())
        }

        override fun serialize(encoder: Encoder, value: BigDecimal) {
            encoder.encodeInt(value.toInt())
        }
    }

    object LONG: Base {
        override val kind: PrimitiveKind.LONG = PrimitiveKind.LONG
        override fun deserialize(decoder: Decoder): BigDecimal {
            return BigDecimal.valueOf(decoder.decodeLong())
        }

        /**
         * toLong drops the fraction and, beyond the long range, keeps only the low 64 bits.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) {
            encoder.encodeLong(value.toLong())
        }
    }

    object FLOAT : Base {
        override val kind: PrimitiveKind.FLOAT = PrimitiveKind.FLOAT
        override fun deserialize(decoder: Decoder): BigDecimal {
            // Going through toString keeps the short decimal form, so a decoded 0.1f becomes 0.1
            // instead of the long binary expansion that BigDecimal(Double) of the widened value
            // would give.
            return BigDecimal(decoder.decodeFloat().toString())
        }

        override fun serialize(encoder: Encoder, value: BigDecimal) {
            encoder.encodeFloat(value.toFloat())
        }
    }

    object DOUBLE : Base {
        override val kind: PrimitiveKind.DOUBLE = PrimitiveKind.DOUBLE
        override fun deserialize(decoder: Decoder): BigDecimal {
            return BigDecimal(decoder.decodeDouble().toString())
        }

        override fun serialize(encoder: Encoder, value: BigDecimal) {
            encoder.encodeDouble(value.toDouble())
        }
    }

    object STRING : Base {
        override val kind: PrimitiveKind.STRING = PrimitiveKind.STRING
        override fun deserialize(decoder: Decoder): BigDecimal {
            return BigDecimal(decoder.decodeString())
        }

        override fun serialize(encoder: Encoder, value: BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000. Decoding text
            // that is not a number makes BigDecimal throw NumberFormatException.
            encoder.encodeString(value.toPlainString())
        }
    }

    interface Base: KSerializer<BigDecimal> {
        val kind: PrimitiveKind

        /**
         * Built anew on each access. The name embeds the kind, so objects using this default
         * report distinct serial names.
         */
        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("BigNumber$kind", kind)
    }
}
