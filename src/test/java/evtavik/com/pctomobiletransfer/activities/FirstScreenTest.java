/*
 * Launches FirstScreen through AppDriver and checks what it sets up at start: the two icons, the
 * forced light theme, the orientation on phone and tablet widths, and an install event logged only
 * once. Each test makes its own driver and closes it at the end.
 */
package evtavik.com.pctomobiletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.main.AppDispatchers;
import evtavik.com.pctomobiletransfer.AppDriver;
import evtavik.com.pctomobiletransfer.R;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    @Test
    public void showsThePcAndPhoneIconsInLightPortrait() {
        AppDriver driver = new AppDriver();
        // Starting from follow-system shows that the screen itself switches the default night mode
        // to MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        FirstScreen first = driver.launch(FirstScreen.class);
        ImageView pc = first.findViewById(R.id.imageviewPc);
        ImageView phone = first.findViewById(R.id.imageviewMobile);
        // The icons are set after launch, so the test polls for up to five seconds before
        // comparing the resource ids their drawables came from.
        AppDriver.waitFor("the icons", 5000, () -> pc.getDrawable() != null && phone.getDrawable() != null);
        assertEquals(R.drawable.pc_icon, shadowOf(pc.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.mobile_icon, shadowOf(phone.getDrawable()).getCreatedFromResId());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, first.getRequestedOrientation());
        driver.close();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsItInLandscape() {
        AppDriver driver = new AppDriver();
        FirstScreen first = driver.launch(FirstScreen.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, first.getRequestedOrientation());
        driver.close();
    }

    @Test
    public void logsTheInstallEventOnlyOnTheFirstLaunch() {
        AppDriver driver = new AppDriver();
        driver.launch(FirstScreen.class);
        // Both launches share the stored data, so the second sees the first-install flag already
        // false and logs nothing. Only entries starting with the app's event name are counted.
        driver.launch(FirstScreen.class);
        long events = ShadowLog.getLogsForTag("AppEventLogger").stream()
                .filter(l -> l.msg.startsWith("PCToMobileTransfer")).count();
        assertEquals(1, events);
        assertFalse(AppDispatchers.storeData.getBoolean("_1st_time_app_install", true));
        driver.close();
    }
}
