/*
 * Defines the JSON request and response bodies for a checkout call, mapped by
 * kotlinx.serialization from snake_case keys; the response carries goods, price, app, region and
 * payment methods.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class CHECKOUTV2 {

    // {"goods_open_id": "", "order_id": "", "quantity": 1}
    @Serializable
    class REQUEST {
        @SerialName("goods_open_id")
        var openId: String = ""

        @SerialName("order_id")
        var order: String? = null

        var quantity: Int = 1
    }

    @Serializable
    class RESPONSE {
        @SerialName("goods_name")
        lateinit var name: String
        /**
         * Required makes price always encoded and fails decoding when the key is absent, despite
         * the default.
         */
        @Required
        var price: PRICE = PRICE() // 价格信息
        var quantity: Int = 1
        var app: APPINFO = APPINFO() // app信息
        /**
         * With no default, region and methods must be present in decoded JSON.
         */
        lateinit var region: REGION // 商品所属区域
        lateinit var methods: List<METHOD> // 支持的付款方式
        /**
         * Stays null when last_used is missing or null.
         */
        @SerialName("last_used")
        var lastUsedMethod: METHOD? = null // 上一次使用的支付方式
    }
}
