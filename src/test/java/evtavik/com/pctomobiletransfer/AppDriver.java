package evtavik.com.pctomobiletransfer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;

import billing.PurchaseManager2;

import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService;
import evtavik.com.pctomobiletransfer.ftpserver.Globals;
import evtavik.com.pctomobiletransfer.ftpserver.SessionThread;
import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase;
import ftp.home.HomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the phone and its user for the app under Robolectric: opens the launcher activity, starts
 * the activities and services that the app itself asks for, sets the network and grants what the
 * user would grant in the system's settings.
 */
public final class AppDriver {
    /** The phone's internal storage: relative, like the app's own paths (the JVM's working directory stands for "/"). */
    public static final File STORAGE = new File("storage/emulated/0");

    public final List<ActivityController<?>> activities = new ArrayList<>();
    public final List<ServiceController<?>> services = new ArrayList<>();
    private int startId;

    public AppDriver() {
        newProcess();
        STORAGE.mkdirs();
        // The package manager knows which package runs under the app's uid.
        shadowOf(app().getPackageManager()).setPackagesForUid(app().getApplicationInfo().uid, app().getPackageName());
        // The phone has a primary external storage volume: its internal storage.
        ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.getAbsoluteFile().toPath());
        // All-files access is the user's to give (grantAllFilesAccess).
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next; a test starts as a new
     * process, so the process-wide state that the app keeps in static fields starts over too.
     */
    private static void newProcess() {
        try {
            setStatic(FileLogDatabase.class, "instance", null);
            setStatic(FTPServerService.class, "mInstance", null);
            setStatic(FTPServerService.class, "serverThread", null);
            setStatic(SessionThread.class, "CHANGE_STATUS", false);
            setStatic(SessionThread.class, "storageMode", 0);
            setStatic(Globals.class, "chRootDir", null);
            setStatic(HomeFragment.class, "isConnected", false);
            setStatic(HomeFragment.class, "instance", null);
            setStatic(HomeFragment.class, "stateRestored", false);
            setStatic(HomeFragment.class, "usernameLiveData", new MutableLiveData<String>());
            setStatic(HomeFragment.class, "connectionTypeLiveData", new MutableLiveData<Integer>());
            setStatic(HomeFragment.class, "serverAddressLiveData", new MutableLiveData<String>());
            BillingClient.clearTestData();
            PurchaseManager2.INSTANCE.setPurchaseDone(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return open(activityClass, new Intent(app(), activityClass));
    }

    public <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Opens the activity that the app asked for last; fails when it asked for none. Finished ones are destroyed first. */
    @SuppressWarnings("unchecked")
    public Activity next() {
        for (ActivityController<?> controller : activities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return open(c, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Carries out what the app asked of its services since the last call, as the phone would:
     * a stopped service is destroyed, a started one is created once and then only gets the start
     * command.
     */
    @SuppressWarnings("unchecked")
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<?> running = running(intent);
            if (running != null) {
                services.remove(running);
                running.destroy();
            }
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<?> running = running(intent);
            try {
                if (running == null) {
                    Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    services.add(Robolectric.buildService(c, intent).create().startCommand(0, ++startId));
                } else {
                    running.withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private ServiceController<?> running(Intent intent) {
        for (ServiceController<?> controller : services) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) return controller;
        }
        return null;
    }

    /**
     * Waits until the FTP server greets a client on 127.0.0.1:2121. A server stopped before it has
     * bound its port would go on holding it, so a test that stops the server waits for this first.
     */
    public static void waitForFtpServer() {
        waitFor("the FTP server", 10000, () -> {
            try (Socket socket = new Socket("127.0.0.1", 2121)) {
                socket.setSoTimeout(5000);
                return socket.getInputStream().read() == '2';
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Stops what is still running, last started first. */
    public void close() {
        for (int i = services.size() - 1; i >= 0; i--) services.get(i).destroy();
        services.clear();
        idle(0);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        idle(0);
    }

    /** Runs the main thread's due tasks, then lets its clock go on by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on other threads (the server, the database), running the main thread's tasks meanwhile. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The phone is on a Wi-Fi network with internet, at the given address. */
    public static void onWifi(String ip) throws Exception {
        app().getSystemService(WifiManager.class).setWifiEnabled(true);
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI, ip);
    }

    /** The phone is on mobile data with working internet. */
    public static void onMobileData() throws Exception {
        app().getSystemService(WifiManager.class).setWifiEnabled(false);
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, "10.0.0.2");
    }

    private static void setNetwork(int transport, String ip) throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
        shadowOf(cm).setLinkProperties(network, link);
    }

    /** The user allows the app to manage all files (Android 11+ settings page). */
    public static void grantAllFilesAccess() {
        shadowOf(app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }
}
