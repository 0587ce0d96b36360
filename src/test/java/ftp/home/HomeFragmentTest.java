package ftp.home;

import static evtavik.com.pctomobiletransfer.activities.MainServerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.*;

import java.io.*;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.main.AppDispatchers;
import dialogs.ConfirmDialog;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;
import evtavik.com.pctomobiletransfer.activities.ConnectToActivity;
import evtavik.com.pctomobiletransfer.activities.MainServerActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver, and tearDown
     * closes it.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Answers a View visibility constant, compared against View.VISIBLE or View.GONE.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Null when the key was never stored.
     */
    private static String stored(String key) {
        return AppDispatchers.INSTANCE.getStoreData().getString(key, null);
    }

    @Test
    public void storagePermissionPanelAndItsGrant() throws Exception {
        // With false the screen opens on the storage permission panel, and no service has started
        // yet.
        MainServerActivity main = reachMain(driver, false);
        AppDriver.waitFor("the permission panel", 5000, () -> shown(main, R.id.layoutPermission) == View.VISIBLE);
        assertEquals(main.getString(R.string.allow_all_files_access_message), text(main, R.id.tvPermissionMessage));
        assertNull(shadowOf(AppDriver.app()).getNextStartedService());
        // Allow opens the system's all-files-access page for this app; the user allows and comes back.
        drain();
        AppDriver.click(main, R.id.btnGrantPermission);
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        AppDriver.grantAllFilesAccess();
        // Delivers the settings page's result as if the user came back from it, which makes the
        // screen start the service and show the credentials.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        AppDriver.waitFor("the credentials", 5000, () -> text(main, R.id.tvUserId).equals("BGCNKAHCJ"));
        assertNotNull(shadowOf(AppDriver.app()).getNextStartedService());
        assertEquals(View.GONE, shown(main, R.id.layoutPermission));
    }

    @Test
    public void wifiCredentialsShareAndWifiOff() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        // The user id: 127.0.0.1 = 2130706433 in base 14 with the letters A-N; the stored password.
        AppDriver.waitFor("the credentials", 5000, () -> text(main, R.id.tvUserId).equals("BGCNKAHCJ"));
        String password = stored("password");
        assertEquals(password, text(main, R.id.tvPassword));
        drain();
        AppDriver.click(main, R.id.btnAction);
        // The Share button starts a chooser; the SEND intent itself travels inside it as
        // EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("User ID: BGCNKAHCJ\nPassword: " + password, send.getStringExtra(Intent.EXTRA_TEXT));
        // The tutorial and app links.
        AppDriver.click(main, R.id.tvWatchTutorial);
        assertEquals(main.getString(R.string.intro_video_id_home), started().getStringExtra("VIDEO_ID"));
        AppDriver.click(main, R.id.tvFtpManagerLite);
        assertEquals(main.getString(R.string.url_ftp_lite), started().getStringExtra("links"));
        AppDriver.click(main, R.id.tvAutoFtpManager);
        assertEquals(main.getString(R.string.url_autoftp), started().getStringExtra("links"));
        // Wi-Fi goes off: the message, and the button opens the Wi-Fi panel.
        main.getSystemService(WifiManager.class).setWifiEnabled(false);
        // The screen re-checks Wi-Fi only when it hears this broadcast, so turning Wi-Fi off alone
        // is not seen.
        AppDriver.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppDriver.waitFor("the message", 5000, () -> text(main, R.id.tvMessage).equals(main.getString(R.string.wifi_not_connected)));
        assertEquals(View.GONE, shown(main, R.id.layoutCredentials));
        assertEquals(main.getString(R.string.enable_wifi), text(main, R.id.btnAction));
        AppDriver.idle(2000);
        AppDriver.click(main, R.id.btnAction);
        assertEquals(Settings.Panel.ACTION_WIFI, started().getAction());
    }

    @Test
    public void hintLinkLeadsToTheConnectScreen() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        drain();
        TextView hint = main.findViewById(R.id.tvUseIdAndPassIn);
        Spannable spannable = (Spannable) hint.getText();
        // Takes the first clickable span in the hint; the assertion below pins it to the words
        // "click here".
        ClickableSpan link = spannable.getSpans(0, spannable.length(), ClickableSpan.class)[0];
        assertEquals("click here", spannable.subSequence(spannable.getSpanStart(link), spannable.getSpanEnd(link)).toString());
        link.onClick(hint);
        assertEquals(ConnectToActivity.class.getName(), started().getComponent().getClassName());
        // Following the link also finishes the home screen, not just starting ConnectToActivity.
        assertTrue(main.isFinishing());
    }

    /** OK on the "select storage location" dialog, then the user picks a folder in the system's picker. */
    private static void pick(MainServerActivity main, String treeId) {
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getButton(ConfirmDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        // The picker is started for a result, so receiveResult below must be given this same
        // intent.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Example: "1A2B-3C4D:" encodes to "1A2B-3C4D%3A", which is the tree Uri the SD card test
        // expects to find stored.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(treeId));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        AppDriver.idle(100);
    }

    @Test
    public void sdCardAccessDialogAndFolderPicker() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        // Asked through the server's notification: the root of the SD card is kept.
        driver.activities.get(driver.activities.size() - 1).newIntent(new Intent(main, MainServerActivity.class).putExtra("isSDCardReq", "1"));
        AppDriver.idle(100);
        pick(main, "1A2B-3C4D:");
        assertEquals("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A", stored("treeUri"));
        // Asked again (as CmdSDPER asks): the internal storage's root.
        HomeFragment.Companion.getConnectionTypeLiveData().setValue(101);
        AppDriver.idle(100);
        pick(main, "primary:");
        // The root of "primary" is stored as the path storage/emulated/0.
        assertEquals("storage/emulated/0", stored("select_storage_path_"));
        // Any other folder: an error, whose button opens the picker again.
        HomeFragment.Companion.getConnectionTypeLiveData().setValue(101);
        AppDriver.idle(100);
        // A subfolder is refused: an error dialog replaces the choice, and its positive button is
        // what the next pick() clicks to reopen the picker.
        pick(main, "primary:Download");
        assertEquals(main.getString(R.string.select_internal_or_sdcard),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        pick(main, "primary:");
        // Once answered, it is not asked again when the user comes back from another page.
        select(main, R.id.nav_about);
        main.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle(100);
        // The dialog shown last is the one already answered, so coming back from About did not
        // show it again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A PC's FTP client: send() answers the reply's last line. */
    private static final class Ftp implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;

        Ftp() throws IOException {
            // Fails with IOException until the server listens, which login uses to wait for it.
            socket = new Socket("127.0.0.1", 2121);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Reads only the greeting, so the next send gets the reply to its own command.
            send(null);
        }

        String send(String command) throws IOException {
            if (command != null) socket.getOutputStream().write((command + "\r\n").getBytes());
            String line;
            // Skips continuation lines such as "220-..." until a line of three digits and a space,
            // or null when the server closes the connection.
            do line = in.readLine(); while (line != null && !line.matches("\\d{3} .*"));
            return line;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private static Ftp login(String password) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable but must hand the
        // connected client out.
        Ftp[] pc = new Ftp[1];
        AppDriver.waitFor("the FTP server", 10000, () -> {
            try {
                return (pc[0] = new Ftp()) != null;
            } catch (IOException e) {
                return false;
            }
        });
        // The reply to USER is not checked; only PASS decides, and it must answer 230.
        pc[0].send("USER pc");
        assertTrue(pc[0].send("PASS " + password).startsWith("230"));
        return pc[0];
    }

    @Test
    public void changePasswordRestartsTheServer() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        driver.runServices();
        AppDriver.waitForFtpServer();
        AppDriver.click(main, R.id.llSetPassword);
        // The app stopped the server: the system destroys it.
        driver.runServices();
        // Opening the password dialog stopped the server, so no service is left once the system
        // has run.
        assertTrue(driver.services.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.et_ftp_password);
        assertEquals(stored("password"), field.getText().toString());
        // Each wrong input must show exactly its own error: "" shows tvEmptyError, "abc"
        // tvRestrictedError, "ab cd" tvSpaceError, and the other two stay hidden.
        int[] errors = {R.id.tvEmptyError, R.id.tvRestrictedError, R.id.tvSpaceError};
        String[] wrong = {"", "abc", "ab cd"};
        for (int w = 0; w < wrong.length; w++) {
            field.setText(wrong[w]);
            dialog.findViewById(R.id.btn_save_new_pass).performClick();
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutError).getVisibility());
            for (int e = 0; e < errors.length; e++) {
                // The wrong input serves as the assertion message, naming the case that failed.
                assertEquals(wrong[w], e == w ? View.VISIBLE : View.GONE, dialog.findViewById(errors[e]).getVisibility());
            }
        }
        // The surrounding spaces are trimmed: "new1" is what is shown and stored.
        field.setText(" new1 ");
        dialog.findViewById(R.id.btn_save_new_pass).performClick();
        assertFalse(dialog.isShowing());
        AppDriver.waitFor("the new password", 5000, () -> text(main, R.id.tvPassword).equals("new1"));
        assertEquals("new1", stored("password"));
        // Started again, the server takes the new password.
        driver.runServices();
        // The restarted server accepts the new password, proving the restart reads the stored
        // value.
        login("new1").close();
    }

    @Test
    public void clientStatusAndConnectionDetails() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        driver.runServices();
        // Closing the socket at the end of this block is what brings the disconnected status
        // below.
        try (Ftp pc = login(stored("password"))) {
            // The phone shows the login before the client tells its name and version.
            AppDriver.waitFor("the connected status", 5000, () -> text(main, R.id.tvConnectionStatus).equals("Server is connected"));
            // APIF carries the client's name and version as JSON; the phone shows them after the
            // 200 reply, as "Auto FTP Manager 2.1".
            assertTrue(pc.send("APIF {\"appname\":\"Auto FTP Manager\",\"version\":\"2.1\"}").startsWith("200"));
            AppDriver.waitFor("the client", 5000, () -> text(main, R.id.tvClientInfo).equals("Successfully connected\nAuto FTP Manager 2.1"));
            // Checks the status icon by the drawable resource it was created from.
            assertEquals(R.drawable.ic_auto_ftp_connect, shadowOf(((ImageView) main.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, shown(main, R.id.layoutServerStatus));
            // While connected the details fold away behind a toggle.
            assertEquals(View.GONE, shown(main, R.id.cvConnectionDetails));
            assertEquals(main.getString(R.string.show_connection_details), text(main, R.id.tvShowConnectionDetails));
            AppDriver.click(main, R.id.tvShowConnectionDetails);
            assertEquals(View.VISIBLE, shown(main, R.id.cvConnectionDetails));
            assertEquals(main.getString(R.string.hide_connection_details), text(main, R.id.tvShowConnectionDetails));
        }
        AppDriver.waitFor("the disconnected status", 5000, () -> text(main, R.id.tvConnectionStatus).equals("Server is disconnected"));
        assertEquals("Disconnected from\nAuto FTP Manager 2.1", text(main, R.id.tvClientInfo));
    }
}
