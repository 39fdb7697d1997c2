/*
 * The log module's settings: regionType 1 sends logs to the global host, any other value to the
 * CN host.
 */
package com.taptap.sdk.openlog.internal

object TapOpenlogInner {
    var regionType: Int = 0
}
