package common

import com.example.commoncodelibrary.model.AndroidAds
import com.example.commoncodelibrary.model.WindowsAds
import evtavik.com.pctomobiletransfer.R

/** The house banners shown when no ad loads. */
object AdsRepository {

    // Android apps by ad id.
    private val androidApps = mapOf(
        3 to Pair(R.drawable.banner_ip_phone_camera, "com.ipphonecamera"),
        6 to Pair(R.drawable.banner_screencast, "com.screencast"),
        7 to Pair(R.drawable.banner_ip_camera_monitor, "com.ip_camera_monitor")
    )

    /**
     * The banners of the ads in [ids], in that order. [ownId] is the ad of this app itself: it
     * shows the premium banner, and a tap on it opens the premium screen.
     */
    fun getAndroidAds(ownId: Int, ids: List<Int>): List<AndroidAds> = ids.mapNotNull { id ->
        if (id == ownId) {
            AndroidAds(id, R.drawable.banner_premium, "", "")
        } else {
            androidApps[id]?.let { (banner, pkg) ->
                AndroidAds(
                    id, banner, "market://details?id=$pkg",
                    "https://play.google.com/store/apps/details?id=$pkg"
                )
            }
        }
    }

    // Ids 1 to 3 have a link each (BannerAdManager); 4 has none.
    fun getWindowsAds(): List<WindowsAds> = listOf(
        WindowsAds(1, R.drawable.banner_windows_1),
        WindowsAds(2, R.drawable.banner_windows_2),
        WindowsAds(3, R.drawable.banner_windows_3),
        WindowsAds(4, R.drawable.banner_windows_4)
    )
}
