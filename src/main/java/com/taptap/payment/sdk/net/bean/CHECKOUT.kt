/*
 * Holds the request and response bodies of a checkout call as nested types; kotlinx.serialization
 * maps their properties to snake_case JSON keys, and the response's money amounts are decoded into
 * BigDecimal through BigNumberSerializer.LONG.
 */
package com.taptap.payment.sdk.net.bean

import com.taptap.payment.sdk.serialization.BigNumberSerializer
import java.math.BigDecimal

class CHECKOUT {

    @kotlinx.serialization.Serializable
    class REQUEST {
        @kotlinx.serialization.SerialName("goods_open_id")
        var openId: String = ""

        @kotlinx.serialization.SerialName("order_id")
        var order: String? = null
        /**
         * Has no SerialName, so the JSON key is the property name itself; it defaults to 1.
         */
        var quantity: Int = 1
    }

    @kotlinx.serialization.Serializable
    class RESPONSE {
        /**
         * Like region and methods, this is lateinit, so reading it before a value is set throws
         * UninitializedPropertyAccessException.
         */
        @kotlinx.serialization.SerialName("goods_name")
        lateinit var name: String

        @kotlinx.serialization.SerialName("amount")
        @kotlinx.serialization.Serializable(with = BigNumberSerializer.LONG::class)
        var price: BigDecimal = BigDecimal.ZERO
        var quantity: Int = 1

        @kotlinx.serialization.SerialName("minor_unit")
        var minorUnit: Int = 0
        var currency: String = ""

        //税
        @kotlinx.serialization.Serializable(with = BigNumberSerializer.LONG::class)
        var tax: BigDecimal = BigDecimal.ZERO
        lateinit var region: REGION

        @kotlinx.serialization.SerialName("region_editable")
        var regionEditable: Boolean = false

        @kotlinx.serialization.SerialName("channels")
        lateinit var methods: List<METHOD>
    }
}
