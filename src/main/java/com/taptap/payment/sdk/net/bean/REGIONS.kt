/*
 * Groups serializable payloads for listing regions and updating one; the list response carries
 * REGION entries, and the update request sends a single region id.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class REGIONS {

    class LIST {
        @Serializable
        class RESPONSE {
            /**
             * Declared lateinit, so reading it before decoding has filled it throws.
             */
            lateinit var regions: List<REGION>
        }
    }

    class UPDATE {
        @Serializable
        class REQUEST {
            /**
             * Sent under the JSON key region_id and empty until set.
             */
            @SerialName("region_id")
            var region: String = ""
        }

        @Serializable
        class RESPONSE
    }

}
