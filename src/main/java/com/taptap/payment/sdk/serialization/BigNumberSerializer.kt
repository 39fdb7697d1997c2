/*
 * Converts BigDecimal values to and from one primitive in the serialized form, with a singleton
 * serializer for each encoding. Each object picks its primitive through kind, writes the value
 * with the matching Encoder call and rebuilds a BigDecimal from the matching Decoder call. The
 * objects share no state.
 */
package com.taptap.payment.sdk.serialization

import java.math.BigDecimal
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializers for [BigDecimal] in several primitive encodings.
 */
class BigNumberSerializer {
    /**
     * Implementers supply kind, and the default descriptor name appends it, so a STRING kind gives
     * the serial name "BigNumberSTRING".
     */
    interface Base : KSerializer<BigDecimal> {
        val kind: PrimitiveKind

        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("BigNumber$kind", kind)
    }

    object BYTE : Base {
        override val kind: PrimitiveKind.BYTE = PrimitiveKind.BYTE

        /**
         * toByte keeps only the low eight bits of the integer part, so 300 is written as 44 and
         * 1.9 as 1.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeByte(value.toByte())
        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(decoder.decodeByte().toLong())
    }

    object SHORT : Base {
        override val kind: PrimitiveKind.SHORT = PrimitiveKind.SHORT
        /**
         * Keeps the primitive descriptor from Base, named after the kind, and INT does the same.
         */
        override val descriptor: SerialDescriptor = super.descriptor

        @ExperimentalSerializationApi
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeShort(value.toShort())
        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(decoder.decodeShort().toLong())
    }

    object INT : Base {
        override val kind: PrimitiveKind.INT = PrimitiveKind.INT
        override val descriptor: SerialDescriptor = super.descriptor

        @ExperimentalSerializationApi
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeInt(value.toInt())
        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(decoder.decodeInt().toLong())
    }

    object LONG : Base {
        override val kind: PrimitiveKind.LONG = PrimitiveKind.LONG

        /**
         * The fraction is dropped before writing, so 12.75 comes back as 12.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeLong(value.toLong())
        override fun deserialize(decoder: Decoder) = BigDecimal.valueOf(decoder.decodeLong())
    }

    object FLOAT : Base {
        override val kind: PrimitiveKind.FLOAT = PrimitiveKind.FLOAT

        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeFloat(value.toFloat())
        /**
         * Reading through the float's decimal text keeps the short form, so 0.1f comes back as 0.1
         * rather than the float's exact binary expansion.
         */
        override fun deserialize(decoder: Decoder) = BigDecimal(decoder.decodeFloat().toString())

    }

    object DOUBLE : Base {
        override val kind: PrimitiveKind.DOUBLE = PrimitiveKind.DOUBLE

        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeDouble(value.toDouble())
        override fun deserialize(decoder: Decoder) = BigDecimal(decoder.decodeDouble().toString())
    }

    object STRING : Base {
        override val kind: PrimitiveKind.STRING = PrimitiveKind.STRING

        /**
         * toPlainString avoids exponent notation, so 1E+3 is written as "1000", which the
         * BigDecimal string constructor reads back.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeString(value.toPlainString())
        override fun deserialize(decoder: Decoder) = BigDecimal(decoder.decodeString())
    }
}
