// Stand-in for the AdMob ad listener (Google Mobile Ads SDK).
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}

    open fun onAdLoaded() {}
}
