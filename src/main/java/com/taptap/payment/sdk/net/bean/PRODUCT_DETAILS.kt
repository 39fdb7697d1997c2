/*
 * Groups the request and response bodies of a product-details query. REQUEST sends its ids as one
 * comma-joined string through the nested Serializer instead of a JSON array. RESPONSE expects a
 * list of PRODUCT_DETAIL entries.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class PRODUCT_DETAILS {

    class QUERY {
        @Serializable
        class REQUEST {
            @SerialName("product_ids")
            @Serializable(with = Serializer::class)
            var ids: List<String>? = null

            // Encodes the id list as a single comma-separated string
            internal class Serializer: KSerializer<List<String>> {
                override val descriptor = PrimitiveSerialDescriptor(REQUEST::class.qualifiedName?:"", PrimitiveKind.STRING)
                override fun serialize(encoder: Encoder, value: List<String>) {
                    encoder.encodeString(value.joinToString(","))
                }
                override fun deserialize(decoder: Decoder): List<String> {
                    // For example, "a,b" gives [a, b], while an empty string gives a one-element
                    // list holding an empty string.
                    return decoder.decodeString().split(",")
                }
            }
        }

        @Serializable
        class RESPONSE {
            /**
             * Reading list before decoding has filled it throws
             * UninitializedPropertyAccessException, and decoding fails when the list key is
             * absent.
             */
            lateinit var list: List<PRODUCT_DETAIL>
        }
    }
}
