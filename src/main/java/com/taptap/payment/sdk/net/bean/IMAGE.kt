/*
 * An image the payment server names by its address.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Serializable

@Serializable
class IMAGE {
    var url: String? = null
}
