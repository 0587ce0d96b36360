/*
 * Robolectric tests of the upgrade screen reached from the launcher through the mobile-data card.
 * openUpgrade resets the billing test data and, if asked, adds the two subscription products. It
 * then marks the device online and walks the activities until UpgradeScreen is on top. Each test
 * clicks, completes test purchases and checks views, the stored premium flags and the next started
 * activity, and calls driver.close() as its last step.
 */
package evtavik.com.pctomobiletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.main.AppDispatchers;
import app.promo.OffersFragment;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;

@RunWith(RobolectricTestRunner.class)
public class UpgradeScreenTest {
    /**
     * One driver per test instance; every test opens its screens through it and closes it as its
     * final step.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * From the launcher to the Internet card, online without premium; Play sells the two plans
     * when withPlans.
     */
    private Activity openUpgrade(boolean withPlans) throws Exception {
        // Cleared first so products added by an earlier call do not linger;
        // offlineThePurchaseWaitsForTheNetworkAndWithoutPlansItSaysTryAgain opens with plans and
        // then without them in one test.
        BillingClient.clearTestData();
        if (withPlans) {
            // Both products are subscriptions, and their price strings feed the plan buttons:
            // $9.99 becomes "$9.99 / year" in pricesComeFromThePlansPlayLoads.
            BillingClient.addTestProduct(new ProductDetails("premium.m", BillingClient.ProductType.SUBS, "$1.99"));
            BillingClient.addTestProduct(new ProductDetails("premium.y", BillingClient.ProductType.SUBS, "$9.99"));
        }
        // Set before launch so the screens see a network from the start.
        AppDriver.onMobileData();
        driver.launch(FirstScreen.class);
        // Lets 2000 ms of scheduled looper work run first; the activity clicked next is whichever
        // one the launcher has started by then.
        AppDriver.idle(2000);
        AppDriver.click(driver.next(), R.id.btnContinue);
        Activity methods = driver.next();
        AppDriver.click(methods, R.id.cvMobile);
        Activity screen = driver.next();
        // Fails the test early if the card led anywhere other than UpgradeScreen.
        assertEquals(UpgradeScreen.class, screen.getClass());
        // Runs the tasks queued while the screen started, so billing results and plan labels are
        // in place before the caller reads them.
        AppDriver.idle(0);
        return screen;
    }

    private static String string(int id) {
        return AppDriver.app().getString(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True when either plan's flag is stored; missing keys count as false, so an untouched store
     * reads as no premium.
     */
    private static boolean premium() {
        return AppDispatchers.storeData.getBoolean("is_premium_monthly_available", false)
                || AppDispatchers.storeData.getBoolean("is_premium_annually_available", false);
    }

    @Test
    public void showsThePlansAndFeaturesAndCloseOrBackLeaves() throws Exception {
        Activity screen = openUpgrade(false);
        OffersFragment offers = (OffersFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        ViewGroup list = screen.findViewById(R.id.offersList);
        // Entries 1-5 of PlanCatalog, then the free/premium table: a header and 5 features.
        assertEquals(11, list.getChildCount());
        assertEquals(string(R.string.write_lines_on_screen), ((TextView) list.getChildAt(0).findViewById(R.id.offerTitle)).getText().toString());
        // Index 3 is the fourth offer entry, the one whose badge must be visible.
        View internet = list.getChildAt(3);
        assertEquals(string(R.string.on_screen_broadcasting), ((TextView) internet.findViewById(R.id.offerTitle)).getText().toString());
        assertEquals(View.VISIBLE, internet.findViewById(R.id.offerBadge).getVisibility());
        // The header sits at index 5, so the features take 6 to 10, and index 9 is the fourth
        // feature, matching offer entry 3.
        View internetFeature = list.getChildAt(9);
        assertEquals(string(R.string.on_screen_broadcasting), ((TextView) internetFeature.findViewById(R.id.featureTitle)).getText().toString());
        assertEquals(string(R.string.offer_not_included), ((TextView) internetFeature.findViewById(R.id.featureFree)).getText().toString());
        assertEquals(string(R.string.offer_included), ((TextView) internetFeature.findViewById(R.id.featurePremium)).getText().toString());

        // An entry opens on its own page; Close goes back to the offers, then leaves.
        internet.performClick();
        list = screen.findViewById(R.id.offersList);
        // Opening an entry replaces the list with that entry alone, its description shown.
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.offerDescription).getVisibility());
        // Pages count from 1: the entry at index 3 reports page 4.
        assertEquals(4, offers.getOpenPage());
        AppDriver.click(screen, R.id.closeButton);
        // The first Close only returns to the full list; the second, with no page open, finishes
        // the activity.
        assertFalse(screen.isFinishing());
        assertEquals(11, ((ViewGroup) screen.findViewById(R.id.offersList)).getChildCount());
        AppDriver.click(screen, R.id.closeButton);
        assertTrue(screen.isFinishing());

        // A fresh screen checks that a back press also leaves directly from the list.
        screen = openUpgrade(false);
        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        driver.close();
    }

    @Test
    public void pricesComeFromThePlansPlayLoads() throws Exception {
        Activity screen = openUpgrade(false);
        // With no products loaded, the buttons keep their plain string resources.
        assertEquals(string(R.string.yearly_plan), text(screen, R.id.yearlyButton));
        assertEquals(string(R.string.monthly_plan), text(screen, R.id.monthlyButton));
        screen = openUpgrade(true);
        // With products, each label is the loaded price plus a period suffix.
        assertEquals("$9.99 / year", text(screen, R.id.yearlyButton));
        assertEquals("$1.99 / month", text(screen, R.id.monthlyButton));
        driver.close();
    }

    @Test
    public void onlyAPaidPurchaseMakesPremiumAndOpensTheInternetServer() throws Exception {
        Activity screen = openUpgrade(true);
        // Monthly opens Play's purchase flow; the payment stays pending: nothing changes.
        AppDriver.click(screen, R.id.monthlyButton);
        // True means a purchase flow was open to complete; a PENDING state must leave both flags
        // unset and the screen open.
        assertTrue(BillingClient.completeTestPurchase(new Purchase("premium.m", "m1", Purchase.PurchaseState.PENDING)));
        AppDriver.idle(0);
        assertFalse(premium());
        assertFalse(screen.isFinishing());
        // Yearly, paid: the flag is set and the screen goes on to the internet connection.
        AppDriver.idle(1000);
        AppDriver.click(screen, R.id.yearlyButton);
        assertTrue(BillingClient.completeTestPurchase(new Purchase("premium.y", "y1", Purchase.PurchaseState.PURCHASED)));
        AppDriver.idle(0);
        // After the paid premium.y purchase the annual key must be set.
        assertTrue(AppDispatchers.storeData.getBoolean("is_premium_annually_available", false));
        // The screen hands on by starting MainServerActivity and finishing itself; connectiontype
        // is stored as 3 along the way.
        Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(MainServerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, AppDispatchers.storeData.getInt("connectiontype", 0));
        assertTrue(screen.isFinishing());
        driver.close();
    }

    @Test
    public void offlineThePurchaseWaitsForTheNetworkAndWithoutPlansItSaysTryAgain() throws Exception {
        Activity screen = openUpgrade(true);
        ConnectivityManager cm = AppDriver.app().getSystemService(ConnectivityManager.class);
        // Empty capabilities leave the active network with nothing usable, so the app sees itself
        // as offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        AppDriver.click(screen, R.id.yearlyButton);
        // False: offline, the click opened no purchase flow, so there was nothing to complete.
        assertFalse(BillingClient.completeTestPurchase(new Purchase("premium.y", "y2", Purchase.PurchaseState.PENDING)));
        // The network comes back: the purchase goes on by itself.
        AppDriver.onMobileData();
        // The connectivity broadcast resumes the waiting purchase; idle(0) then runs the work it
        // queued.
        AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle(0);
        // A flow is now open, so the same pending purchase can be completed.
        assertTrue(BillingClient.completeTestPurchase(new Purchase("premium.y", "y2", Purchase.PurchaseState.PENDING)));

        // Online, but Play has no plans to sell: billing is set up again, then the user is asked to retry.
        screen = openUpgrade(false);
        AppDriver.click(screen, R.id.yearlyButton);
        // The latest dialog is the one the click raised, and its message must be the retry text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.billing_not_ready_try_again), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(premium());
        driver.close();
    }
}
