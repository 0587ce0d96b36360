/*
 * Shows a splash layout for two seconds, then opens ConnectToActivity with the
 * "isCalledFromSplashOrIntroScreen" extra set to true. Phones get portrait and tablets landscape,
 * and the light theme is forced. The delayed launch is posted on a Handler, and onDestroy cancels
 * it when the screen is finishing.
 */
package evtavik.com.pctomobiletransfer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import kotlin.jvm.internal.Intrinsics;

import common.DeviceInfo;

@SuppressLint("CustomSplashScreen")

public final class SplashScreen extends AppCompatActivity {
    /**
     * Kept so onDestroy can cancel the pending launch. It stays null when the activity was
     * restored from saved state.
     */
    private Handler handler;

    /**
     * Starts the connect screen without finishing this one.
     */
    private static final void launchConnectScreen(SplashScreen splashScreen) {
        Intrinsics.checkNotNullParameter(splashScreen, "this$0");
        Intent intent = new Intent(splashScreen, ConnectToActivity.class);
        intent.putExtra("isCalledFromSplashOrIntroScreen", true);
        splashScreen.startActivity(intent);
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRequestedOrientation(!DeviceInfo.Companion.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_splash_screen);
        // MODE_NIGHT_NO forces the light theme app-wide whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Only a fresh start schedules the launch, so a restored instance does not post a second
        // one.
        if (bundle == null) {
            Looper myLooper = Looper.myLooper();
            Intrinsics.checkNotNull(myLooper);
            handler = new Handler(myLooper);
            handler.postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    SplashScreen.launchConnectScreen(SplashScreen.this);
                }
            }, 2000L);
        }
    }

    @Override
    protected void onDestroy() {
        // Left within the delay (Back): the connect screen is not opened after all. A recreated
        // screen keeps the pending launch.
        if (isFinishing() && handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
