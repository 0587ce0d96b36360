/*
 * Robolectric tests of the home screen's transfer list, driven by writing rows straight into the
 * FileLog Room database and waiting for the list to follow. log optionally writes the file under
 * AppDriver.STORAGE and inserts its row through the DAO; row lays the list out tall and finds a
 * row by its title; check asserts the row's status text, colour and icon. open and tap drive the
 * properties dialog that a row's click shows. The second test also follows an APK install through
 * PackageInstaller and the status receiver the install registers.
 */
package app.filelist;

import static evtavik.com.pctomobiletransfer.activities.MainServerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;
import evtavik.com.pctomobiletransfer.activities.MainServerActivity;
import evtavik.com.pctomobiletransfer.receiver.PackageInstallerStatusReceiver;
import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase;

@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own AppDriver, whose
     * constructor resets the app's static state.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        // Destroys the services the driver started, last first, so the FTP service does not
        // outlive the test.
        driver.close();
    }

    /** A transfer as the server logs it, with the file's absolute path. */
    private static void log(MainServerActivity main, String name, boolean upload, int status, String content) throws Exception {
        // STORAGE is relative, so getAbsolutePath below resolves it against the JVM's working
        // directory.
        File file = new File(AppDriver.STORAGE, name);
        // With null content no file is written, so the row points at a path that may not exist;
        // gone.txt relies on this.
        if (content != null) try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        // Status values used here: -1 announced, 0 in progress, 1 completed, 2 failed.
        FileLog row = new FileLog(name, file.getAbsolutePath(), upload, status);
        // insert is a suspend function; runBlocking with the Java lambda supplying the
        // continuation waits until the row is stored before log returns.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> FileLogDatabase.Companion.getDatabase(main).getDao().insert(row, c));
    }

    private static View row(RecyclerView list, String name) {
        // Tall enough for every row, as if the user scrolled to it.
        list.layout(0, 0, 480, 4000);
        // Only attached children are searched, so a row outside the laid-out area would make this
        // throw.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static void check(RecyclerView list, String name, String status, String color, int icon) {
        View row = row(list, name);
        TextView subtitle = row.findViewById(R.id.subtitle);
        assertEquals(status, subtitle.getText().toString());
        // The row name is the assertion message, so a failure says which row; e.g. "#228B22"
        // parses to the green of a completed row.
        assertEquals(name, Color.parseColor(color), subtitle.getCurrentTextColor());
        // The icon is compared by the resource id its drawable was created from, read through the
        // Robolectric shadow.
        assertEquals(name, icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    /** Taps the row; answers the properties dialog's button (Open or Install). */
    private static Button open(RecyclerView list, String name) {
        // Cleared so that a dialog from an earlier open is not taken for this one.
        ShadowAlertDialog.reset();
        row(list, name).performClick();
        AppDriver.waitFor("the properties", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void tap(Button button) {
        drain();
        button.performClick();
        // idle(0) runs the main-thread tasks the click posted, so the assertions after a tap see
        // their effects.
        AppDriver.idle(0);
    }

    @Test
    public void oneChangeRemovesARowAndFinishesAnother() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        log(main, "a.bin", false, 0, null);
        log(main, "b.bin", false, 0, null);
        AppDriver.waitFor("the two rows", 5000, () -> list.getAdapter().getItemCount() == 2);
        // Status 0 and a download (upload false) give blue "In progress" with the ic_wifi icon.
        check(list, "a.bin", "In progress", "#0000FF", R.drawable.ic_wifi);
        FileLogDatabase db = FileLogDatabase.Companion.getDatabase(main);
        // In one change the newer row goes and the older one is done
        Thread change = new Thread(() -> db.runInTransaction(() -> {
            // Raw SQL skips the DAO; both statements sit in one transaction, so the list sees a
            // single change with one row gone and the other updated.
            db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM FileLog WHERE fileName = 'b.bin'");
            db.getOpenHelper().getWritableDatabase().execSQL("UPDATE FileLog SET status = 1 WHERE fileName = 'a.bin'");
        }));
        change.start();
        change.join();
        AppDriver.waitFor("the one row", 5000, () -> list.getAdapter().getItemCount() == 1);
        // Status 1 turns the same row green "Completed" while its download icon stays.
        check(list, "a.bin", "Completed", "#228B22", R.drawable.ic_wifi);
    }

    @Test
    public void transferListRowsAndOpeningThem() throws Exception {
        MainServerActivity main = reachMain(driver, true);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits for the user id to be shown before checking the list's empty state.
        AppDriver.waitFor("the credentials", 5000, () -> text(main, R.id.tvUserId).length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyList).getVisibility());
        log(main, "announced.bin", false, -1, null);
        log(main, "running.bin", false, 0, null);
        log(main, "failed.bin", true, 2, null);
        log(main, "received.txt", false, 1, "hello");
        log(main, "my notes.txt", false, 1, "notes");
        log(main, "gone.txt", false, 1, null);
        log(main, "app.apk", false, 1, "PK");
        // Seven rows were logged but six are expected; every other name is later found with row(),
        // so the -1 row is the one left out.
        AppDriver.waitFor("the transfer list", 5000, () -> list.getAdapter().getItemCount() == 6);
        AppDriver.idle(100);
        assertEquals(View.GONE, main.findViewById(R.id.tvEmptyList).getVisibility());
        // Newest first; status text and colour; the direction icon (red for failed).
        assertEquals(0, list.getChildAdapterPosition(row(list, "app.apk")));
        check(list, "running.bin", "In progress", "#0000FF", R.drawable.ic_wifi);
        // An upload with status 2 is red "Failed" with the ic_topup icon, unlike the ic_wifi of
        // downloads.
        check(list, "failed.bin", "Failed", "#FF0000", R.drawable.ic_topup);
        check(list, "received.txt", "Completed", "#228B22", R.drawable.ic_wifi);
        TextView apk = row(list, "app.apk").findViewById(R.id.title);
        // Only the APK row's title is underlined and drawn in the primary colour.
        assertTrue(apk.getPaint().isUnderlineText());
        assertEquals(main.getColor(R.color.colorPrimary), apk.getCurrentTextColor());

        // A missing file only tells so.
        row(list, "gone.txt").performClick();
        AppDriver.waitFor("the toast", 5000, () -> main.getString(R.string.file_to_open_does_not_exists).equals(ShadowToast.getTextOfLatestToast()));
        // A done row shows its properties; Open hands the file to a viewer through the FileProvider.
        Button button = open(list, "received.txt");
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("received.txt", ((TextView) properties.findViewById(R.id.file_name)).getText().toString());
        // "hello" is 5 bytes, hence "5 Byte(s)".
        assertEquals("5 Byte(s)", ((TextView) properties.findViewById(R.id.file_size)).getText().toString());
        assertEquals("Open", button.getText().toString());
        tap(button);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // Reading the URI back through the content resolver proves it resolves to the logged file.
        assertEquals("hello", new String(main.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        // A name with a space is typed by its extension too
        tap(open(list, "my notes.txt"));
        assertEquals("text/plain", started().getType());

        // An APK: Install asks for the unknown-sources permission first, then installs through PackageInstaller.
        tap(open(list, "app.apk"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        button = open(list, "app.apk");
        assertEquals("Install", button.getText().toString());
        tap(button);
        // Exactly one installer session exists after the second Install.
        assertEquals(1, main.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The system answers through the committed session's status receiver: the confirmation, then the result.
        PendingIntent status = PendingIntent.getBroadcast(main, 0, new Intent(main, PackageInstallerStatusReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION carries the confirmation intent, which the receiver is
        // expected to start.
        status.send(main, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        AppDriver.idle(0);
        assertEquals(confirm.getAction(), started().getAction());
        // STATUS_SUCCESS ends with the installed toast.
        status.send(main, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        AppDriver.idle(0);
        assertEquals(main.getString(R.string.app_installed_successfully), ShadowToast.getTextOfLatestToast());
    }
}
