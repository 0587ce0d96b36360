/*
 * Drives the older screens through AppDriver under Robolectric. Each test opens SplashScreen,
 * advances the clock to reach ConnectToActivity, taps Continue to reach StartScreen, and goes on
 * from there to UpgradeScreen or MainServerActivity. Assertions read started intents from the
 * application shadow, dialogs from ShadowDialog, and values from the PrefsStore the app itself
 * writes. Billing results, network state and all-files access are set before the screen that
 * checks them is opened. The server tests then run services and log a client in over a real socket
 * on port 2121.
 */
package evtavik.com.pctomobiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.example.commoncodelibrary.activities.ActivityWebView;
import com.example.commoncodelibrary.activities.TutorialActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import app.main.AppDispatchers;
import app.main.AppUtils;
import app.promo.MessageFragment;
import app.promo.MoreAppsFragment;
import app.promo.OffersFragment;
import app.promo.ShareFragment;
import app.promo.SubscriptionFragment;
import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService;
import evtavik.com.pctomobiletransfer.ftpserver.SessionThread;
import evtavik.com.pctomobiletransfer.receiver.BootReceiver;
import ftp.home.HomeFragment;
import helpers.AppState;
import prefs.PrefsStore;

/** The older screens, each opened as the older chain opens it: SplashScreen -> ConnectToActivity.java -> StartScreen. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    /**
     * Created anew for each test and closed after it; tests call next() to get each screen once
     * the previous one has started it.
     */
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
        // Billing test data is cleared before each test as well as after, so purchases or products
        // from an earlier or failed test don't change what the screens' billing queries report.
        BillingClient.clearTestData();
    }

    @After
    public void tearDown() {
        driver.close();
        BillingClient.clearTestData();
    }

    /**
     * Takes the oldest unread started intent from the application shadow; each call consumes one
     * intent, so later calls see the ones after it, and null means none are left.
     */
    private static Intent nextStarted() {
        return shadowOf(AppDriver.app()).getNextStartedActivity();
    }

    /**
     * Empties the started-intent queue, so a later nextStarted() sees only what the action under
     * test started, not the first-start tutorial or earlier launches.
     */
    private static void drainStarted() {
        while (nextStarted() != null) ;
    }

    /** StartScreen's own error dialog (the Play services dialog may be shown too). */
    private static AlertDialog connectionDialog() {
        // Keeps the last dialog that is still showing and has the dialog_content view, which skips
        // dismissed dialogs and any dialog without that view; null when none matches.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.dialog_content) != null) found = (AlertDialog) d;
        }
        return found;
    }

    private static PrefsStore store() {
        // The same store the screens read and write, so tests can seed values before a screen
        // opens and read back what it wrote.
        return AppDispatchers.INSTANCE.getStoreData();
    }

    /**
     * 2000 ms is the delay after which SplashScreen starts the connect screen, as the splash test
     * checks, so driver.next() then yields that ConnectToActivity.
     */
    private ConnectToActivity openConnectTo() {
        driver.open(SplashScreen.class, new Intent(AppDriver.app(), SplashScreen.class));
        AppDriver.idle(2000);
        return (ConnectToActivity) driver.next();
    }

    /**
     * Continue on the connect screen is what starts StartScreen.
     */
    private StartScreen openStartScreen() {
        ConnectToActivity connect = openConnectTo();
        AppDriver.click(connect, R.id.btnContinue);
        return (StartScreen) driver.next();
    }

    @Test
    public void splashOpensTheOlderConnectScreenAfterTwoSeconds() {
        driver.open(SplashScreen.class, new Intent(AppDriver.app(), SplashScreen.class));
        // 1900 ms is just short of the delay, so nothing may have started yet; the extra 100 ms
        // reaches 2000 and the launch happens.
        AppDriver.idle(1900);
        assertNull(nextStarted());
        AppDriver.idle(100);
        Activity next = driver.next();
        assertEquals(ConnectToActivity.class, next.getClass());
        assertTrue(next.getIntent().getBooleanExtra("isCalledFromSplashOrIntroScreen", false));
    }

    @Test
    public void connectScreenLinksOpenTheWebView() {
        ConnectToActivity connect = openConnectTo();
        // The three arrays are parallel: index i pairs a link view with its URL string and its
        // page title.
        int[] ids = {R.id.fmlLink, R.id.afmLink, R.id.fmpLink};
        String[] links = {connect.getString(R.string.fml_link), connect.getString(R.string.afm_link), connect.getString(R.string.ftp_manager_pro_link)};
        String[] titles = {"FTP Manager Lite", "Auto FTP Manager", "FTP Manager Pro"};
        for (int i = 0; i < 3; i++) {
            TextView text = connect.findViewById(ids[i]);
            Spanned spanned = (Spanned) text.getText();
            ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            // The first clickable span must end exactly where the title does, for example at 16
            // for "FTP Manager Lite".
            assertEquals(titles[i].length(), spanned.getSpanEnd(spans[0]));
            // onClick is called directly, as a tap would, and the intent is read straight after,
            // so each pass checks the intent its own click started.
            spans[0].onClick(text);
            Intent web = nextStarted();
            assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
            assertEquals(links[i], web.getStringExtra("links"));
            assertEquals(titles[i], web.getStringExtra("title"));
        }
        // The download button uses the same web view screen, with the download URL in the same
        // "links" extra.
        AppDriver.click(connect, R.id.downloadFtpButton);
        Intent download = nextStarted();
        assertEquals(ActivityWebView.class.getName(), download.getComponent().getClassName());
        assertEquals(connect.getString(R.string.fmp_download_url), download.getStringExtra("links"));
        // The toolbar title and the phone's download text.
        assertEquals(connect.getString(R.string.app_name), ((Toolbar) connect.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(connect.getString(R.string.download_ftp_link), ((TextView) connect.findViewById(R.id.downloadFtpLink)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void connectScreenOnATablet() {
        ConnectToActivity connect = openConnectTo();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, connect.getRequestedOrientation());
        assertEquals(connect.getString(R.string.download_ftp_link_tab), ((TextView) connect.findViewById(R.id.downloadFtpLink)).getText().toString());
    }

    @Test
    public void connectScreenContinueBackAndTutorial() {
        ConnectToActivity connect = openConnectTo();
        AppDriver.click(connect, R.id.btnTutorial);
        Intent tutorial = nextStarted();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial's VIDEO_ID extra carries the tutorial URL string.
        assertEquals(connect.getString(R.string.pctm_tutorial_url), tutorial.getStringExtra("VIDEO_ID"));
        AppDriver.click(connect, R.id.btnContinue);
        assertEquals(StartScreen.class.getName(), nextStarted().getComponent().getClassName());
        // Continue finishes the connect screen as well as starting StartScreen.
        assertTrue(connect.isFinishing());

        // A second chain is opened because the first connect screen is already finishing; Back
        // here behaves like Continue.
        ConnectToActivity again = openConnectTo();
        again.onBackPressed();
        assertEquals(StartScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void connectScreenBillingWritesThePremiumFlags() {
        // Flags left from an earlier run: the unpaid billing stand-in clears them.
        store().putBoolean("is_premium_monthly_available", true);
        // Both flags start true, so a false result below can only come from the connect screen's
        // billing check.
        store().putBoolean("is_premium_annually_available", true);
        openConnectTo();
        // idle(0) runs the work already queued on the main looper, including the billing results,
        // without moving the clock; the premium checks are only valid after it.
        AppDriver.idle(0);
        assertFalse(AppUtils.INSTANCE.isPremiumSubscribed());
        // A verified purchase of the yearly plan sets it.
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase("premium.y", "token-y", Purchase.PurchaseState.PURCHASED));
        // Opening the connect screen again makes it query billing anew, now with the yearly
        // purchase added.
        openConnectTo();
        AppDriver.idle(0);
        // The yearly product id sets the annual flag, and isPremiumSubscribed then reports true.
        assertTrue(store().getBoolean("is_premium_annually_available", false));
        assertTrue(AppUtils.INSTANCE.isPremiumSubscribed());
    }

    @Test
    public void startScreenStopsTheServerAndCreatesThePasswordOnce() {
        // An unstarted Thread is set as the server thread so that StartScreen finds one, and must
        // then stop the service and clear it to null.
        FTPServerService.Companion.setServerThread(new Thread());
        openStartScreen();
        assertEquals(FTPServerService.class.getName(), shadowOf(AppDriver.app()).getNextStoppedService().getComponent().getClassName());
        assertNull(FTPServerService.Companion.getServerThread());
        String password = store().getString("password", null);
        // The password must be exactly four digits, such as "0427"; it is also the failure
        // message, so a mismatch shows the value.
        assertTrue(password, password.matches("\\d{4}"));
        // The intro (the tutorial) is shown on the first start only.
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Reopening must reuse the stored password rather than make a new one, and must start
        // nothing further.
        openStartScreen();
        assertEquals(password, store().getString("password", null));
        assertNull(nextStarted());
    }

    @Test
    public void startScreenButtonsOpenTheServerScreenWithTheType() throws Exception {
        // A loopback Wi-Fi address lets the Wi-Fi button's check pass; the login tests later
        // connect to this address.
        AppDriver.onWifi("127.0.0.1");
        StartScreen start = openStartScreen();
        AppDriver.click(start, R.id.wifiButton);
        assertEquals(MainServerActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The Wi-Fi button stores type 1 before starting the server screen and finishes
        // StartScreen; the internet button below stores 3.
        assertEquals(1, store().getInt("connectiontype", 0));
        assertTrue(start.isFinishing());
        // Internet with premium: the connect screen's billing finds the paid subscription.
        AppDriver.onMobileData();
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase("premium.m", "token-m", Purchase.PurchaseState.PURCHASED));
        // Without all-files access the server screen shows its permission panel instead of home,
        // as the last server test shows.
        AppDriver.grantAllFilesAccess();
        start = openStartScreen();
        // Discards the intents started while opening, so the next screen taken is the one the
        // internet button starts.
        drainStarted();
        AppDriver.click(start, R.id.internetButton);
        assertEquals(3, store().getInt("connectiontype", 0));
        // With a paid subscription the internet button goes straight to the server screen; without
        // one it opens UpgradeScreen, which openUpgradeScreen relies on.
        MainServerActivity main = (MainServerActivity) driver.next();
        // Lets the fragment transaction commit so the home fragment is in place when it is looked
        // up.
        AppDriver.idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof HomeFragment);
    }

    @Test
    public void startScreenOffersTheSettingsWhenNotConnected() throws Exception {
        // On mobile data only, the Wi-Fi button finds no Wi-Fi and shows StartScreen's error
        // dialog instead of opening the server screen.
        AppDriver.onMobileData();
        StartScreen start = openStartScreen();
        drainStarted();
        AppDriver.click(start, R.id.wifiButton);
        AlertDialog dialog = connectionDialog();
        assertEquals(start.getString(R.string.wifi_internet_error_msg), ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        dialog.findViewById(R.id.btnPositive).performClick();
        // The positive button opens the Wi-Fi settings panel by its action and dismisses the
        // dialog.
        assertEquals("android.settings.panel.action.WIFI", nextStarted().getAction());
        assertFalse(dialog.isShowing());
        AppDriver.click(start, R.id.hotspotButton);
        dialog = connectionDialog();
        // The same dialog layout is reused for the hotspot case, with the positive button's text
        // changed.
        assertEquals(start.getString(R.string.turn_on_Hotspot), ((TextView) dialog.findViewById(R.id.btnPositive)).getText().toString());
        dialog.findViewById(R.id.btnPositive).performClick();
        // The hotspot choice opens the system tethering settings by class name.
        assertEquals("com.android.settings.TetherSettings", nextStarted().getComponent().getClassName());
        // Neither choice finishes StartScreen or starts another screen of the app.
        assertFalse(start.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void startScreenPremiumMarkers() {
        StartScreen start = openStartScreen();
        // With no purchase the premium badge shows; after a yearly purchase a fresh chain hides
        // both the badge and the label.
        assertEquals(View.VISIBLE, start.findViewById(R.id.premiumBadge).getVisibility());
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase("premium.y", "token-y", Purchase.PurchaseState.PURCHASED));
        start = openStartScreen();
        assertEquals(View.GONE, start.findViewById(R.id.premiumBadge).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.premiumLabel).getVisibility());
    }

    @Test
    public void startScreenBackAsksBeforeItExits() {
        StartScreen start = openStartScreen();
        // Drained first, so the final null check covers only what the exit dialog started.
        drainStarted();
        start.onBackPressed();
        assertTrue(start.getExitDialog().isShowing());
        // The negative button dismisses the dialog and leaves StartScreen open.
        start.getExitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(0);
        assertFalse(start.getExitDialog().isShowing());
        assertFalse(start.isFinishing());
        start.onBackPressed();
        // The positive button finishes StartScreen without starting any other screen.
        start.getExitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertTrue(start.isFinishing());
        assertNull(nextStarted());
    }

    /**
     * Mobile data without a subscription makes the internet button open UpgradeScreen and leave
     * StartScreen open, unlike the Wi-Fi path, which finishes it.
     */
    private UpgradeScreen openUpgradeScreen() throws Exception {
        AppDriver.onMobileData();
        StartScreen start = openStartScreen();
        AppDriver.click(start, R.id.internetButton);
        assertFalse(start.isFinishing());
        return (UpgradeScreen) driver.next();
    }

    @Test
    public void upgradeScreenOpensOnTheInternetOfferAndBackLeavesIt() throws Exception {
        UpgradeScreen upgrade = openUpgradeScreen();
        // The page index 4 is passed in the intent and handed on to OffersFragment.
        assertEquals(4, upgrade.getIntent().getIntExtra("page_to_open", 0));
        OffersFragment offers = (OffersFragment) upgrade.getSupportFragmentManager().findFragmentById(R.id.cView);
        assertEquals(4, offers.getOpenPage());
        // The first Back only returns the offers to page 0; the second Back finishes the screen.
        AppDriver.click(upgrade, R.id.backButton);
        // The fragment is looked up again in case Back replaced it.
        offers = (OffersFragment) upgrade.getSupportFragmentManager().findFragmentById(R.id.cView);
        assertEquals(0, offers.getOpenPage());
        assertFalse(upgrade.isFinishing());
        AppDriver.click(upgrade, R.id.backButton);
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void upgradeScreenBuysTheYearlyPlan() throws Exception {
        // Products are added before the screen opens so its price query finds them; each button's
        // text then contains its price.
        BillingClient.addTestProduct(new ProductDetails("premium.m", BillingClient.ProductType.SUBS, "1.99"));
        BillingClient.addTestProduct(new ProductDetails("premium.y", BillingClient.ProductType.SUBS, "9.99"));
        UpgradeScreen upgrade = openUpgradeScreen();
        AppDriver.idle(0);
        assertTrue(((TextView) upgrade.findViewById(R.id.yearlyButton)).getText().toString().contains("9.99"));
        assertTrue(((TextView) upgrade.findViewById(R.id.monthlyButton)).getText().toString().contains("1.99"));
        AppDriver.click(upgrade, R.id.yearlyButton);
        // Tapping only launches the purchase flow; premium stays false until the purchase result
        // is delivered.
        assertFalse(AppUtils.INSTANCE.isPremiumSubscribed());
        // Expected true here because the tap launched a flow that takes the result; the unpaid
        // test below expects false.
        assertTrue(BillingClient.completeTestPurchase(new Purchase("premium.y", "token-y", Purchase.PurchaseState.PURCHASED)));
        AppDriver.idle(0);
        assertTrue(store().getBoolean("is_premium_annually_available", false));
        // After the purchase the screen returns to StartScreen and finishes.
        assertEquals(StartScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void upgradeScreenUnpaidBillingLaunchesNoPurchase() throws Exception {
        // No products are added, so both buttons have no product to buy and no purchase flow
        // starts.
        UpgradeScreen upgrade = openUpgradeScreen();
        AppDriver.idle(0);
        AppDriver.click(upgrade, R.id.monthlyButton);
        AppDriver.click(upgrade, R.id.yearlyButton);
        AppDriver.idle(0);
        assertFalse(BillingClient.completeTestPurchase(new Purchase("premium.m", "token-m", Purchase.PurchaseState.PURCHASED)));
        assertFalse(AppUtils.INSTANCE.isPremiumSubscribed());
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void upgradeScreenOfflineShowsTheMessage() throws Exception {
        UpgradeScreen upgrade = openUpgradeScreen();
        ConnectivityManager cm = AppDriver.app().getSystemService(ConnectivityManager.class);
        // A null active network makes the screen treat the phone as offline when the button is
        // tapped.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver.click(upgrade, R.id.yearlyButton);
        // The offline message uses the AppCompat dialog class, unlike StartScreen's platform
        // dialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(upgrade.getString(R.string.your_internet_connection_is_unavailable), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK returns to StartScreen and finishes the upgrade screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertEquals(StartScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(upgrade.isFinishing());
    }

    private MainServerActivity openMainServer() throws Exception {
        // Sets all three conditions for the home page of the server screen: file access, Wi-Fi,
        // and a tap on the Wi-Fi button.
        AppDriver.grantAllFilesAccess();
        AppDriver.onWifi("127.0.0.1");
        StartScreen start = openStartScreen();
        AppDriver.click(start, R.id.wifiButton);
        return (MainServerActivity) driver.next();
    }

    @Test
    public void mainServerOpensHomeWithTheBanner() throws Exception {
        MainServerActivity main = openMainServer();
        AppDriver.idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof HomeFragment);
        // AdMob fails to load, so the house banner is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ads).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgAd).getVisibility());
    }

    /**
     * Selects a drawer item through the menu as a tap would, runs queued work so any fragment
     * transaction commits, and returns whatever fragment is in fl_fragment.
     */
    private static Fragment page(MainServerActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        AppDriver.idle(0);
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    @Test
    public void mainServerDrawerPages() throws Exception {
        MainServerActivity main = openMainServer();
        drainStarted();
        // The ads container is held across page changes: shown on share and home, hidden on more
        // apps and feedback.
        View ads = main.findViewById(R.id.ll_ads);
        assertTrue(page(main, R.id.nav_about) instanceof MessageFragment);
        assertEquals(main.getString(R.string.about_us), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        // Back from the about page returns to home.
        main.onBackPressed();
        AppDriver.idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof HomeFragment);
        assertTrue(page(main, R.id.nav_share) instanceof ShareFragment);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(page(main, R.id.nav_more_apps) instanceof MoreAppsFragment);
        assertEquals(View.GONE, ads.getVisibility());
        assertTrue(page(main, R.id.nav_feedback) instanceof SubscriptionFragment);
        assertEquals(View.GONE, ads.getVisibility());
        assertTrue(page(main, R.id.nav_home) instanceof HomeFragment);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // Tutorial, forum and upgrade start other activities instead of swapping fragments, and
        // the server screen stays open.
        page(main, R.id.nav_tutorial);
        assertEquals(main.getString(R.string.pctm_tutorial_url), nextStarted().getStringExtra("VIDEO_ID"));
        page(main, R.id.nav_support_forum);
        Intent forum = nextStarted();
        assertEquals(ActivityWebView.class.getName(), forum.getComponent().getClassName());
        assertEquals(main.getString(R.string.support_forum), forum.getStringExtra("title"));
        page(main, R.id.nav_upgrade);
        assertEquals(UpgradeScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainServerAsksBeforeItDisconnectsTheClientAndBackReturns() throws Exception {
        MainServerActivity main = openMainServer();
        drainStarted();
        // A true CHANGE_STATUS marks a client as connected, so leaving asks for confirmation
        // first.
        SessionThread.Companion.setCHANGE_STATUS(true);
        page(main, R.id.nav_connection_method);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question is formatted with the app name from HomeFragment.
        assertEquals(main.getString(R.string.do_you_want_to_disconnect_the_client, HomeFragment.Companion.getAppName()),
                ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        // No dismisses the dialog and starts nothing.
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing());
        assertNull(nextStarted());
        page(main, R.id.nav_connection_method);
        // Yes clears the session flag, sets AppState.state to 1, finishes the server screen and
        // opens StartScreen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertFalse(SessionThread.Companion.getCHANGE_STATUS());
        assertEquals(1, AppState.state);
        assertTrue(main.isFinishing());
        // StartScreen opened from the server screen: Back reopens the server with the stored type.
        StartScreen start = (StartScreen) driver.next();
        drainStarted();
        // With state 1, Back reopens the server screen with the stored type 1 and resets the state
        // to 0.
        start.onBackPressed();
        assertEquals(MainServerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, store().getInt("connectiontype", 0));
        assertEquals(0, AppState.state);
        assertTrue(start.isFinishing());
    }

    /** The receiver the server screen registered for itself. */
    private static BootReceiver bootReceiver() {
        // Looks through all receivers registered on the application and returns the first
        // BootReceiver.
        for (ShadowApplication.Wrapper w : shadowOf(AppDriver.app()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof BootReceiver) {
                // Its actions are the app's own, so it must not be open to other apps (API 34+).
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
                return (BootReceiver) w.broadcastReceiver;
            }
        }
        // Fails the test when the server screen registered no BootReceiver.
        throw new AssertionError("no BootReceiver registered");
    }

    @Test
    public void bootReceiverStopAndExitReachTheServerScreen() throws Exception {
        MainServerActivity main = openMainServer();
        drainStarted();
        // Nothing in the app sends "stop" or "exit" to BootReceiver (the server's notification goes
        // to NotificationReceiver), so the test hands them to the receiver the screen registered.
        // Stop: the client's session ends and the screen goes back to StartScreen, without asking.
        SessionThread.Companion.setCHANGE_STATUS(true);
        // onReceive is called directly, with the action as the only content of the intent.
        bootReceiver().onReceive(AppDriver.app(), new Intent("stop"));
        AppDriver.idle(0);
        assertFalse(SessionThread.Companion.getCHANGE_STATUS());
        assertEquals(StartScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Exit: the notifications go and the task ends, with no screen opened.
        main = openMainServer();
        drainStarted();
        NotificationManager nm = AppDriver.app().getSystemService(NotificationManager.class);
        // A notification is posted first so the exit can be seen removing it, leaving zero.
        nm.notify(7, new Notification());
        bootReceiver().onReceive(AppDriver.app(), new Intent("exit"));
        AppDriver.idle(0);
        assertNull(nextStarted());
        assertTrue(main.isFinishing());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void mainServerWithoutAllFilesAccessShowsThePanelAndTheGrantStartsTheServer() throws Exception {
        AppDriver.onWifi("127.0.0.1");
        StartScreen start = openStartScreen();
        AppDriver.click(start, R.id.wifiButton);
        MainServerActivity main = (MainServerActivity) driver.next();
        // Without all-files access the permission panel appears; waitFor is given 5000 ms for it
        // to become visible.
        AppDriver.waitFor("the permission panel", 5000, () -> main.findViewById(R.id.layoutPermission).getVisibility() == View.VISIBLE);
        drainStarted();
        AppDriver.click(main, R.id.btnGrantPermission);
        // The settings intent is kept so its result can be delivered back to the screen.
        Intent settings = nextStarted();
        // Access is granted before the result arrives, so the screen's check on return finds it.
        AppDriver.grantAllFilesAccess();
        // RESULT_OK is handed to the activity as if it came from settings; the screen then starts
        // the server, the services are run, and a login proves it accepts clients.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        AppDriver.idle(0);
        driver.runServices();
        logIn().close();
    }

    /** A PC client logs in (the server's banner ends in a bare LF, so a plain socket reads it). */
    private static Socket logIn() throws Exception {
        // A one-element array, because the lambda can't assign to a local variable.
        Socket[] socket = new Socket[1];
        AppDriver.waitFor("the server", 10000, () -> {
            try {
                // The connection is refused until the server listens; returning false lets waitFor
                // try again within its 10000 ms.
                socket[0] = new Socket("127.0.0.1", 2121);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        Socket client = socket[0];
        // A 10-second read timeout makes a silent server fail the test instead of hanging it.
        client.setSoTimeout(10000);
        BufferedReader replies = new BufferedReader(new InputStreamReader(client.getInputStream()));
        // 220 is the FTP greeting sent on connect.
        assertTrue(replies.readLine().startsWith("220"));
        // USER and PASS go in one write, each ended by CRLF, with the password read from the
        // store.
        client.getOutputStream().write(("USER pc\r\nPASS " + store().getString("password", null) + "\r\n").getBytes());
        // 331 asks for the password and 230 confirms the login.
        assertTrue(replies.readLine().startsWith("331"));
        assertTrue(replies.readLine().startsWith("230"));
        return client;
    }

    @Test
    public void mainServerTellsTheServerWhenTheClientsNetworkIsLost() throws Exception {
        openMainServer();
        driver.runServices();
        Socket client = logIn();
        NotificationManager nm = AppDriver.app().getSystemService(NotificationManager.class);
        // The notification's sort key is used as the server's status marker.
        AppDriver.waitFor("the connected notification", 5000, () -> "connected".equals(serverNotification(nm)));
        // Wi-Fi is lost: the client is marked gone and the notification waits again.
        AppDriver.onMobileData();
        // After switching to mobile data, the connectivity broadcast is sent so the screen reacts
        // to the change.
        AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle(0);
        assertFalse(SessionThread.Companion.getCHANGE_STATUS());
        assertEquals("waiting", serverNotification(nm));
        client.close();
    }

    /**
     * Returns the sort key of the first notification, or null when none is posted.
     */
    private static String serverNotification(NotificationManager nm) {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0).getSortKey();
    }
}
