/*
 * Exercises the connection-method screen, reached from the launcher through FirstScreen, the
 * connect screen and Continue. Helpers fake the network state with Robolectric shadows: Wi-Fi off
 * with empty capabilities, a hotspot reported by replacing WifiManager's service with a proxy, or
 * Wi-Fi and mobile data through AppDriver. Each card tap either shows a dialog for the missing
 * network with a settings button, or starts MainServerActivity after storing connection type 1 for
 * Wi-Fi, 2 for hotspot or 3 for internet. Other tests cover the generated password, the exit
 * confirmation, the notification permission, missing Play services and the premium-only markers.
 */
package evtavik.com.pctomobiletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import app.main.AppDispatchers;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMethodActivityTest {
    private final AppDriver driver = new AppDriver();

    /** From the launcher: FirstScreen, 2 s, ConnectToActivity, Continue. */
    private Activity openMethods() {
        driver.launch(FirstScreen.class);
        AppDriver.idle(2000);
        AppDriver.click(driver.next(), R.id.btnContinue);
        Activity screen = driver.next();
        // Lets the method screen's start-up work run, so tests see its dialogs, permission request
        // and stored values.
        AppDriver.idle(0);
        return screen;
    }

    private static String string(int id) {
        return AppDriver.app().getString(id);
    }

    private static ConnectivityManager connectivity() {
        return AppDriver.app().getSystemService(ConnectivityManager.class);
    }

    /** Wi-Fi off, no hotspot, and the active network without internet. */
    private static void offline() {
        AppDriver.app().getSystemService(WifiManager.class).setWifiEnabled(false);
        // Empty NetworkCapabilities on the active network give it no transport and no internet
        // capability, so the screen sees the device as offline even though a network object
        // exists.
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /** The phone's hotspot is on (the Wi-Fi service reports WIFI_AP_STATE_ENABLED). */
    private static void hotspotOn() throws Exception {
        // IWifiManager is not part of the public API, so it is loaded by name. The proxy answers
        // getWifiApEnabledState with 13 and every other method with null.
        Class<?> service = Class.forName("android.net.wifi.IWifiManager");
        Object on = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? 13 : null);
        // WifiManager asks the object in its mService field, so replacing the field changes what
        // the app's WifiManager reports.
        ReflectionHelpers.setField(AppDriver.app().getSystemService(WifiManager.class), "mService", on);
    }

    private static void assertOpensServer(Activity screen, int type) {
        Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(MainServerActivity.class.getName(), next.getComponent().getClassName());
        // The type is read with a default of 0, which the internet test also relies on to show
        // that no type was stored.
        assertEquals(type, AppDispatchers.storeData.getInt("connectiontype", 0));
        assertTrue(screen.isFinishing());
    }

    /** The card's dialog shows the text, the icon and the settings button of that network. */
    private static Dialog assertNetworkDialog(int text, int icon, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The three network dialogs share one layout, so they are told apart by text, icon and
        // button label. The icon is matched by the resource id its drawable was created from.
        assertEquals(string(text), ((TextView) dialog.findViewById(R.id.textview_wifi)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) dialog.findViewById(R.id.imageview_wifi)).getDrawable()).getCreatedFromResId());
        assertEquals(string(button), ((TextView) dialog.findViewById(R.id.open_settings)).getText().toString());
        return dialog;
    }

    @Test
    public void createsThePasswordOnceAndSetsTheStoragePath() {
        openMethods();
        // The password is written in the background, so the test polls for up to five seconds
        // before reading it.
        AppDriver.waitFor("the password", 5000, () -> AppDispatchers.storeData.getString("password", null) != null);
        String password = AppDispatchers.storeData.getString("password", null);
        // The pattern accepts four digits without a leading zero, that is 1000 to 9999. The
        // password itself is passed as the failure message.
        assertTrue(password, password.matches("[1-9][0-9]{3}"));
        AppDriver.waitFor("the storage path", 5000, () -> "storage/emulated/0".equals(AppDispatchers.storeData.getString("select_storage_path_", null)));
        // Opening the screen again and idling half a second must keep the first password, so a
        // password is created only when none is stored.
        openMethods();
        AppDriver.idle(500);
        assertEquals(password, AppDispatchers.storeData.getString("password", null));
        driver.close();
    }

    @Test
    public void wifiCardOpensTheServerOnWifiAndOtherwiseTheWifiSettings() throws Exception {
        offline();
        Activity screen = openMethods();
        AppDriver.click(screen, R.id.cvWifi);
        // Offline, the Wi-Fi card shows the enable-Wi-Fi dialog instead of starting the server.
        Dialog dialog = assertNetworkDialog(R.string.enable_wifi_to_connect, R.drawable.wifi_icon, R.string.open_wifi_settings);
        dialog.findViewById(R.id.open_settings).performClick();
        // The settings button starts the Wi-Fi settings panel and closes the dialog, while the
        // method screen keeps running.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(AppDriver.app()).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());

        // With Wi-Fi connected, a new screen's Wi-Fi card goes straight to the server with type 1.
        AppDriver.onWifi("127.0.0.1");
        screen = openMethods();
        AppDriver.click(screen, R.id.cvWifi);
        assertOpensServer(screen, 1);
        driver.close();
    }

    @Test
    public void hotspotCardOpensTheServerWithTheHotspotOnAndOtherwiseItsSettings() throws Exception {
        Activity screen = openMethods();
        // No hotspot was set up, so the hotspot card shows the hotspot-disabled dialog; cancel
        // only closes it.
        AppDriver.click(screen, R.id.cvhotspot);
        Dialog dialog = assertNetworkDialog(R.string.hotspot_is_disabled, R.drawable.hotspot_icon, R.string.open_hotspot_settings);
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        Thread.sleep(1000); // the card drops taps closer than 1 s
        AppDriver.click(screen, R.id.cvhotspot);
        dialog = assertNetworkDialog(R.string.hotspot_is_disabled, R.drawable.hotspot_icon, R.string.open_hotspot_settings);
        dialog.findViewById(R.id.open_settings).performClick();
        // The first choice is the system tether settings component. It starts here because
        // Robolectric does not check activities by default.
        assertEquals("com.android.settings.TetherSettings", shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
        // A settings app without the tether screen: its main page opens instead
        shadowOf(AppDriver.app()).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(settings, filter);
        Thread.sleep(1000);
        AppDriver.click(screen, R.id.cvhotspot);
        assertNetworkDialog(R.string.hotspot_is_disabled, R.drawable.hotspot_icon, R.string.open_hotspot_settings)
                .findViewById(R.id.open_settings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(AppDriver.app()).getNextStartedActivity().getAction());
        // Checking is switched off again so that later starts in this test are not rejected.
        shadowOf(AppDriver.app()).checkActivities(false);

        // With the proxy reporting the hotspot on, a new screen's hotspot card starts the server
        // with type 2.
        hotspotOn();
        screen = openMethods();
        AppDriver.click(screen, R.id.cvhotspot);
        assertOpensServer(screen, 2);
        driver.close();
    }

    @Test
    public void internetCardNeedsANetworkAndPremium() throws Exception {
        offline();
        Activity screen = openMethods();
        AppDriver.click(screen, R.id.cvMobile);
        Dialog dialog = assertNetworkDialog(R.string.mobile_data_disabled, R.drawable.mobile_data_icon, R.string.open_mobile_settings);
        // The network comes: the dialog closes by itself.
        AppDriver.onMobileData();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onAvailable(connectivity().getActiveNetwork());
        }
        AppDriver.idle(0);
        assertFalse(dialog.isShowing());

        // Online without premium: the upgrade screen, and this one stays.
        Thread.sleep(1000);
        AppDriver.click(screen, R.id.cvMobile);
        // Without a premium flag the internet card opens UpgradeScreen with the flag to go on to
        // broadcasting. This screen stays open and no connection type is stored.
        Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(UpgradeScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_to_open_broadcasting_screen", false));
        assertFalse(screen.isFinishing());
        assertEquals(0, AppDispatchers.storeData.getInt("connectiontype", 0));

        // With premium (ConnectToActivity has checked the purchases by now): the server, type 3.
        AppDispatchers.storeData.putBoolean("is_premium_monthly_available", true);
        Thread.sleep(1000);
        AppDriver.click(screen, R.id.cvMobile);
        assertOpensServer(screen, 3);
        driver.close();
    }

    @Test
    public void backAsksBeforeItExits() {
        Activity screen = openMethods();
        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.exit_app_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(string(R.string.exit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(string(R.string.do_not_exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertTrue(screen.isFinishing());
        // The screen closes cleanly: its network callback and hotspot receiver come off.
        driver.activities.get(driver.activities.size() - 1).pause().stop().destroy();
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        driver.close();
    }

    @Test
    public void asksForNotificationsAndExplainsADenial() {
        Activity screen = openMethods();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The notification request uses code 14, and the same code is passed back to
        // onRequestPermissionsResult.
        assertEquals(14, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The user denies; the system would show the rationale.
        shadowOf(AppDriver.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        screen.onRequestPermissionsResult(14, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AppDriver.idle(0);
        assertTrue(AppDispatchers.storeData.getBoolean("np_Denied", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.media_play_back_permission_description), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK on the explanation asks again. The request is compared by identity, so a new request
        // object proves a second ask.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertTrue(shadowOf(screen).getLastRequestedPermission() != request);
        // Once denied, a later start does not ask again.
        assertNull(shadowOf(openMethods()).getLastRequestedPermission());
        driver.close();
    }

    @Test
    public void withoutPlayServicesSaysSoAndSkipsTheUpdate() {
        Activity screen = openMethods();
        // The security provider cannot be installed: Play's own dialog tells the user, OK closes it.
        FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
        // The Play services error dialog is added as a fragment after start-up, so the test polls
        // for its tag.
        AppDriver.waitFor("the Play services dialog", 5000, () -> fragments.findFragmentByTag("GooglePlayServicesErrorDialog") != null);
        // The fragment holds a framework AlertDialog, not the AppCompat one, so the cast and the
        // button constant come from android.app.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) fragments.findFragmentByTag("GooglePlayServicesErrorDialog")).getDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Google Play services"));
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertNull(fragments.findFragmentByTag("GooglePlayServicesErrorDialog"));
        // The update check finds no Play Store and only logs it.
        AppDriver.waitFor("the update check", 5000, () -> !ShadowLog.getLogsForTag("PCtoMobile").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("PCtoMobile").get(0).msg.startsWith("checkForUpdate"));
        assertFalse(screen.isFinishing());
        driver.close();
    }

    @Test
    public void upgradeMarkersShowOnlyWithoutPremium() {
        Activity screen = openMethods();
        // All three upgrade views show without premium. Once the annual flag is stored, a pause
        // and resume hides them, so their visibility is refreshed on resume.
        int[] markers = {R.id.upgradeBanner, R.id.upgradeTitle, R.id.upgradeCard};
        for (int id : markers) assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        AppDispatchers.storeData.putBoolean("is_premium_annually_available", true);
        driver.activities.get(driver.activities.size() - 1).pause().resume();
        for (int id : markers) assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        driver.close();
    }
}
