// Stand-in for the AdMob banner sizes (Google Mobile Ads SDK): a width and height in dp.
package com.google.android.gms.ads

import android.content.Context
import kotlin.math.roundToInt

class AdSize(val width: Int, val height: Int) {

    fun getHeightInPixels(context: Context): Int =
        (height * context.resources.displayMetrics.density).roundToInt()

    companion object {
        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        // Full width (-1), banner height.
        @JvmField
        val SMART_BANNER = AdSize(-1, 50)

        // A banner as wide as given, of banner height.
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}
