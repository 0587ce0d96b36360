/*
 * Shows a banner in a container that holds both an AdMob AdView and an AdImageView used for house
 * banners. showAds hides the whole container when AppUtils reports ad-free access; otherwise it
 * shows the AdView and starts loadBannerAd. When a load fails, the AdView is paused and hidden, a
 * random house banner for Android or Windows apps is drawn in the image view depending on
 * NetworkChecker, and a reload is posted 55 seconds later. A successful load hides the image and
 * cancels that pending reload, and taps on a house banner open a store page, a link or the upgrade
 * screen.
 */
package app.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.example.commoncodelibrary.model.AndroidAds
import com.example.commoncodelibrary.model.WindowsAds
import com.example.commoncodelibrary.utils.AdImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import common.AdsRepository
import common.LinkOpener
import common.NetworkChecker
import evtavik.com.pctomobiletransfer.R
import evtavik.com.pctomobiletransfer.activities.ConnectionMethodActivity
import evtavik.com.pctomobiletransfer.activities.UpgradeScreen
import interfaces.MainServerInterface
import java.security.SecureRandom

class BannerAdManager(
    private val adView: AdView,
    private val adImage: AdImageView,
    private val adContainer: LinearLayout,
    private val context: Context,
    private val serverInterface: MainServerInterface
) {

    /**
     * Built on first use from AdsRepository with the arguments shown; showAndroidBanner draws from
     * it with nextInt, which needs the list to be non-empty.
     */
    private val androidAdsList: List<AndroidAds> by lazy {
        AdsRepository.getAndroidAds(4, listOf(7, 4, 3, 6))
    }
    private val windowsAdsList: List<WindowsAds> by lazy {
        AdsRepository.getWindowsAds()
    }
    private val networkChecker : NetworkChecker by lazy {
        NetworkChecker(context)
    }
    /**
     * Set false on each failed load and true on each successful one.
     */
    private var adLoaded = false
    /**
     * Set only when a load fails; hideAds and onAdLoaded use it to cancel the pending reload.
     */
    private var retryHandler: Handler? = null
    /**
     * Assigned right after retryHandler in onAdFailedToLoad, so it is initialized whenever
     * retryHandler is non-null, and the safe calls on retryHandler never read it before then.
     */
    private lateinit var retryRunnable: Runnable
    /**
     * Ids 1 to 3 open links taken from string resources; an id not matched by any branch does
     * nothing.
     */
    private fun onWindowsAdClicked(ads: WindowsAds, view: View) {
        when (ads.id) {
            1 -> LinkOpener.openLink(
                context,
                context.getString(R.string.btn_link_craftbyte)
            )
            2 -> LinkOpener.openLink(
                context,
                context.getString(R.string.btn_linl_mirror_expert)
            )
            3 -> LinkOpener.openLink(
                context,
                context.getString(R.string.btn_link_play_recorder)
            )
            4 -> LinkOpener.openLink(context, "")
        }
    }

    /**
     * Id 4 is the upgrade offer rather than a store listing; every other id opens its app's store
     * page.
     */
    private fun onAndroidAdClicked(ads: AndroidAds, view: View) {
        if (ads.id == 4) {
            openPremiumScreen()
        } else {
            openStoreUrl(ads.marketUri, ads.playStoreUri)
        }
    }

    /**
     * Tries the market URI first and, only if no activity can handle it, opens the Play Store web
     * URI; a failure of that fallback is not caught here.
     */
    private fun openStoreUrl(marketUri: String, playStoreUri: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUri)))
        }
    }

    /**
     * Does nothing while AppUtils reports a paused recent purchase. Inside
     * ConnectionMethodActivity it starts UpgradeScreen directly; elsewhere it sets IS_PREMIUM_PAGE
     * in storeData and asks serverInterface to open the screen. Any exception is swallowed.
     */
    private fun openPremiumScreen() {
        try {
            if (!AppUtils.isRecentPurchasePaused()) {
                if (context is ConnectionMethodActivity) {
                    context.startActivity(Intent(context, UpgradeScreen::class.java))
                } else {
                    AppDispatchers.storeData
                        .putBoolean("IS_PREMIUM_PAGE", true)
                    serverInterface.openUpgradeScreen()

                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Resets to the AdView state on each call, hiding any house banner left over from an earlier
     * failure before loading again.
     */
    fun showAds() {
        if (AppUtils.hasAdFreeAccess()) {
            adContainer.visibility = View.GONE
        } else {
            adContainer.visibility = View.VISIBLE
            adImage.visibility = View.GONE
            adView.visibility = View.VISIBLE
            loadBannerAd()
        }
    }

    fun hideAds() {
        adContainer.visibility = View.GONE
        // showAds loads again, so a retry pending from a failed load is dropped.
        retryHandler?.removeCallbacks(retryRunnable)
    }

    /**
     * Also run by the retry runnable, so every failure posts a fresh retry and every call attaches
     * a fresh listener. Exceptions thrown by the ad calls are swallowed.
     */
    fun loadBannerAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            adView.resume()
            adView.loadAd(adRequest)
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    adLoaded = false
                    // INVISIBLE keeps the AdView's layout space while the house image is shown; the
                    // view is paused, not destroyed, as the retry below loads into it again.
                    adView.pause()
                    adView.visibility = View.INVISIBLE
                    // Picks which set of house banners stands in for the failed ad.
                    if (networkChecker.isEligibleForAndroidAds()) {
                        showAndroidBanner()
                    } else {
                        showWindowsBanner()
                    }
                    // Try loading the banner again after a delay
                    retryHandler = Handler(Looper.myLooper()!!)
                    retryRunnable = Runnable { loadBannerAd() }
                    // 55000 ms; the runnable calls loadBannerAd again, which resumes the paused
                    // AdView before loading.
                    retryHandler!!.postDelayed(retryRunnable, 55000)
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adView.visibility = View.VISIBLE
                    adImage.visibility = View.GONE
                    // Cancels a reload still pending from an earlier failure, so a loaded ad is
                    // not reloaded.
                    retryHandler?.removeCallbacks(retryRunnable)
                    adLoaded = true
                }
            }
        }catch (_: Exception){

        }
    }

    /**
     * Picks one entry uniformly; with four entries nextInt(4) yields 0 to 3. The click listener
     * captures that entry, so a tap acts on the banner being shown.
     */
    fun showAndroidBanner() {
        adImage.visibility = View.VISIBLE
        val random = SecureRandom()
        val index = random.nextInt(androidAdsList.size)
        val ads = androidAdsList[index]
        adImage.setImageResource(ads.bannerImageId)
        adImage.setOnClickListener { v -> onAndroidAdClicked(ads, v) }
    }

    /**
     * Same as showAndroidBanner but for the Windows list, whose taps go through
     * onWindowsAdClicked.
     */
    fun showWindowsBanner() {
        val random = SecureRandom()
        val index = random.nextInt(windowsAdsList.size)
        val ads = windowsAdsList[index]
        adImage.visibility = View.VISIBLE
        adImage.setImageResource(ads.bannerImageId)
        adImage.setOnClickListener { v -> onWindowsAdClicked(ads, v) }
    }
}
