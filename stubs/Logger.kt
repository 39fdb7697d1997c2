/*
 * Stand-in for SafeDK's Logger (not served): writes the line to the Android log.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.safedk.android.utils

object Logger {
    @JvmStatic
    fun d(message: String) {
        android.util.Log.d("SafeDK", message)
    }
}
