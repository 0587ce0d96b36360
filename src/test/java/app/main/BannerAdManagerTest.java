/*
 * Tests the house banners that the main server screen shows when no AdMob ad loads, and that none
 * appear for an ad-free purchase. nextBanner moves the main looper clock on, checks the house
 * image is shown in place of the ad view, taps it and answers the image's resource name plus where
 * the tap led. The first test gathers distinct answers online, then offline, and checks the banner
 * row on the More apps and Feedback pages; the second stores a purchase before the screen starts.
 */
package app.main;

import static evtavik.com.pctomobiletransfer.activities.MainServerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;
import evtavik.com.pctomobiletransfer.activities.MainServerActivity;

@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest {
    /**
     * A new driver per test, which resets the app's static state and clears billing test data.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        // Clears the purchase the ad-free test adds, so it does not reach later tests.
        BillingClient.clearTestData();
    }

    /** Waits for AdMob's next try to fail, taps the house banner then shown; answers "art where-it-led". */
    private static String nextBanner(MainServerActivity main) {
        // Moves the main looper clock 55 s so the next failed AdMob try has passed.
        AppDriver.idle(55000);
        ImageView banner = main.findViewById(R.id.imgAd);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.adView).getVisibility());
        drain();
        banner.performClick();
        Intent opened = started();
        return main.getResources().getResourceEntryName(shadowOf(banner.getDrawable()).getCreatedFromResId()) + " "
                + (opened == null ? "" : opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getDataString());
    }

    @Test
    public void houseBannersWhenNoAdLoads() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ads).getVisibility());
        // Online: the Android list; a tap opens the app's store page, or the upgrade screen for this app's own banner.
        Set<String> seen = new HashSet<>();
        // Up to 60 banners, stopping once four distinct ones are seen; set equality then means
        // exactly these four and no other.
        for (int i = 0; i < 60 && seen.size() < 4; i++) seen.add(nextBanner(main));
        assertEquals(Set.of("banner_premium .activities.UpgradeScreen",
                "banner_ip_camera_monitor market://details?id=com.ip_camera_monitor",
                "banner_ip_phone_camera market://details?id=com.ipphonecamera",
                "banner_screencast market://details?id=com.screencast"), seen);
        // Offline: the Windows list, each with its link (the fourth has none).
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // Capabilities with no transport or internet make the phone offline, which switches to the
        // Windows list.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        seen.clear();
        for (int i = 0; i < 60 && seen.size() < 4; i++) seen.add(nextBanner(main));
        assertEquals(Set.of("banner_windows_1 " + main.getString(R.string.btn_link_craftbyte),
                "banner_windows_2 " + main.getString(R.string.btn_linl_mirror_expert),
                "banner_windows_3 " + main.getString(R.string.btn_link_play_recorder), "banner_windows_4 "), seen);
        // None on the More apps and Feedback pages.
        for (int page : new int[]{R.id.nav_more_apps, R.id.nav_feedback}) {
            // On each page the banner row is gone, and Back to home shows it again.
            select(main, page);
            assertEquals(View.GONE, main.findViewById(R.id.ll_ads).getVisibility());
            main.getOnBackPressedDispatcher().onBackPressed();
            AppDriver.idle(100);
            assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ads).getVisibility());
        }
    }

    @Test
    public void noBannerForAdFreeUsers() throws Exception {
        // An "adfree" one-time purchase in PURCHASED state, stored before the screen starts so its
        // first purchase check finds it.
        BillingClient.addTestPurchase(BillingClient.ProductType.INAPP, new Purchase("adfree", "token", Purchase.PurchaseState.PURCHASED));
        MainServerActivity main = reachMain(driver, true);
        // Even after the 55 s in which a house banner would otherwise show, both the banner row
        // and the image stay gone.
        AppDriver.idle(55000);
        assertEquals(View.GONE, main.findViewById(R.id.ll_ads).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imgAd).getVisibility());
    }
}
