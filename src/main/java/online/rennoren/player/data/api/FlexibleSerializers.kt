/*
 * Parses numeric fields that may arrive as JSON numbers or as numeric strings: numberText reads
 * the raw element's trimmed text, and each serializer parses that text, while encoding always
 * writes a plain number. They work only under a JSON decoder, since numberText casts the decoder
 * to JsonDecoder.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/** The number's text, whether it arrived as a JSON number or as a JSON string. */
private fun Decoder.numberText(): String = (this as JsonDecoder).decodeJsonElement().jsonPrimitive.content.trim()

object FlexibleIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
    // Exact integers parse directly; otherwise the text goes through Double and truncates toward
    // zero, so "12.7" gives 12 and "-3.9" gives -3, and out-of-range values clamp, so "1e10" gives
    // Int.MAX_VALUE. Text that is no number throws NumberFormatException.
    override fun deserialize(decoder: Decoder): Int =
        decoder.numberText().let { it.toIntOrNull() ?: it.toDouble().toInt() }
}

object FlexibleLongSerializer : KSerializer<Long> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleLong", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
    /**
     * Same fallback as the Int version, so "3000000000.0" gives 3000000000.
     */
    override fun deserialize(decoder: Decoder): Long =
        decoder.numberText().let { it.toLongOrNull() ?: it.toDouble().toLong() }
}

object FlexibleDoubleSerializer : KSerializer<Double> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleDouble", PrimitiveKind.DOUBLE)
    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
    override fun deserialize(decoder: Decoder): Double = decoder.numberText().toDouble()
}
