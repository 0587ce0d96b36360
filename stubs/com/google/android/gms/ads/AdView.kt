// Stand-in for the AdMob banner view (Google Mobile Ads SDK), which is not served here.
// It holds no ad: every load is reported as failed, so the app shows its own house banners.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var adListener: AdListener? = null

    // Reports the failure on the main thread after the caller has returned, as a network load would.
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(LoadAdError(3, "No ad to show."))
        }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
