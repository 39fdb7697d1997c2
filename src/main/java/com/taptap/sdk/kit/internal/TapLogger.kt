/*
 * The SDK's debug log.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logd(tag: String, message: String) {
        Log.d(tag, message)
    }
}
