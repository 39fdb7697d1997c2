/*
 * Models a payment method decoded from JSON, where the "method" key picks the subclass: "stripe"
 * gives STRIPE.NEW and "stripe_card" gives STRIPE.CARD. The companion's module sends any
 * unrecognised value to DEFAULT, so unknown methods still decode with the shared fields.
 */
package com.taptap.payment.sdk.net.bean

import com.stripe.android.model.CardParams
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

@JsonClassDiscriminator("method")
@Serializable
sealed class METHOD {

    /**
     * With no initializer, the lateinit fields must be present when decoding, and reading one
     * before it is set throws.
     */
    @SerialName("provider")
    lateinit var provider: String

    @SerialName("method")
    lateinit var method: String

    @SerialName("is_generic")
    var isGeneric: Boolean = false

    @SerialName("auth_code_field")
    var authCodeField: String? = null

    @SerialName("text")
    lateinit var text: String
    var icon: String? = null
    var activated: Boolean = true

    @SerialName("can_refund")
    var canRefund: Boolean = true
    var price: PRICE = PRICE()

    @SerialName("type")
    lateinit var type: TYPE

    @SerialName("method_hash")
    var methodHash: String? = null

    @Serializable
    class DEFAULT : METHOD()

    /**
     * A plain grouping class that is not serializable itself; only its nested classes are
     * subtypes.
     */
    class STRIPE {
        @Serializable
        @SerialName("stripe")
        class NEW : METHOD() {
            /**
             * Left out of JSON and set in code, so it stays null after decoding.
             */
            @Transient
            var params: CardParams? = null
        }

        @Serializable
        @SerialName("stripe_card")
        class CARD : METHOD() {
            @SerialName("params")
            lateinit var params: PARAMS

            @Serializable
            class PARAMS {
                @SerialName("payment_method_id")
                var id: String? = null
            }
        }
    }

    companion object {
        // Polymorphic module for METHOD with a fallback deserializer
        val serializersModule = SerializersModule {
            polymorphic(METHOD::class) {
                defaultDeserializer { DEFAULT.serializer() }
            }
        }
    }

    /**
     * Decoded from the constant names exactly as written.
     */
    @Serializable
    enum class TYPE {
        AUTO_DEBIT, AUTO_DEBIT_ADD, CHECKOUT_PAYMENT
    }
}
