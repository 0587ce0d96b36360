package evtavik.com.pctomobiletransfer.ftpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.main.AppDispatchers;
import dialogs.ConfirmDialog;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;
import evtavik.com.pctomobiletransfer.activities.ConnectionMethodActivity;
import evtavik.com.pctomobiletransfer.activities.FirstScreen;
import evtavik.com.pctomobiletransfer.activities.MainServerActivity;
import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase;

/** The FTP server as the app starts it (Wi-Fi card), with a PC's FTP client on 127.0.0.1:2121. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    /**
     * Shared by startOnWifi, which launches through it, and tearDown, which closes it after every
     * test.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * The FTP paths "ftptest" and "/ftptest" both reach this folder, as the uploads into it show.
     */
    private final File dir = new File(AppDriver.STORAGE, "ftptest");
    /**
     * The main server screen, set by startOnWifi and again after the restart in
     * homeScreenAndNotificationFollowTheClient; action() also reads string resources through it.
     */
    private Activity main;

    /**
     * Runs after every test, pass or fail, so the next one starts with no dir contents and no SD
     * card root.
     */
    @After
    public void tearDown() {
        driver.close();
        deleteAll(dir);
        deleteAll(SdCardProvider.ROOT);
    }

    @Test
    public void clientLogsInMovesFilesAndTheLogHoldsTheRows() throws Exception {
        String password = startOnWifi();
        Files.write(new File(dir, "phone.txt").toPath(), "hello from the phone".getBytes(StandardCharsets.UTF_8));

        Client ftp = Client.connect(2121);
        // A wrong password gets 530 (not logged in), and the same session may still log in
        // afterwards.
        assertFalse(ftp.login("pc", password + "x"));
        assertEquals(530, ftp.getReplyCode());
        assertTrue(ftp.login("pc", password));
        // In passive mode the client opens each data connection to the port the server announces.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(ftp.changeWorkingDirectory("ftptest"));

        FTPFile[] files = ftp.listFiles();
        assertEquals(1, files.length);
        assertEquals("phone.txt", files[0].getName());
        // "hello from the phone" is 20 bytes in UTF-8, and the listing reports that size.
        assertEquals(20, files[0].getSize());

        assertTrue(ftp.storeFile("pc.txt", new ByteArrayInputStream("from the pc".getBytes(StandardCharsets.UTF_8))));
        assertEquals("from the pc", new String(Files.readAllBytes(new File(dir, "pc.txt").toPath()), StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("phone.txt", out));
        assertEquals("hello from the phone", out.toString("UTF-8"));
        out.reset();
        // REST 11 skips "hello from " (11 bytes), leaving "the phone".
        ftp.setRestartOffset(11);
        assertTrue(ftp.retrieveFile("phone.txt", out));
        assertEquals("the phone", out.toString("UTF-8"));

        // A file that cannot be written fails; an announced upload the client never sends is failed when it leaves.
        assertFalse(ftp.storeFile("nodir/lost.txt", new ByteArrayInputStream(new byte[] {1})));
        assertEquals(451, ftp.getReplyCode());
        // FSIZ with a size and a name announces an upload and adds a row with status 0; FSIZ with
        // only a size is also answered 200.
        assertEquals(200, ftp.sendCommand("FSIZ 5 left.txt"));
        assertEquals(200, ftp.sendCommand("FSIZ 5"));
        // The announced row must exist while the client is still connected; the wait below expects
        // its status to change once the client leaves.
        AppDriver.waitFor("the announced row", 5000, () -> log().contains("left.txt in 0"));
        ftp.logout();
        ftp.disconnect();

        // Polls until there are 5 rows and left.txt has left status 0, because the server writes
        // the final status on its own side after the disconnect.
        AppDriver.waitFor("the log", 5000, () -> log().size() == 5 && !log().contains("left.txt in 0"));
        // Rows in id order: the upload, two downloads (the whole file and the resumed one), then
        // the two failed uploads.
        assertEquals(List.of("pc.txt in 1", "phone.txt out 1", "phone.txt out 1", "lost.txt in 2", "left.txt in 2"), log());
    }

    @Test
    public void fileCommandsAndTheirErrors() throws Exception {
        String password = startOnWifi();
        Files.write(new File(dir, "a.txt").toPath(), "12345".getBytes(StandardCharsets.UTF_8));

        // Nothing before login; the fourth wrong password ends the session
        Client guess = Client.connect(2121);
        // Any command before login is refused with 530.
        assertEquals(530, guess.sendCommand("PWD"));
        // After four failed logins in a row the server ends the session, so the next command finds
        // the connection closed and throws.
        for (int i = 0; i < 4; i++) assertFalse(guess.login("pc", "0"));
        assertThrows(IOException.class, () -> guess.sendCommand("NOOP"));

        Client ftp = Client.connect(2121);
        assertTrue(ftp.login("pc", password));
        // Unknown commands get 502, not implemented.
        assertEquals(502, ftp.sendCommand("XYZ"));

        // Directories
        assertTrue(ftp.changeWorkingDirectory("/ftptest"));
        assertEquals("/ftptest", ftp.printWorkingDirectory());
        // From /ftptest, ../.. would climb above the server root, so it is refused with 550.
        assertFalse(ftp.changeWorkingDirectory("../.."));
        assertEquals(550, ftp.getReplyCode());
        assertTrue(ftp.makeDirectory("sub"));
        assertTrue(new File(dir, "sub").isDirectory());
        // A second MKD for an existing folder is refused with 550.
        assertFalse(ftp.makeDirectory("sub"));
        assertEquals(550, ftp.getReplyCode());
        Files.write(new File(dir, "sub/b.txt").toPath(), new byte[] {1});
        // RMD refuses a folder that still holds a file; once b.txt is deleted, the same command
        // succeeds.
        assertFalse(ftp.removeDirectory("sub"));
        assertEquals(550, ftp.getReplyCode());
        assertTrue(new File(dir, "sub/b.txt").delete());
        assertTrue(ftp.removeDirectory("sub"));
        assertFalse(new File(dir, "sub").exists());

        // Rename and delete
        assertFalse(ftp.rename("none.txt", "x.txt"));
        assertEquals(450, ftp.getReplyCode());
        assertTrue(ftp.rename("a.txt", "b.txt"));
        assertTrue(new File(dir, "b.txt").isFile());
        assertFalse(new File(dir, "a.txt").exists());
        assertFalse(ftp.deleteFile("a.txt"));
        assertEquals(450, ftp.getReplyCode());
        assertTrue(ftp.deleteFile("b.txt"));
        assertFalse(new File(dir, "b.txt").exists());

        // Size and times (UTC)
        Files.write(new File(dir, "c.txt").toPath(), "1234567".getBytes(StandardCharsets.UTF_8));
        assertEquals(213, ftp.sendCommand("SIZE c.txt"));
        // The reply carries the size in bytes: "1234567" is 7.
        assertEquals("213 7", ftp.getReplyString().trim());
        assertEquals(550, ftp.sendCommand("SIZE none.txt"));
        assertTrue(ftp.setModificationTime("c.txt", "20200102030405"));
        // MFMT reads its 14-digit timestamp as UTC, giving exactly this epoch millisecond value,
        // and MDTM returns the same digits.
        assertEquals(1577934245000L, new File(dir, "c.txt").lastModified());
        assertEquals("20200102030405", ftp.getModificationTime("c.txt"));
        // A four-digit timestamp is rejected with 501, and MDTM on a folder gets 550.
        assertEquals(501, ftp.sendCommand("MFMT 2020 c.txt"));
        assertEquals(550, ftp.sendCommand("MDTM /ftptest"));

        // Transfers
        ftp.enterLocalPassiveMode();
        // RETR of a missing file gives 550.
        assertFalse(ftp.retrieveFile("none.txt", new ByteArrayOutputStream()));
        assertEquals(550, ftp.getReplyCode());
        // A name with "SD" in it is no SD card path
        assertTrue(ftp.storeFile("SD.txt", new ByteArrayInputStream(new byte[] {1})));
        assertTrue(new File(dir, "SD.txt").isFile());
        ftp.logout();
        ftp.disconnect();
    }

    @Test
    public void homeScreenAndNotificationFollowTheClient() throws Exception {
        String password = startOnWifi();
        // The notification with id 11 carries the waiting title before any login and switches to
        // the connected title after one.
        assertEquals(main.getString(R.string.notif_waiting_title), title(notification(11)));
        Client ftp = Client.connect(2121);
        assertTrue(ftp.login("pc", password));
        AppDriver.waitFor("the connected notification", 5000,
                () -> main.getString(R.string.notif_connected_title).equals(title(notification(11))));

        // The client's name and version reach the home screen
        assertEquals(200, ftp.sendCommand("APIF", "{\"appname\":\"auto ftp manager\",\"version\":\"5.2\"}"));
        TextView clientInfo = main.findViewById(R.id.tvClientInfo);
        AppDriver.waitFor("the client on the home screen", 5000, () -> clientInfo.getText().toString().contains("Auto FTP Manager 5.2"));

        assertEquals(220, ftp.sendCommand("SVER"));
        // SVER answers 220 with the server's version in the reply text.
        assertTrue(ftp.getReplyString().contains(Util.INSTANCE.getVersion()));
        // This machine has no SD card
        assertEquals(502, ftp.sendCommand("ISDM"));
        // On Android 10 a client may ask for the SD card; the phone posts a notification that opens the main screen
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 29 only around SDPR and restored in finally, so a failing assertion
        // cannot leave the faked level in place.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertEquals(360, ftp.sendCommand("SDPR", "REQ"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // SDPR REQ posts the notification with id 111, whose tap intent opens MainServerActivity
        // with isSDCardReq set to request_permission.
        Intent tap = shadowOf(notification(111).contentIntent).getSavedIntent();
        assertEquals(MainServerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("request_permission", tap.getStringExtra("isSDCardReq"));

        // Stop: the server stops and the connection screen opens
        action(notification(11), R.string.stop).send();
        AppDriver.idle(0);
        assertTrue(main.isFinishing());
        assertEquals(FTPServerService.class.getName(), shadowOf(AppDriver.app()).getNextStoppedService().getComponent().getClassName());
        ftp.disconnect();
        driver.close(); // the system ends the stopped service

        Activity method = driver.next();
        assertEquals(ConnectionMethodActivity.class, method.getClass());
        // Choosing the Wi-Fi card again starts a new server, which the Exit action then ends.
        AppDriver.click(method, R.id.cvWifi);
        main = driver.next();
        driver.runServices();
        AppDriver.waitForFtpServer();
        // Exit: the server stops, the notifications go and the app closes
        AppDriver.waitFor("the notification", 5000, () -> notification(11) != null);
        // Exit stops the service as Stop does, and after it no notification may remain.
        action(notification(11), R.string.exit).send();
        AppDriver.idle(0);
        assertTrue(main.isFinishing());
        assertEquals(FTPServerService.class.getName(), shadowOf(AppDriver.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    private static NotificationManager notificationManager() {
        return AppDriver.app().getSystemService(NotificationManager.class);
    }

    private static Notification notification(int id) {
        return shadowOf(notificationManager()).getNotification(id);
    }

    private static String title(Notification n) {
        // Null-safe so the waitFor conditions can poll before the notification has been posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private PendingIntent action(Notification n, int title) {
        // Actions are matched by their localized title; if none matches, the test fails and names
        // the missing title.
        for (Notification.Action a : n.actions) if (main.getString(title).contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no action " + main.getString(title));
    }

    /** The transfer log's rows, oldest first: name, out (the phone sent it) or in, status. */
    static List<String> log() {
        List<String> rows = new ArrayList<>();
        // Raw SQL through the database's open helper reads the FileLog table directly;
        // try-with-resources closes the cursor.
        try (Cursor c = FileLogDatabase.Companion.getDatabase(AppDriver.app()).getOpenHelper().getReadableDatabase()
                .query("SELECT fileName, isUpload, status FROM FileLog ORDER BY id")) {
            while (c.moveToNext()) rows.add(c.getString(0) + (c.getInt(1) == 1 ? " out " : " in ") + c.getInt(2));
        }
        return rows;
    }

    @Test
    public void droppedConnectionIsAClientGone() throws Exception {
        String password = startOnWifi();
        Client ftp = Client.connect(2121);
        assertTrue(ftp.login("pc", password));
        // Announcing cut.txt opens a row, so the dropped connection has a transfer to fail.
        assertEquals(200, ftp.sendCommand("FSIZ 5 cut.txt"));
        AppDriver.waitFor("the connected notification", 5000,
                () -> main.getString(R.string.notif_connected_title).equals(title(notification(11))));
        // A reset instead of QUIT must still count as the client leaving: the notification goes
        // back to waiting and the open row gets status 2.
        ftp.drop();
        AppDriver.waitFor("the waiting notification", 5000,
                () -> main.getString(R.string.notif_waiting_title).equals(title(notification(11))));
        AppDriver.waitFor("the failed row", 5000, () -> log().equals(List.of("cut.txt in 2")));
    }

    @Test
    public void uploadAndRenameOnTheSdCard() throws Exception {
        String password = startOnWifi();
        // The phone's SD card, whose root the user granted in the folder picker
        SdCardProvider.ROOT.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        // Registered under the external storage documents authority, so content URIs with that
        // authority, like the treeUri below, reach SdCardProvider in this test.
        Robolectric.buildContentProvider(SdCardProvider.class).create(info);
        // The server finds the SD card through these two stored values: its file path and the
        // granted tree URI.
        AppDispatchers.INSTANCE.getStoreData().putString("sd_card_path_", SdCardProvider.ROOT.getPath());
        AppDispatchers.INSTANCE.getStoreData().putString("treeUri", "content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");

        Client ftp = Client.connect(2121);
        assertTrue(ftp.login("pc", password));
        ftp.enterLocalPassiveMode();
        // An "SD>" path goes to the SD card, and the missing folders a and b are created on the
        // way.
        assertTrue(ftp.storeFile("SD>/a/b/f.txt", new ByteArrayInputStream("nested".getBytes(StandardCharsets.UTF_8))));
        assertEquals("nested", new String(Files.readAllBytes(new File(SdCardProvider.ROOT, "a/b/f.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(ftp.storeFile("SD>/g.txt", new ByteArrayInputStream(new byte[] {1})));
        assertTrue(new File(SdCardProvider.ROOT, "g.txt").isFile());

        // RNTO needs the source of the last RNFR, which must have succeeded
        assertEquals(550, ftp.sendCommand("RNTO SD>/h.txt"));
        assertEquals(350, ftp.sendCommand("RNFR SD>/g.txt"));
        // A failed RNFR (450) replaces the earlier good one, so the next RNTO again gets 550 and
        // g.txt stays put.
        assertEquals(450, ftp.sendCommand("RNFR SD>/none.txt"));
        assertEquals(550, ftp.sendCommand("RNTO SD>/h.txt"));
        assertTrue(new File(SdCardProvider.ROOT, "g.txt").isFile());
        assertEquals(350, ftp.sendCommand("RNFR SD>/g.txt"));
        // After a fresh successful RNFR, RNTO renames with 250.
        assertEquals(250, ftp.sendCommand("RNTO SD>/h.txt"));
        assertTrue(new File(SdCardProvider.ROOT, "h.txt").isFile());
        ftp.disconnect();
    }

    @Test
    public void disconnectEmptiesTheTransferList() throws Exception {
        String password = startOnWifi();
        Client ftp = Client.connect(2121);
        assertTrue(ftp.login("pc", password));
        ftp.enterLocalPassiveMode();
        assertTrue(ftp.changeWorkingDirectory("ftptest"));
        // Each upload adds one row to the main screen's transfer list.
        assertTrue(ftp.storeFile("a.txt", new ByteArrayInputStream(new byte[] {1})));
        assertTrue(ftp.storeFile("b.txt", new ByteArrayInputStream(new byte[] {2})));
        RecyclerView list = main.findViewById(R.id.recyclerView);
        AppDriver.waitFor("the two rows", 5000, () -> list.getAdapter().getItemCount() == 2);
        // Change beside the password while the client is connected, and Disconnect
        AppDriver.click(main, R.id.llSetPassword);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getButton(ConfirmDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the empty list", 5000, () -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyList).getVisibility());
        ftp.disconnect();
    }

    /** From the launcher to the main server screen over the Wi-Fi card; returns the password shown. */
    private String startOnWifi() throws Exception {
        // Deleted and remade so every test starts with an empty folder, whatever an earlier run
        // left behind.
        deleteAll(dir);
        dir.mkdirs();
        driver.launch(FirstScreen.class);
        AppDriver.idle(2000);
        Activity connectTo = driver.next();
        AppDriver.click(connectTo, R.id.btnContinue);
        Activity method = driver.next();
        // The Wi-Fi address and all-files access are set before the card is clicked, so the server
        // started by the click sees both.
        AppDriver.onWifi("127.0.0.1");
        AppDriver.grantAllFilesAccess();
        AppDriver.click(method, R.id.cvWifi);
        main = driver.next();
        // Started services run here; the test then polls for up to 10000 ms until the password
        // view is no longer empty.
        driver.runServices();
        TextView password = main.findViewById(R.id.tvPassword);
        AppDriver.waitFor("the password", 10000, () -> password.getText().length() > 0);
        return password.getText().toString();
    }

    /**
     * Depth first, because File.delete fails on a non-empty folder; listFiles returns null for a
     * plain or missing file, which ends the recursion. Failed deletes are ignored.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    /** commons-net wants CRLF; the phone's banner ends in LF only, so the control input gets the CR added. */
    static final class Client extends FTPClient {
        /** Connects once the server listens (it starts on its own thread). */
        static Client connect(int port) throws Exception {
            Client ftp = new Client();
            // Retries only ConnectException, every 100 ms for up to 10000 ms, then rethrows the
            // last one; other failures propagate at once.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                try {
                    ftp.connect("127.0.0.1", port);
                    return ftp;
                } catch (ConnectException e) {
                    if (System.currentTimeMillis() > end) throw e;
                    Thread.sleep(100);
                }
            }
        }

        /** The connection drops (reset) instead of closing. */
        void drop() throws IOException {
            // SO_LINGER on with a 0 s timeout makes close reset the TCP connection instead of
            // ending it normally.
            _socket_.setSoLinger(true, 0);
            _socket_.close();
        }

        @Override
        protected void _connectAction_(Reader reader) throws IOException {
            // The reader passed in is not used; a new one is built over the socket's own input,
            // wrapped in CrlfInput, in the control encoding.
            super._connectAction_(new InputStreamReader(new CrlfInput(_socket_.getInputStream()), getControlEncoding()));
        }
    }

    /**
     * Inserts a CR before any LF not already preceded by one and passes every other byte through;
     * prev and lfDue carry that state across calls. Example: "220 x\n" comes out as "220 x\r\n",
     * while "\r\n" passes unchanged.
     */
    static final class CrlfInput extends FilterInputStream {
        private int prev = -1;
        private boolean lfDue;

        CrlfInput(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b;
            // The LF held back after an inserted CR is returned now, without reading the source.
            if (lfDue) {
                lfDue = false;
                b = '\n';
            } else {
                b = in.read();
                if (b == '\n' && prev != '\r') {
                    lfDue = true;
                    b = '\r';
                }
            }
            // prev is the last byte handed out, so an LF right after a real CR is left alone.
            prev = b;
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            // Hands out one byte per call, so every byte goes through read() and its CR insertion;
            // readers that loop on short reads still get the whole stream.
            if (len == 0) return 0;
            int b = read();
            if (b == -1) return -1;
            buf[off] = (byte) b;
            return 1;
        }

        @Override
        public int available() throws IOException {
            // A held LF counts as one byte available on top of the source's own count.
            return (lfDue ? 1 : 0) + in.available();
        }
    }
}
