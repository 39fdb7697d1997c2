/*
 * Holds a price record for kotlinx.serialization, where three properties map to snake_case JSON
 * keys and any absent key keeps its default.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PRICE {

    var fee: Int = 0

    var tax: Int = 0

    var amount: Long = 0

    var currency: String = "USD"

    @SerialName("formatted_price")
    var formatPrice: String = ""

    @SerialName("original_price")
    var originalPrice: String = ""

    @SerialName("discount_rate")
    var discountRate: Int = 0

}
