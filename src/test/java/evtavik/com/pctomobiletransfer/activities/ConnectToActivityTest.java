/*
 * Drives the connect screen through Robolectric the way a user reaches it. Each test launches
 * FirstScreen, runs the looper for two seconds until the app moves on, and takes the started
 * ConnectToActivity from the test's AppDriver. Tests then tap links, buttons and back, and check
 * the next started intent, its extras and whether the screen is finishing. The billing tests seed
 * the store flags and BillingClient's test purchases before opening the screen, so the screen's
 * purchase check sees them.
 */
package evtavik.com.pctomobiletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.example.commoncodelibrary.activities.ActivityWebView;
import com.example.commoncodelibrary.activities.TutorialActivity;

import java.lang.reflect.Constructor;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUserManager;

import app.main.AppDispatchers;
import billing.PurchaseManager2;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectToActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own driver and
     * its own launched activities.
     */
    private final AppDriver driver = new AppDriver();

    /** The user waits on FirstScreen until the app opens the connect screen. */
    private Activity openConnectTo() {
        driver.launch(FirstScreen.class);
        // FirstScreen starts the connect screen only after a delay, so the clock is moved two
        // seconds before the newly started activity is taken.
        AppDriver.idle(2000);
        return driver.next();
    }

    private static void back(Activity screen) {
        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        // Lets work posted by the back handler run before the caller checks whether the screen
        // finishes.
        AppDriver.idle(0);
    }

    private static String string(int id) {
        return AppDriver.app().getString(id);
    }

    /** Taps the link at the start of the text view, as LinkMovementMethod does, and opens the page. */
    private Activity tapLink(Activity screen, int id, String link, String title) {
        TextView view = screen.findViewById(id);
        // The link text may be set after start-up, so this polls for up to five seconds until the
        // view holds a Spanned; the cast on the next line depends on it.
        AppDriver.waitFor("the link", 5000, () -> view.getText() instanceof Spanned);
        Spanned text = (Spanned) view.getText();
        // Only the first ClickableSpan is taken. The asserts require it to start at index 0 and to
        // cover exactly the title, so a title of n characters must end the span at n.
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(0, text.getSpanStart(span));
        assertEquals(title, text.subSequence(0, text.getSpanEnd(span)).toString());
        // The click must start ActivityWebView, which is checked by its toolbar title and by the
        // URL its WebView last loaded.
        span.onClick(view);
        Activity page = driver.next();
        assertEquals(ActivityWebView.class, page.getClass());
        assertEquals(title, ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        return page;
    }

    @Test
    public void linkTextsOpenTheirPagesInTheWebView() {
        Activity screen = openConnectTo();
        // The second argument is the string resource the WebView must load and the third is the
        // expected title; both links are tapped on the same screen.
        tapLink(screen, R.id.fmlLink, string(R.string.fml_playstore_common_code_title), "FTP Manager Lite");
        tapLink(screen, R.id.afmLink, string(R.string.afm_playstore_common_code_title), "Auto FTP Manager");
        driver.close();
    }

    @Test
    public void tutorialOpensTheTutorialVideo() {
        Activity screen = openConnectTo();
        AppDriver.click(screen, R.id.btnTutorial);
        Activity tutorial = driver.next();
        assertEquals(TutorialActivity.class, tutorial.getClass());
        // The tutorial string resource must be both the VIDEO_ID extra and the URL the WebView
        // loads, which ties the extra to what is shown.
        assertEquals(string(R.string.tutorial_video_ftp), tutorial.getIntent().getStringExtra("VIDEO_ID"));
        assertEquals(string(R.string.tutorial_title), ((Toolbar) tutorial.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(string(R.string.tutorial_video_ftp), shadowOf((WebView) tutorial.findViewById(R.id.webView)).getLastLoadedUrl());
        driver.close();
    }

    private static void assertOpensConnectionMethod(Activity screen) {
        // getNextStartedActivity removes the intent it returns from the queue, so this must run
        // right after the action that starts ConnectionMethodActivity.
        Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(ConnectionMethodActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false, so the assert also fails when the extra is missing.
        assertTrue(next.getBooleanExtra("isCalledFromSplashOrIntroScreen", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void continueAndBackOpenTheConnectionMethods() {
        Activity screen = openConnectTo();
        AppDriver.click(screen, R.id.btnContinue);
        assertOpensConnectionMethod(screen);
        // The first screen is already finishing, so back is tested on a freshly opened one.
        screen = openConnectTo();
        back(screen);
        assertOpensConnectionMethod(screen);
        driver.close();
    }

    @Test
    public void inAWorkProfileContinueExplainsAndOkFinishes() {
        UserManager users = AppDriver.app().getSystemService(UserManager.class);
        // Registering user 0 with the profile and managed-profile flags makes the app's
        // work-profile check see a work profile.
        shadowOf(users).addUser(0, "work", ShadowUserManager.FLAG_PROFILE | ShadowUserManager.FLAG_MANAGED_PROFILE);
        Activity screen = openConnectTo();
        AppDriver.click(screen, R.id.btnContinue);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In a work profile Continue shows an explanation instead of leaving, and the screen stays
        // until OK is pressed.
        assertFalse(screen.isFinishing());
        assertEquals(string(R.string.txt_prof_res_prefix), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
        // A null intent means nothing was started: in a work profile both OK and back finish the
        // screen without opening ConnectionMethodActivity.
        assertEquals(null, shadowOf(AppDriver.app()).getNextStartedActivity());
        screen = openConnectTo();
        back(screen);
        assertTrue(screen.isFinishing());
        assertEquals(null, shadowOf(AppDriver.app()).getNextStartedActivity());
        driver.close();
    }

    private static boolean flag(String key) {
        // Missing keys read as false, so a flag counts as set only when it is stored as true.
        return AppDispatchers.storeData.getBoolean(key, false);
    }

    @Test
    public void billingClearsPremiumWithoutAPaidSubscriptionAndRestoresPaidOnes() {
        // Both premium flags start true. With no test purchases, the purchase check that runs when
        // the screen opens must clear them and leave ad-free unset.
        AppDispatchers.storeData.putBoolean("is_premium_monthly_available", true);
        AppDispatchers.storeData.putBoolean("is_premium_annually_available", true);
        openConnectTo();
        AppDriver.idle(0);
        assertFalse(flag("is_premium_monthly_available"));
        assertFalse(flag("is_premium_annually_available"));
        assertFalse(flag("is_ad_free_service_available"));

        // An annual subscription and an ad-free in-app item. The asserts below show they set the
        // annual and ad-free flags, while the monthly flag stays false.
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase("premium.y", "t1", Purchase.PurchaseState.PURCHASED));
        BillingClient.addTestPurchase(BillingClient.ProductType.INAPP, new Purchase("adfree", "t2", Purchase.PurchaseState.PURCHASED));
        openConnectTo();
        AppDriver.idle(0);
        assertTrue(flag("is_premium_annually_available"));
        assertTrue(flag("is_ad_free_service_available"));
        assertFalse(flag("is_premium_monthly_available"));
        driver.close();
    }

    @Test
    public void aPurchaseWhileTheScreenIsOpenRestartsIt() throws Exception {
        Activity screen = openConnectTo();
        AppDriver.idle(0);
        // Play owns the new purchase from now on and tells the open screen's client of it.
        Purchase bought = new Purchase("premium.m", "t3", Purchase.PurchaseState.PURCHASED);
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, bought);
        // The two-argument BillingResult constructor is reached by reflection and made accessible,
        // so an OK result can be handed to the listener that PurchaseManager2 exposes.
        Constructor<BillingResult> ok = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        ok.setAccessible(true);
        PurchaseManager2.INSTANCE.getPurchaseListener().onPurchasesUpdated(ok.newInstance(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(bought));
        AppDriver.idle(0);
        // The listener sets the monthly flag at once, but the open screen keeps running until it
        // resumes.
        assertTrue(flag("is_premium_monthly_available"));
        assertFalse(screen.isFinishing());
        // The user comes back from Play's purchase sheet.
        driver.activities.get(driver.activities.size() - 1).pause().resume();
        assertTrue(screen.isFinishing());
        Activity again = driver.next();
        assertEquals(ConnectToActivity.class, again.getClass());
        AppDriver.idle(0);
        // The restarted screen stays open. Its own purchase check keeps the monthly flag because
        // the purchase was also added to the test data.
        assertFalse(again.isFinishing());
        assertTrue(flag("is_premium_monthly_available"));
        driver.close();
    }
}
