/*
 * Describes a product as the payment server sends it and turns it into the public ProductDetails
 * type. The nested QUERY classes carry a product lookup: the request body and the response, whose
 * list is decoded into these products. The request's id list travels as one comma-separated string
 * through the custom serializer.
 */
package com.taptap.payment.sdk.net.bean

import com.taptap.payment.api.bean.ProductDetails
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class PRODUCT_DETAIL {
    lateinit var type: String
    var id: String? = null
    var name: String? = null
    var description: String? = null

    /**
     * Required makes decoding fail when the input has no price, even though a default exists.
     */
    @Required
    var price: PRICE = PRICE()

    @SerialName("region_id")
    var regionId: String? = null
    /**
     * Folds the price fields into a one-time purchase offer; the cast to T is unchecked, and
     * reading type before it is set throws.
     */
    fun <T : ProductDetails> to(): T {
        return ProductDetails(
            type,
            id,
            name,
            ProductDetails.OneTimePurchaseOfferDetails(
                price.formatPrice,
                price.amount,
                price.currency
            ),
            description,
            regionId
        ) as T
    }

    class QUERY {
        @Serializable
        class REQUEST {
            @Serializable(with = Serializer::class)
            @SerialName("product_ids")
            lateinit var ids: List<String>

            @SerialName("client_id")
            lateinit var clientId: String

            @SerialName("open_id")
            var openUserId: String? = null

            // Sends the id list as a single comma-separated string.
            class Serializer : KSerializer<List<String>> {
                override val descriptor: SerialDescriptor =
                    PrimitiveSerialDescriptor(REQUEST::class.qualifiedName ?: "", PrimitiveKind.STRING)

                override fun serialize(encoder: Encoder, value: List<String>) {
                    // Joins ["a","b"] into "a,b".
                    encoder.encodeString(value.joinToString(","))
                }

                override fun deserialize(decoder: Decoder): List<String> {
                    // Splits "a,b" back into ["a","b"]; an empty string gives a list holding one
                    // empty id.
                    return decoder.decodeString().split(",")
                }

            }
        }

        @Serializable
        class RESPONSE {
            lateinit var list: List<PRODUCT_DETAIL>

            /**
             * Stays null when the response omits this field.
             */
            @SerialName("unavailable_product_ids")
            var unavailableProductIds: List<String>? = null
        }

    }
}
