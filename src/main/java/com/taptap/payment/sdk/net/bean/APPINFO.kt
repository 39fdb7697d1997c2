/*
 * Serializable app record; absent keys keep their defaults, null or a new IMAGE.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class APPINFO {
    var id: String? = null
    var title: String? = null
    @SerialName("title_labels")
    var titleLabels: List<String> ?= null
    var icon: IMAGE = IMAGE()
}
