/*
 * Covers the main server screen reached over Wi-Fi, hotspot or internet, with public static
 * helpers for reaching it and reading what it started. reachMain goes through the launcher, the
 * connect screen and the Wi-Fi card; select fires a drawer item. started reads the shadow
 * application's queue of started intents and drain empties it, so draining before an action makes
 * the next read that action's intent. Tests check resource names, drawer pages and back, the
 * disconnect confirmation, the notification's return, and how broadcasts and network callbacks
 * release a client marked by SessionThread's change status.
 */
package evtavik.com.pctomobiletransfer.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import app.main.NetworkChangeCallback;
import app.promo.*;
import dialogs.ConfirmDialog;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;
import evtavik.com.pctomobiletransfer.ftpserver.SessionThread;
import ftp.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class MainServerActivityTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
        // Test purchases are added through static BillingClient calls, so they are cleared here to
        // keep one test's purchases out of the next.
        BillingClient.clearTestData();
    }

    /** From the launcher over Wi-Fi to the main server screen; grant = the user allows all-files access. */
    public static MainServerActivity reachMain(AppDriver d, boolean grant) throws Exception {
        d.launch(FirstScreen.class);
        AppDriver.idle(2000);
        AppDriver.click(d.next(), R.id.btnContinue);
        Activity method = d.next();
        // Wi-Fi comes up after the method screen has opened but before the card tap, so the tap
        // starts the server screen.
        AppDriver.onWifi("127.0.0.1");
        if (grant) AppDriver.grantAllFilesAccess();
        AppDriver.click(method, R.id.cvWifi);
        MainServerActivity main = (MainServerActivity) d.next();
        AppDriver.idle(100);
        return main;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next activity the app started (drain() drops the older ones). */
    public static Intent started() {
        return shadowOf(AppDriver.app()).getNextStartedActivity();
    }

    public static void drain() {
        while (started() != null) ;
    }

    public static void select(Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppDriver.idle(100);
    }

    private static String title(Activity a) {
        // String.valueOf turns a null title into the text null instead of throwing.
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    private static Fragment page(MainServerActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    private static void back(MainServerActivity a) {
        a.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle(100);
    }

    private static String startedClass() {
        return started().getComponent().getClassName();
    }

    @Test
    public void numericIdsTitleAndDrawer() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        // Each id is checked against its full resource name, package:type/name. The type is
        // carried forward: a name with a slash sets it and names without one reuse it. So
        // mipmap/ic_launcher sets mipmap/, string/about_us switches to string/, and the next name
        // app_name is expected as package:string/app_name.
        int[] ids = {2131362101, 2131362262, 2131362263, 2131362264, 2131362265, 2131362266, 2131362267,
                2131362268, 2131362269, 2131362270, 2131362531, 2131755008, 2131951647, 2131951658, 2131951709,
                2131951717, 2131951733, 2131951815, 2131951840, 2131951876, 2131951906, 2131951983, 2131951984,
                2131951986, 2131952014, 2131952016, 2131952067, 2131952068, 2131952069, 2131952101, 2131952131,
                2131952134, 2131952137, 2131952147, 2131952153};
        String[] names = ("id/fl_fragment nav_about nav_connection_method nav_feedback nav_home nav_more_apps "
                + "nav_share nav_support_forum nav_tutorial nav_upgrade tvVersionNum mipmap/ic_launcher string/about_us "
                + "app_name connected_via connection_internet do_you_want_to_disconnect_the_client feedback hotspot "
                + "market_uri more_apps navigation_drawer_close navigation_drawer_open no pc_to_mobile_transfer "
                + "pctm_tutorial_url shareThisApp shareThisAppLine3 shareThisAppLine3_tab support_forum "
                + "use_pc_to_mobile_app_to_move_data_between_your_pc_an_an_android version version_pre wifi yes").split(" ");
        String type = "";
        for (int i = 0; i < ids.length; i++) {
            if (names[i].contains("/")) type = names[i].substring(0, names[i].indexOf('/') + 1);
            assertEquals(main.getPackageName() + ":" + type + names[i].replaceFirst(".*/", ""), main.getResources().getResourceName(ids[i]));
        }
        assertEquals("Connected via Wi-Fi", title(main));
        assertEquals("Version 11.5", text(main, R.id.tvVersionNum));
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade).isVisible());
    }

    @Test
    public void drawerPagesAndBack() throws Exception {
        reachMain(driver, true);
        // Recreated from its saved state (a configuration change): one home page, the only back stack entry
        driver.activities.get(driver.activities.size() - 1).recreate();
        // recreate replaces the activity object, so the new instance is fetched from the
        // controller before any checks.
        MainServerActivity main = (MainServerActivity) driver.activities.get(driver.activities.size() - 1).get();
        AppDriver.idle(100);
        // After recreation there is one back stack entry, the home page, so a single back from any
        // page returns home.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        Object[][] pages = {{R.id.nav_more_apps, MoreAppsFragment.class, "More apps"},
                {R.id.nav_share, ShareFragment.class, "Share this app"},
                {R.id.nav_feedback, SubscriptionFragment.class, "Feedback"},
                {R.id.nav_about, MessageFragment.class, "About us"}};
        for (Object[] p : pages) {
            select(main, (Integer) p[0]);
            assertEquals(p[1], page(main).getClass());
            assertEquals(p[2], title(main));
            drain();
            // Some pages get an extra check of what they show or start before going back.
            if (p[1] == MoreAppsFragment.class) {
                // The promoted apps; a tap opens the app's store page.
                RecyclerView list = page(main).requireView().findViewById(R.id.recyclerView);
                // The list has had no real layout pass, so it is laid out at 480 by 800 pixels to
                // create the child views that getChildAt returns.
                list.layout(0, 0, 480, 800);
                // Eleven promoted apps are expected; the first row's title and its store intent
                // are checked.
                assertEquals(11, list.getAdapter().getItemCount());
                assertEquals("IP Camera Monitor", ((TextView) list.getChildAt(0).findViewById(R.id.tvAppTitle)).getText());
                list.getChildAt(0).performClick();
                assertEquals("market://details?id=com.ip_camera_monitor", started().getDataString());
            } else if (p[1] == ShareFragment.class) {
                main.findViewById(R.id.shareButton).performClick();
                // The share button starts a chooser, and the send intent sits in its EXTRA_INTENT
                // extra.
                Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                assertEquals(main.getString(R.string.use_pc_to_mobile_app_to_move_data_between_your_pc_an_an_android), send.getStringExtra(Intent.EXTRA_TEXT));
            } else if (p[1] == MessageFragment.class) {
                assertEquals("Version 11.5", text(main, R.id.tvAboutVersion));
            }
            // Back from each page must return to the home fragment and restore the connection
            // title.
            back(main);
            assertTrue(page(main) instanceof HomeFragment);
            assertEquals("Connected via Wi-Fi", title(main));
        }
        // The toolbar's up arrow also leads home.
        select(main, R.id.nav_about);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The up arrow has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppDriver.idle(100);
        assertTrue(page(main) instanceof HomeFragment);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_home).isChecked());
        // Forum, tutorial and upgrade open their screens with home behind.
        drain();
        select(main, R.id.nav_support_forum);
        // The forum item passes its page address in the links extra.
        assertTrue(started().getStringExtra("links").startsWith("https://www.forum.example/"));
        select(main, R.id.nav_tutorial);
        assertEquals(main.getString(R.string.pctm_tutorial_url), started().getStringExtra("VIDEO_ID"));
        select(main, R.id.nav_upgrade);
        Intent upgrade = started();
        assertEquals(UpgradeScreen.class.getName(), upgrade.getComponent().getClassName());
        // From the drawer the upgrade screen is told not to go on to broadcasting; the default of
        // true makes the assert fail if the extra is missing.
        assertFalse(upgrade.getBooleanExtra("is_need_to_open_broadcasting_screen", true));
        // No client: the Connection method item leaves at once.
        select(main, R.id.nav_connection_method);
        assertEquals(ConnectionMethodActivity.class.getName(), startedClass());
        assertTrue(main.isFinishing());
    }

    @Test
    public void connectedClientIsAskedAboutFirst() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        drain();
        // Marks a client as connected and names it, and the confirmation text uses that name.
        SessionThread.Companion.setCHANGE_STATUS(true);
        HomeFragment.Companion.setAppName("Auto FTP Manager");
        // Back on home asks, naming the client; No stays.
        back(main);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to disconnect Auto FTP Manager?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No closes the dialog without finishing the screen or starting anything.
        dialog.getButton(ConfirmDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(0);
        assertFalse(main.isFinishing());
        assertNull(started());
        // The Connection method item asks the same; Yes disconnects and leaves.
        select(main, R.id.nav_connection_method);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getButton(ConfirmDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        // Yes clears the connected status and then starts ConnectionMethodActivity.
        assertFalse(SessionThread.Companion.getCHANGE_STATUS());
        assertEquals(ConnectionMethodActivity.class.getName(), startedClass());
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationTapBringsHomeBack() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        // Running the started services brings up the FTP server, which posts the notification read
        // below.
        driver.runServices();
        AppDriver.waitForFtpServer();
        // Leaving home first lets the test see that the notification tap brings the home page
        // back.
        select(main, R.id.nav_more_apps);
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification's content intent is delivered as a new intent to the running screen, as
        // a tap on it would.
        driver.activities.get(driver.activities.size() - 1).newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        AppDriver.idle(100);
        assertTrue(page(main) instanceof HomeFragment);
        assertEquals("Connected via Wi-Fi", title(main));
    }

    /** Turns the phone's portable hotspot on or off (WifiManager asks its system service). */
    private static void hotspot(boolean on) throws Exception {
        WifiManager wm = AppDriver.app().getSystemService(WifiManager.class);
        Field f = WifiManager.class.getDeclaredField("mService");
        f.setAccessible(true);
        Object service = f.get(wm);
        Class<?> iface = Class.forName("android.net.wifi.IWifiManager");
        // Every method except the hotspot query is passed on to the original service by
        // reflection. 13 reports the hotspot on, as in ConnectionMethodActivityTest, and 11 is the
        // value used for off.
        f.set(wm, Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
                (p, m, a) -> m.getName().equals("getWifiApEnabledState") ? (on ? 13 : 11) : m.invoke(service, a)));
    }

    private static boolean connectedAfter(String action) {
        // Marks a client as connected, sends the broadcast and returns whether the client is still
        // connected, so true means the receiver kept it.
        SessionThread.Companion.setCHANGE_STATUS(true);
        AppDriver.app().sendBroadcast(new Intent(action));
        AppDriver.idle(0);
        return SessionThread.Companion.getCHANGE_STATUS();
    }

    @Test
    public void networkChangesForWifiAndHotspot() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        // Wi-Fi: a client stays connected while on Wi-Fi (hotspot off), and is let go when Wi-Fi goes.
        assertTrue(connectedAfter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        main.getSystemService(WifiManager.class).setWifiEnabled(false);
        // With Wi-Fi disabled, a connectivity change releases the client and the home page shows
        // the Wi-Fi message.
        assertFalse(connectedAfter("android.net.conn.CONNECTIVITY_CHANGE"));
        AppDriver.waitFor("the Wi-Fi message", 5000, () -> main.getString(R.string.wifi_not_connected).equals(text(main, R.id.tvMessage)));
        // Hotspot, through its card: the same with the hotspot, whatever Wi-Fi does.
        hotspot(true);
        // Back with no client leads to the method screen, whose hotspot card starts a new server
        // screen.
        back(main);
        AppDriver.click(driver.next(), R.id.cvhotspot);
        MainServerActivity onHotspot = (MainServerActivity) driver.next();
        AppDriver.idle(100);
        assertEquals("Connected via Hotspot", title(onHotspot));
        // On the hotspot, a connectivity change keeps the client, while turning the hotspot off
        // releases it.
        assertTrue(connectedAfter("android.net.conn.CONNECTIVITY_CHANGE"));
        hotspot(false);
        assertFalse(connectedAfter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        // The home page then shows the hotspot message, and its action button opens the tether
        // settings.
        assertEquals(main.getString(R.string.hotspot_not_enabled), text(onHotspot, R.id.tvMessage));
        assertEquals(main.getString(R.string.portable_hotspot_settings), text(onHotspot, R.id.btnAction));
        drain();
        AppDriver.click(onHotspot, R.id.btnAction);
        assertEquals("com.android.settings.TetherSettings", startedClass());
    }

    @Test
    public void networkChangesForInternet() throws Exception {
        // A premium user picks the internet card: no Upgrade item, the premium version, no banner.
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase("premium.m", "token", Purchase.PurchaseState.PURCHASED));
        driver.launch(FirstScreen.class);
        AppDriver.idle(2000);
        AppDriver.click(driver.next(), R.id.btnContinue);
        Activity method = driver.next();
        AppDriver.onMobileData();
        AppDriver.click(method, R.id.cvMobile);
        MainServerActivity main = (MainServerActivity) driver.next();
        assertEquals("Connected via Internet", title(main));
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade).isVisible());
        assertEquals("Premium version 11.5", text(main, R.id.tvVersionNum));
        assertEquals(View.GONE, main.findViewById(R.id.ll_ads).getVisibility());
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkCallback callback = null;
        // The app's own callback is picked from all registered callbacks by its
        // NetworkChangeCallback type.
        for (NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) if (c instanceof NetworkChangeCallback) callback = c;
        List<Intent> reloads = new ArrayList<>();
        // Collects the proxy reload broadcasts sent through LocalBroadcastManager, so the test can
        // tell whether a reload was asked for.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent);
            }
        }, new IntentFilter("pctomobile.action_reload_proxy"));
        // Internet lost: 2 s later a connected client is let go.
        SessionThread.Companion.setCHANGE_STATUS(true);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        callback.onLost(cm.getActiveNetwork());
        // After the loss, 1.9 s of idle must leave the client connected; the next 0.1 s reaches
        // the 2 s delay, and the release is then polled for.
        AppDriver.idle(1900);
        assertTrue(SessionThread.Companion.getCHANGE_STATUS());
        AppDriver.idle(100);
        AppDriver.waitFor("the client let go", 5000, () -> !SessionThread.Companion.getCHANGE_STATUS());
        // Losing the internet sends no reload request.
        assertTrue(reloads.isEmpty());
        // Internet back with no proxy running: the proxy is asked to reload.
        AppDriver.onMobileData();
        // The network becomes available again while no proxy is running, so after two seconds of
        // idle a reload broadcast is expected.
        callback.onAvailable(cm.getActiveNetwork());
        AppDriver.idle(2000);
        AppDriver.waitFor("the proxy reload", 5000, () -> !reloads.isEmpty());
    }
}
