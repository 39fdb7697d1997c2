/*
 * Keeps a clock offset so local time can follow the server: fixInvalidTime derives it from a
 * server timestamp in seconds, and getCurrentTimeInMillis adds it to the device clock.
 */
package com.taptap.sdk.kit.internal.net

import com.taptap.sdk.kit.internal.TapLogger
import kotlin.math.abs

internal object TapTime {
    private const val ALLOWABLE_DEVIATION = 10 * 1000L
    private const val UNIT_MILLIS = 1000L
    private const val TAG = "TapTime"

    @Volatile
    private var delta = 0L

    fun getCurrentTimeInMillis(): Long {
        return System.currentTimeMillis() + delta
    }

    @Synchronized
    fun fixInvalidTime(serverNow: Int?) {
        if (serverNow == null) return
        try {
            if (serverNow > 0) {
                val newTimeDelta = serverNow * UNIT_MILLIS - System.currentTimeMillis()
                // Replaces the offset only when it shifts by more than 10 seconds: with an old
                // offset of 0, a new offset of 15000 ms is taken but 8000 ms is ignored.
                if (abs(delta - newTimeDelta) > ALLOWABLE_DEVIATION) {
                    delta = newTimeDelta
                    TapLogger.logd(TAG, "new timeDelta = $delta")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
