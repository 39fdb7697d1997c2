/*
 * Describes one serializable region with nullable id, name and icon fields plus an editable flag.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class REGION {
    var id: String? = null
    var name: String? = null
    var icon: String? = null

    /**
     * Maps the JSON key editable and stays false when the key is absent.
     */
    @SerialName("editable")
    var regionEditable: Boolean = false
}
