/*
 * Stand-in for the maker's common SDK (TapCommon): keeps the one setting the library sets.
 */
@file:Suppress("PackageDirectoryMismatch")

package com.tds.common

object TapCommon {
    var durationStatisticsEnabled = true
        private set

    @JvmStatic
    fun setDurationStatisticsEnabled(enabled: Boolean) {
        durationStatisticsEnabled = enabled
    }
}
