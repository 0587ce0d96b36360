package evtavik.com.pctomobiletransfer.ftpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.main.AppDispatchers;
import app.main.NetworkChangeCallback;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;
import evtavik.com.pctomobiletransfer.activities.FirstScreen;
import evtavik.com.pctomobiletransfer.activities.MainServerActivity;
import relay.Relay;

/** Connection type 3: the premium gate, a PC reaching the phone through the relay, and the relay down. */
@RunWith(RobolectricTestRunner.class)
public class ProxyConnectorTest {
    private final AppDriver driver = new AppDriver();
    private Relay relay;
    private Activity main;

    @After
    public void tearDown() throws Exception {
        driver.close();
        if (relay != null) relay.close();
    }

    @Test
    public void pcReachesThePhoneThroughTheRelay() throws Exception {
        relay = Relay.start(2200, 0);
        startOnInternet();
        TextView userId = main.findViewById(R.id.tvUserId);
        AppDriver.waitFor("the user id", 10000, () -> userId.getText().toString().matches("[A-Z0-9]{6}"));
        String password = ((TextView) main.findViewById(R.id.tvPassword)).getText().toString();
        // The user comes back to the screen: the server goes on, it is not restarted
        driver.activities.get(driver.activities.size() - 1).pause().resume();
        AppDriver.idle(0);
        assertNull(shadowOf(AppDriver.app()).getNextStoppedService());

        FtpServerTest.Client ftp = FtpServerTest.Client.connect(relay.clientPort());
        assertTrue(ftp.login(userId.getText().toString(), password));
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(ftp.storeFile("relayed.txt", new ByteArrayInputStream("through the relay".getBytes(StandardCharsets.UTF_8))));
        File stored = new File(AppDriver.STORAGE, "relayed.txt");
        assertEquals("through the relay", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        assertTrue(stored.delete());
        ftp.logout();
        ftp.disconnect();
        AppDriver.waitFor("the log", 5000, () -> FtpServerTest.log().equals(List.of("relayed.txt in 1")));
    }

    @Test
    public void relayDown() throws Exception {
        startOnInternet();
        AppDriver.waitFor("the connector", 10000, () -> connector() != null
                && connector().getProxyState() == ProxyConnector.State.UNREACHABLE);
        // The system reports the network; the home screen checks the connector while it retries
        networkAvailable();
        TextView message = main.findViewById(R.id.tvMessage);
        TextView action = main.findViewById(R.id.btnAction);
        AppDriver.waitFor("the message", 5000, () -> main.getString(R.string.proxy_unreachable).contentEquals(message.getText())
                && main.getString(R.string.retrying).contentEquals(action.getText()));

        // The connector gives up; when the network comes back, the reload reaches the service, which starts a new one
        AppDriver.waitFor("the connector to end", 20000, () -> connector() == null);
        relay = Relay.start(2200, 0);
        networkAvailable();
        TextView userId = main.findViewById(R.id.tvUserId);
        AppDriver.waitFor("the user id", 10000, () -> userId.getText().toString().matches("[A-Z0-9]{6}"));

        // The relay goes down and comes back: the service's next check (each minute) restarts the connector
        relay.close();
        AppDriver.waitFor("the connector to end", 5000, () -> connector() == null);
        relay = Relay.start(2200, 0);
        AppDriver.waitFor("the restarted connector", 70000, () -> connector() != null
                && connector().getProxyState() == ProxyConnector.State.CONNECTED);
    }

    @Test
    public void retryThenStopLeavesNoRegistrationAtTheRelay() throws Exception {
        startOnInternet();
        AppDriver.waitFor("the connector", 10000, () -> connector() != null
                && connector().getProxyState() == ProxyConnector.State.UNREACHABLE);
        networkAvailable();
        // Retry recreates the screen: the old one stops the service, the new one starts it and asks for a new connector; twice
        for (int i = 0; i < 2; i++) {
            Activity home = current();
            TextView action = home.findViewById(R.id.btnAction);
            AppDriver.waitFor("Retry", 5000, () -> home.getString(R.string.retrying).contentEquals(action.getText()));
            AppDriver.click(home, R.id.btnAction);
            driver.runServices();
        }
        relay = Relay.start(2200, 0);
        TextView userId = current().findViewById(R.id.tvUserId);
        AppDriver.waitFor("the user id", 10000, () -> userId.getText().toString().matches("[A-Z0-9]{6}"));
        // Longer than a replaced connector's wait between its tries
        Thread.sleep(6000);
        AppDriver.idle(0);
        assertEquals(Set.of(userId.getText().toString()), relay.phoneIds());

        // Back on the home screen stops the server (the system ends the service)
        current().onBackPressed();
        AppDriver.idle(0);
        driver.runServices();
        AppDriver.waitFor("no registration", 5000, () -> relay.phoneIds().isEmpty());
        FtpServerTest.Client ftp = FtpServerTest.Client.connect(relay.clientPort());
        assertEquals(530, ftp.user(userId.getText().toString()));
        ftp.disconnect();
    }

    /** The screen shown now (Retry recreates it). */
    private Activity current() {
        return driver.activities.get(driver.activities.size() - 1).get();
    }

    private static ProxyConnector connector() {
        return Globals.INSTANCE.getProxyConnector();
    }

    private void networkAvailable() {
        ConnectivityManager cm = AppDriver.app().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (cb instanceof NetworkChangeCallback) cb.onAvailable(cm.getActiveNetwork());
        }
        AppDriver.idle(2000); // the callback's check comes 2 s later
    }

    /** From the launcher to the connection choice, on mobile data; premium written into the store, as the billing layer does on a verified purchase. */
    private Activity toConnectionMethods() throws Exception {
        driver.launch(FirstScreen.class);
        AppDriver.idle(2000);
        Activity connectTo = driver.next();
        AppDriver.idle(0);
        // After ConnectToActivity's billing sync, which clears the flags
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_monthly_available", true);
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_annually_available", true);
        AppDriver.click(connectTo, R.id.btnContinue);
        Activity method = driver.next();
        AppDriver.onMobileData();
        AppDriver.grantAllFilesAccess();
        return method;
    }

    private void startOnInternet() throws Exception {
        Activity method = toConnectionMethods();
        AppDriver.click(method, R.id.cvMobile);
        main = driver.next();
        assertEquals(MainServerActivity.class, main.getClass());
        driver.runServices();
    }
}
