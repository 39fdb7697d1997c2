/*
 * The payment server's envelopes: {"data": ...} on success, {"data": ERROR} on failure. Decoding
 * is strict, so a failure body does not pass as a success.
 */
package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.Serializable

class RESPONSE {

    @Serializable
    class SUCCESS<T> {
        var data: T? = null
    }

    @Serializable
    class FAILED {
        lateinit var data: ERROR
    }
}
