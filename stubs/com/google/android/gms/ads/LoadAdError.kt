// Stand-in for the AdMob load error (Google Mobile Ads SDK).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
