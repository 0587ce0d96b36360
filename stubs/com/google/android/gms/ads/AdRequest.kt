// Stand-in for the AdMob ad request (Google Mobile Ads SDK); it carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
