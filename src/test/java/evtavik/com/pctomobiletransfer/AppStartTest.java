/*
 * Checks under Robolectric that the launcher screen FirstScreen, once set up and given two seconds
 * of main-looper time, starts ConnectToActivity as its next screen.
 */
package evtavik.com.pctomobiletransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import evtavik.com.pctomobiletransfer.activities.ConnectToActivity;
import evtavik.com.pctomobiletransfer.activities.FirstScreen;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstScreenOpensConnectToAfterTwoSeconds() {
        ActivityController<FirstScreen> first = Robolectric.buildActivity(FirstScreen.class).setup();
        // Moves the main looper's clock forward 2000 ms so delayed work due by then runs; the
        // launch of the next screen has to fall inside this window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // If nothing was started this is null, and the test fails on getComponent rather than at
        // the assertion.
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(ConnectToActivity.class.getName(), next.getComponent().getClassName());
    }
}
