package evtavik.com.pctomobiletransfer;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evtavik.com.pctomobiletransfer.activities.FirstScreen;

/**
 * The README's start command (not part of the test suite): runs the app from its launcher as a
 * user would on a phone on Wi-Fi, and keeps its FTP server on port 2121 until it is stopped or
 * -Dminutes=N have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch(FirstScreen.class);
        say("FirstScreen opened");
        AppDriver.idle(2000);
        Activity connectTo = driver.next();
        say(connectTo.getClass().getSimpleName() + " opened");
        AppDriver.click(connectTo, R.id.btnContinue);
        Activity method = driver.next();
        say(method.getClass().getSimpleName() + " opened; the phone joins Wi-Fi at 127.0.0.1 and the user taps Wi-Fi");
        AppDriver.onWifi("127.0.0.1");
        AppDriver.grantAllFilesAccess();
        AppDriver.click(method, R.id.cvWifi);
        Activity main = driver.next();
        driver.runServices();
        TextView userId = main.findViewById(R.id.tvUserId);
        TextView password = main.findViewById(R.id.tvPassword);
        AppDriver.waitFor("the credentials", 10000, () -> password.getText().length() > 0);
        say(main.getClass().getSimpleName() + " opened: server on 127.0.0.1:2121");
        say("User ID: " + userId.getText() + "   Password: " + password.getText());
        say("Phone storage: " + AppDriver.STORAGE.getAbsolutePath());
        long minutes = Long.getLong("minutes", 0);
        long end = minutes > 0 ? System.currentTimeMillis() + minutes * 60000 : Long.MAX_VALUE;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            driver.runServices();
            // The phone's clock goes on with the real one.
            AppDriver.idle(50);
            Thread.sleep(50);
            String now = homeScreen(main);
            if (!now.equals(shown)) say(now);
            shown = now;
        }
        driver.close();
    }

    /** The connection status and the transfer list, as the home screen shows them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String homeScreen(Activity main) {
        StringBuilder text = new StringBuilder("Status: ")
                .append(((TextView) main.findViewById(R.id.tvConnectionStatus)).getText());
        // Each row of the transfer list, bound as the list binds it (also those scrolled out of view)
        RecyclerView list = main.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            text.append("\n      ").append(((TextView) holder.itemView.findViewById(R.id.title)).getText())
                    .append(": ").append(((TextView) holder.itemView.findViewById(R.id.subtitle)).getText());
        }
        return text.toString();
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
