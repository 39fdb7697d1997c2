/*
 * Converts dp to pixels with the system's display density.
 */
package com.taptap.payment.sdk.utils

import android.content.res.Resources

object DensityUtils {
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat()).toInt()

    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
