/*
 * The error record of a failed call: error names the kind ("invalid_time", "access_denied",
 * "business_code_error", ...), code is the ErrorCode number of a business error.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Serializable

@Serializable
class ERROR {
    var error: String? = null
    var code: Int = 0
    var message: String? = null
    var description: String? = null
}
