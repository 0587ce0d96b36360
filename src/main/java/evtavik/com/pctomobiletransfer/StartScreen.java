/*
 * Hosts the hub screen where the user picks how the transfer server is reached: 1 for Wi-Fi, 2 for
 * hotspot, 3 for internet. Each button asks NetworkHelper about the current network. On success
 * openMainServer stores the type under "connectiontype" and switches to MainServerActivity.
 * Otherwise it shows a dialog whose button opens the matching system settings. Type 3 also needs a
 * premium subscription, or UpgradeScreen opens at page 4. onCreate stops any running
 * FTPServerService, resets the storage path, creates a password once, and starts an async
 * security-provider install. If that install fails, Play services may show a resolution dialog;
 * returning from it triggers a retry in onPostResume.
 */
package evtavik.com.pctomobiletransfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import app.main.AppDispatchers;
import app.main.AppUtils;
import app.main.NetworkHelper;
import app.main.OrientationHelper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import databinding.ActivityStartScreenBinding;

import dialogs.ConfirmDialog;

import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService;

import helpers.AppSettings;
import helpers.AppState;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import prefs.PrefsStore;

import utils.ServiceHelper;

public final class StartScreen extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener {
    /**
     * Empty Kotlin companion holder with no members.
     */
    public static final Companion Companion = new Companion(null);
    public ActivityStartScreenBinding binding;
    /**
     * Kept so the dialog's own button callbacks can dismiss it through getExitDialog.
     */
    private ConfirmDialog exitDialog;
    /**
     * Created in onCreate before the button listeners are set. The click handlers assert it is
     * non-null.
     */
    private NetworkHelper networkHelper;
    /**
     * Set by onActivityResult for request code 1 and consumed once by onPostResume.
     */
    private boolean returnedFromSettings;
    /**
     * Only created when the intent carries "isCalledFromSplashOrIntroScreen" as true.
     */
    private ServiceHelper serviceHelper;

    private static final void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * A hotspot connection counts as ready only when the Wi-Fi access point is enabled. Otherwise
     * the error dialog opens with type 2, which leads to tether settings.
     */
    private static final void onHotspotButtonClicked(StartScreen startScreen, View view) {
        Intrinsics.checkNotNullParameter(startScreen, "this$0");
        NetworkHelper networkHelper = startScreen.networkHelper;
        Intrinsics.checkNotNull(networkHelper);
        if (networkHelper.isWifiApEnabled()) {
            startScreen.openMainServer(2);
            return;
        }
        Drawable drawable = ContextCompat.getDrawable(startScreen, R.drawable.ic_mobile_hotspot);
        Intrinsics.checkNotNull(drawable);
        String string = startScreen.getString(R.string.hotspot_internet_error_msg);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.hotspot_internet_error_msg)");
        startScreen.showConnectionErrorDialog(drawable, string, 2);
    }

    /**
     * Either check is enough to continue. Detected internet access or being on Wi-Fi both open the
     * server with type 3. Only when both fail does the type-3 error dialog appear.
     */
    private static final void onInternetButtonClicked(StartScreen startScreen, View view) {
        Intrinsics.checkNotNullParameter(startScreen, "this$0");
        NetworkHelper networkHelper = startScreen.networkHelper;
        Intrinsics.checkNotNull(networkHelper);
        if (networkHelper.isConnectedToInternet()) {
            startScreen.openMainServer(3);
            return;
        }
        NetworkHelper networkHelper2 = startScreen.networkHelper;
        Intrinsics.checkNotNull(networkHelper2);
        if (networkHelper2.isOnWifi()) {
            startScreen.openMainServer(3);
            return;
        }
        Drawable drawable = ContextCompat.getDrawable(startScreen, R.drawable.ic_any_internet_connection);
        Intrinsics.checkNotNull(drawable);
        String string = startScreen.getString(R.string.internet_error_msg);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.internet_error_msg)");
        startScreen.showConnectionErrorDialog(drawable, string, 3);
    }

    private static final void onPlayServicesDialogDismissed(StartScreen startScreen, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(startScreen, "this$0");
        startScreen.onPlayServicesDialogClosed();
    }

    /**
     * Requires being on Wi-Fi. Otherwise it shows the Wi-Fi error dialog, whose button opens Wi-Fi
     * settings.
     */
    private static final void onWifiButtonClicked(StartScreen startScreen, View view) {
        Intrinsics.checkNotNullParameter(startScreen, "this$0");
        NetworkHelper networkHelper = startScreen.networkHelper;
        Intrinsics.checkNotNull(networkHelper);
        if (networkHelper.isOnWifi()) {
            startScreen.openMainServer(1);
            return;
        }
        Drawable drawable = ContextCompat.getDrawable(startScreen, R.drawable.ic_wifi1);
        Intrinsics.checkNotNull(drawable);
        String string = startScreen.getString(R.string.wifi_internet_error_msg);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.wifi_internet_error_msg)");
        startScreen.showConnectionErrorDialog(drawable, string, 1);
    }

    /**
     * From API 29 the Settings panel actions are used for the connection type; older versions
     * open the full settings screens. Type 2 always goes to tether settings. Any launch failure is
     * printed, and the dialog is dismissed in every case.
     */
    private static final void onWifiSettingsClicked(int connectionType, StartScreen startScreen, AlertDialog alertDialog, View view) {
        Intrinsics.checkNotNullParameter(startScreen, "this$0");
        try {
            // Starts as the Wi-Fi panel intent. Every branch except type 2 replaces it before it
            // is started.
            Intent intent = new Intent("android.settings.panel.action.WIFI");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (connectionType == 1) {
                    intent = new Intent("android.settings.panel.action.WIFI");
                } else if (connectionType != 2) {
                    intent = new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY");
                } else {
                    startScreen.openTetherSettings();
                }
            } else if (connectionType == 1) {
                intent = new Intent("android.settings.WIFI_SETTINGS");
            } else if (connectionType != 2) {
                intent = new Intent("android.settings.WIRELESS_SETTINGS");
            } else {
                startScreen.openTetherSettings();
            }
            // For type 2 the tether screen has already been opened above, so the prepared intent
            // is not started.
            if (connectionType != 2) {
                startScreen.startActivity(intent);
            }
        } catch (Exception e) {
            // The catch also covers a failed fallback start inside openTetherSettings, so the
            // dialog below is still dismissed.
            e.printStackTrace();
        }
        alertDialog.dismiss();
    }

    /**
     * For types 1 and 2, or type 3 with premium, it saves the type, sets AppState.state to 0 and
     * finishes. Example: openMainServer(3) without premium leaves this screen open and starts
     * UpgradeScreen with page_to_open 4.
     */
    private final void openMainServer(int connectionType) {
        if (connectionType != 3 || AppUtils.INSTANCE.isPremiumSubscribed()) {
            AppDispatchers.INSTANCE.getStoreData().putInt("connectiontype", connectionType);
            startActivity((new Intent(this, MainServerActivity.class)));
            AppState.state = 0;
            finish();
            return;
        }
        startActivity((new Intent(this, UpgradeScreen.class)).putExtra("page_to_open", 4));
    }

    /**
     * Both the Play services dismiss path and the non-resolvable error path end here, and nothing
     * further happens.
     */
    private final void onPlayServicesDialogClosed() {
    }

    /**
     * Targets the system Settings app's tether screen by explicit component. If starting it
     * throws, the general settings screen opens instead.
     */
    private final void openTetherSettings() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent("android.settings.SETTINGS"));
            e.printStackTrace();
        }
    }

    /**
     * connectionType only selects the button label. Any other value keeps the layout's label and
     * still wires the settings action with that type.
     */
    private final void showConnectionErrorDialog(Drawable drawable, String message, int connectionType) {
        // The dialog is created before its listeners, so both click handlers can capture and
        // dismiss this same instance.
        final AlertDialog create = new AlertDialog.Builder(this).create();
        View dialogView = View.inflate(this, R.layout.internet_connection_dialog_ipcm, null);
        create.setView(dialogView);
        ImageView imageView = dialogView.findViewById(R.id.dialog_image);
        Intrinsics.checkNotNullExpressionValue(imageView, "v.findViewById(R.id.dialog_image)");
        TextView messageView = dialogView.findViewById(R.id.dialog_content);
        Intrinsics.checkNotNullExpressionValue(messageView, "v.findViewById(R.id.dialog_content)");
        Button button = dialogView.findViewById(R.id.btnPositive);
        TextView cancelView = dialogView.findViewById(R.id.tvCancel);
        imageView.setImageDrawable(drawable);
        messageView.setText(message);
        if (connectionType == 1) {
            button.setText(getString(R.string.turn_on_wi_fi));
        } else if (connectionType == 2) {
            button.setText(getString(R.string.turn_on_Hotspot));
        } else if (connectionType == 3) {
            button.setText(getString(R.string.turn_on_internet));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                StartScreen.onWifiSettingsClicked(connectionType, StartScreen.this, create, view);
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                StartScreen.dismissDialog(create, view);
            }
        });
        create.show();
    }

    /**
     * A new ConfirmDialog is built on every call and replaces the field. Yes calls finishAffinity,
     * which finishes every activity in this task; Cancel only dismisses.
     */
    private final void showExitDialog() {
        this.exitDialog = new ConfirmDialog(this, "", getResources().getString(R.string.do_you_want_to_close_the_pc_to_mobile_transfer), getResources().getString(R.string.yes), getResources().getString(R.string.cancel), new ConfirmDialog.ConfirmDialogListener() {
            @Override // dialogs.ConfirmDialog.ConfirmDialogListener
            public void onPositiveClick() {
                ConfirmDialog dialog = StartScreen.this.getExitDialog();
                Intrinsics.checkNotNull(dialog);
                dialog.dismiss();
                StartScreen.this.finishAffinity();
            }

            @Override // dialogs.ConfirmDialog.ConfirmDialogListener
            public void onNegativeClick() {
                ConfirmDialog dialog = StartScreen.this.getExitDialog();
                Intrinsics.checkNotNull(dialog);
                dialog.dismiss();
            }
        });
        ConfirmDialog exitDialog = this.exitDialog;
        Intrinsics.checkNotNull(exitDialog);
        exitDialog.show();
    }

    @Override // com.google.android.gms.security.ProviderInstaller.ProviderInstallListener
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        if (apiAvailability.isUserResolvableError(errorCode)) {
            // Request code 1 here matches the check in onActivityResult. Returning from the
            // resolution flow therefore leads to the install retry in onPostResume.
            apiAvailability.showErrorDialogFragment(this, errorCode, 1, dialogInterface -> StartScreen.onPlayServicesDialogDismissed(StartScreen.this, dialogInterface));
        } else {
            onPlayServicesDialogClosed();
        }
    }

    @Override // com.google.android.gms.security.ProviderInstaller.ProviderInstallListener
    public void onProviderInstalled() {
    }

    /**
     * Throws if read before setBinding in onCreate.
     */
    public final ActivityStartScreenBinding getBinding() {
        ActivityStartScreenBinding activityStartScreenBinding = this.binding;
        if (activityStartScreenBinding != null) {
            return activityStartScreenBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    public final ConfirmDialog getExitDialog() {
        return this.exitDialog;
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the Play services resolution, is tracked. Other results are
        // ignored.
        if (requestCode == 1) {
            this.returnedFromSettings = true;
        }
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public void onBackPressed() {
        // When AppState.state is 1, Back reopens the main server with the stored type, defaulting
        // to 1. In any other state it asks whether to close the app.
        if (AppState.state != 1) {
            showExitDialog();
            return;
        }
        openMainServer(AppDispatchers.INSTANCE.getStoreData().getInt("connectiontype", 1));
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Forces the light theme, as the splash screen does.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ActivityStartScreenBinding inflate = ActivityStartScreenBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        setBinding(inflate);
        setContentView(getBinding().getRoot());
        // this serves as both the context and the ProviderInstallListener, so the outcome arrives
        // in onProviderInstalled or onProviderInstallFailed.
        ProviderInstaller.installIfNeededAsync(this, this);
        this.networkHelper = new NetworkHelper(this);
        // Local alias for the AppSettings singleton, used for the intro checks further down.
        AppSettings appSettings = AppSettings.INSTANCE;
        OrientationHelper.INSTANCE.applyOrientation(this);
        if (getIntent().getBooleanExtra("isCalledFromSplashOrIntroScreen", false)) {
            Log.d("StartScreen", "In if condition");
            this.serviceHelper = new ServiceHelper();
            ServiceHelper serviceHelper = this.serviceHelper;
            Intrinsics.checkNotNull(serviceHelper);
            serviceHelper.start(this);
        }
        // Any running FTP server is stopped and its thread reference cleared whenever this screen
        // is created.
        stopService(new Intent(this, FTPServerService.class));
        FTPServerService.Companion.setServerThread(null);
        if (appSettings.shouldShowIntro()) {
            appSettings.showIntro(this);
        }
        PrefsStore prefsHelper = AppDispatchers.INSTANCE.getStoreData();
        // Overwritten on every create, so a previously chosen path is reset to this value.
        prefsHelper.putString("select_storage_path_", "storage/emulated/0");
        getBinding().wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                StartScreen.onWifiButtonClicked(StartScreen.this, view);
            }
        });
        getBinding().hotspotButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                StartScreen.onHotspotButtonClicked(StartScreen.this, view);
            }
        });
        getBinding().internetButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                StartScreen.onInternetButtonClicked(StartScreen.this, view);
            }
        });
        // A password is only generated when none is stored yet, so later creates keep the existing
        // one. The empty-string concatenation turns the generated code into a String.
        String string = prefsHelper.getString("password", null);
        if (string == null) {
            prefsHelper.putString("password", "" + AppUtils.INSTANCE.generateRandomCode());
        }
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onPostResume() {
        super.onPostResume();
        // Retries the install only after a return from the resolution flow, then clears the flag
        // so the next resume does not retry again.
        if (this.returnedFromSettings) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        this.returnedFromSettings = false;
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        // This runs on each resume, so a purchase made on another screen hides the premium markers
        // on return.
        if (AppUtils.INSTANCE.isPremiumSubscribed()) {
            getBinding().premiumLabel.setVisibility(View.GONE);
            getBinding().premiumIcon.setVisibility(View.GONE);
            getBinding().premiumBadge.setVisibility(View.GONE);
            return;
        }
        getBinding().premiumLabel.setVisibility(View.VISIBLE);
        getBinding().premiumIcon.setVisibility(View.VISIBLE);
        getBinding().premiumBadge.setVisibility(View.VISIBLE);
    }

    public final void setBinding(ActivityStartScreenBinding activityStartScreenBinding) {
        Intrinsics.checkNotNullParameter(activityStartScreenBinding, "<set-?>");
        this.binding = activityStartScreenBinding;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
