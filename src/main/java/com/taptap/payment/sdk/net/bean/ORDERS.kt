/*
 * Request and response bodies of the orders calls. Requests travel as forms (Properties), whose
 * nested keys have '.' replaced by '_'.
 */
package com.taptap.payment.sdk.net.bean

import com.taptap.payment.api.bean.Purchase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plain namespace holding the orders beans; it is not serializable itself.
 */
class ORDERS {

    @Serializable
    class ORDER {
        /**
         * A lateinit property has no default, so decoding fails when the server leaves out id;
         * productId is required in the same way.
         */
        lateinit var id: String

        @SerialName("goods_open_id")
        lateinit var productId: String
        /**
         * An absent token decodes as an empty string, and to() passes it on unchanged.
         */
        var token: String = ""

        @SerialName("purchase_token")
        var purchaseToken: String = ""

        // unpaid, paid or finished
        var status: String = ""

        @SerialName("client_secret")
        var clientSecret: String? = null

        @SerialName("publishable_key")
        var publishableKey: String? = null

        @SerialName("client_token")
        var clientToken: String? = null
        var url: String? = null

        /**
         * Builds the Purchase in the order id, token, purchaseToken, productId.
         */
        fun to() = Purchase(id, token, purchaseToken, productId)
    }

    class CREATE {
        @Serializable
        class REQUEST {
            /**
             * Sent under the server's key goods_open_id; method names the channel, and methodHash
             * and accountId are left out of the body while they are null.
             */
            @SerialName("goods_open_id")
            var openId: String = ""
            var method: String = ""

            @SerialName("method_hash")
            var methodHash: String? = null

            @SerialName("account_id")
            var accountId: String? = null
        }
    }

    class LIST {
        @Serializable
        class RESPONSE {
            /**
             * Required on decoding; an order list without a list key fails.
             */
            lateinit var list: List<ORDER>
        }
    }

    class AUTHORIZE {
        /**
         * P is the channel's params class, such as PARAMS.GENERIC or PARAMS.BRAINTREE, and params
         * stays null when no channel data is sent.
         */
        @Serializable
        class REQUEST<P> {
            lateinit var id: String
            var params: P? = null

            class PARAMS {
                @Serializable
                class GENERIC {
                    var nonce: String? = null
                }

                @Serializable
                class BRAINTREE {
                    var nonce: String? = null
                }
            }
        }

        /**
         * P is matched to the channel in the same way as in REQUEST; a response params object
         * carries only an error name, which Generic.explain or Braintree.explain turn into text.
         */
        @Serializable
        class RESPONSE<P> {
            var params: P? = null

            class PARAMS {
                @Serializable
                class GENERIC {
                    var error: String? = null
                }

                @Serializable
                class BRAINTREE {
                    var error: String? = null
                }
            }
        }
    }
}
