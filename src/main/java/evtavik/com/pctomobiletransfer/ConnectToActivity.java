/*
 * Hosts the setup screen that points the user to FTP client apps, a tutorial and a button to
 * continue to StartScreen. In onCreate it inflates the layout binding, builds a BillingClient, and
 * connects BillingHelper with this activity as its BillingStateListener. It then turns three
 * description texts into clickable links and wires the three buttons. The remaining listener
 * methods report fixed product ids. They also write premium and ad-free availability flags into
 * the prefs store returned by AppDispatchers.getStoreData(), where other screens can read them.
 */
package evtavik.com.pctomobiletransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import billing.BillingHelper;

import com.android.billingclient.api.BillingClient;
import com.example.commoncodelibrary.activities.ActivityWebView;
import com.example.commoncodelibrary.activities.TutorialActivity;

import databinding.ActivityConnectToBinding;

import app.main.AppDispatchers;

import kotlin.jvm.internal.Intrinsics;

import listeners.BillingStateListener;

import prefs.PrefsStore;

import common.DeviceInfo;

public final class ConnectToActivity extends AppCompatActivity implements BillingStateListener {
    /**
     * Assigned through setBinding early in onCreate; getBinding throws an uninitialized-property
     * exception if it is read before that.
     */
    public ActivityConnectToBinding binding;
    /**
     * Null until setupBillingClient runs in onCreate. getBillingClient relies on it being set by
     * then.
     */
    private BillingClient billingClient;

    /**
     * Only the first linkLength characters of text become clickable, so linkLength must not exceed
     * text.length() or setSpan throws IndexOutOfBoundsException. A tap opens ActivityWebView with
     * url as "links" and title as "title".
     */
    private final void makeClickableLink(String text, final String url, final String title, int linkLength, TextView textView) {
        SpannableString spannableString = new SpannableString(text);
        // The span covers [0, linkLength).
        spannableString.setSpan(new ClickableSpan() {
            @Override // android.text.style.ClickableSpan
            public void onClick(View view) {
                Intrinsics.checkNotNullParameter(view, "p0");
                Intent intent = new Intent(ConnectToActivity.this, ActivityWebView.class);
                intent.putExtra("links", url).putExtra("title", title);
                ConnectToActivity.this.startActivity(intent);
            }
        }, 0, linkLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // Without LinkMovementMethod the text view does not pass taps to the ClickableSpan, so the
        // link would show but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Wired to downloadFtpButton in onCreate. It uses the same ActivityWebView extras as
     * makeClickableLink, with the URL taken from a string resource and a fixed title.
     */
    private static final void openFtpDownloadLink(ConnectToActivity connectToActivity, View view) {
        Intrinsics.checkNotNullParameter(connectToActivity, "this$0");
        Intent intent = new Intent(connectToActivity, ActivityWebView.class);
        intent.putExtra("links", connectToActivity.getString(R.string.fmp_download_url));
        intent.putExtra("title", "FTP Manager Lite");
        connectToActivity.startActivity(intent);
    }

    /**
     * Wired to continueButton. finish() removes this screen, so Back on StartScreen does not
     * return here.
     */
    private static final void openStartScreen(ConnectToActivity connectToActivity, View view) {
        Intrinsics.checkNotNullParameter(connectToActivity, "this$0");
        connectToActivity.startActivity((new Intent(connectToActivity, StartScreen.class)));
        connectToActivity.finish();
    }

    /**
     * Wired to tutorialButton. The tutorial resource string is passed under the "VIDEO_ID" extra
     * key that TutorialActivity is started with.
     */
    private static final void openTutorial(ConnectToActivity connectToActivity, View view) {
        Intrinsics.checkNotNullParameter(connectToActivity, "this$0");
        Intent putExtra = new Intent(connectToActivity, TutorialActivity.class).putExtra("VIDEO_ID", connectToActivity.getString(R.string.pctm_tutorial_url));
        Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(this, TutorialAct…tring.pctm_tutorial_url))");
        connectToActivity.startActivity(putExtra);
    }

    /**
     * The client is stored in the field before billingHelper.connect(this). Any getBillingClient
     * call made through the listener during the connect therefore finds it set.
     */
    private final void setupBillingClient() {
        BillingClient.Builder newBuilder = BillingClient.newBuilder(this);
        BillingHelper billingHelper = BillingHelper.INSTANCE;
        // The listener comes from BillingHelper, so purchase updates for this client are delivered
        // to the helper and not to this activity.
        BillingClient build = newBuilder.setListener(billingHelper.getListener()).enablePendingPurchases().build();
        this.billingClient = build;
        billingHelper.connect(this);
    }

    /**
     * Clearing purchases needs no action on this screen.
     */
    @Override // listeners.BillingStateListener
    public void onPurchasesCleared() {
    }

    @Override // listeners.BillingStateListener
    public void setAdFreeServiceAvailable() {
        // Written through the shared prefs store, so the flag outlives this activity.
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_ad_free_service_available", true);
    }

    /**
     * Kotlin-style lateinit accessor: throwUninitializedPropertyAccessException throws, so the
     * trailing return null is only there to satisfy the compiler.
     */
    public final ActivityConnectToBinding getBinding() {
        ActivityConnectToBinding activityConnectToBinding = this.binding;
        if (activityConnectToBinding != null) {
            return activityConnectToBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public void onBackPressed() {
        // The default handling finishes this activity. StartScreen is then opened in its place, so
        // Back behaves like the continue button.
        super.onBackPressed();
        startActivity((new Intent(this, StartScreen.class)));
        finish();
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Phones are locked to portrait and tablets to landscape.
        setRequestedOrientation(!DeviceInfo.Companion.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ActivityConnectToBinding inflate = ActivityConnectToBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        // Must come before every getBinding() call below; otherwise they would throw.
        setBinding(inflate);
        // The action bar is hidden, and the title goes on the binding's toolbar instead.
        if (getSupportActionBar() != null) {
            ActionBar supportActionBar = getSupportActionBar();
            Intrinsics.checkNotNull(supportActionBar);
            supportActionBar.hide();
        }
        setupBillingClient();
        getBinding().toolbar.setTitle(getString(R.string.app_name));
        // Tablets get their own wording for the download link text.
        getBinding().downloadFtpLink.setText(DeviceInfo.Companion.isTablet(this) ? getString(R.string.download_ftp_link_tab) : getString(R.string.download_ftp_link));
        setContentView(getBinding().getRoot());
        String string = getString(R.string.fml_desc);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.fml_desc)");
        String string2 = getString(R.string.fml_link);
        Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.fml_link)");
        TextView textView = getBinding().fmlLink;
        Intrinsics.checkNotNullExpressionValue(textView, "binding.fmlLink");
        // The first 16 characters of the fml_desc text become the link that opens the fml_link
        // URL. The rest of the text stays plain.
        makeClickableLink(string, string2, "FTP Manager Lite", 16, textView);
        String string3 = getString(R.string.afm_desc);
        Intrinsics.checkNotNullExpressionValue(string3, "getString(R.string.afm_desc)");
        String string4 = getString(R.string.afm_link);
        Intrinsics.checkNotNullExpressionValue(string4, "getString(R.string.afm_link)");
        TextView textView2 = getBinding().afmLink;
        Intrinsics.checkNotNullExpressionValue(textView2, "binding.afmLink");
        // Same pattern as above, also with a 16-character link prefix.
        makeClickableLink(string3, string4, "Auto FTP Manager", 16, textView2);
        String string5 = getString(R.string.fmp_desc);
        Intrinsics.checkNotNullExpressionValue(string5, "getString(R.string.fmp_desc)");
        String string6 = getString(R.string.ftp_manager_pro_link);
        Intrinsics.checkNotNullExpressionValue(string6, "getString(R.string.ftp_manager_pro_link)");
        TextView textView3 = getBinding().fmpLink;
        Intrinsics.checkNotNullExpressionValue(textView3, "binding.fmpLink");
        // This description uses a 15-character prefix. Each length has to fit the length of its
        // own resource text.
        makeClickableLink(string5, string6, "FTP Manager Pro", 15, textView3);
        getBinding().continueButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ConnectToActivity.openStartScreen(ConnectToActivity.this, view);
            }
        });
        getBinding().tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ConnectToActivity.openTutorial(ConnectToActivity.this, view);
            }
        });
        getBinding().downloadFtpButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                ConnectToActivity.openFtpDownloadLink(ConnectToActivity.this, view);
            }
        });
    }

    public final void setBinding(ActivityConnectToBinding activityConnectToBinding) {
        Intrinsics.checkNotNullParameter(activityConnectToBinding, "<set-?>");
        this.binding = activityConnectToBinding;
    }

    /**
     * Clears both premium flags. The set methods below turn them back on one at a time.
     */
    @Override // listeners.BillingStateListener
    public void resetPremiumAvailability() {
        PrefsStore prefsHelper = AppDispatchers.INSTANCE.getStoreData();
        prefsHelper.putBoolean("is_premium_annually_available", false);
        prefsHelper.putBoolean("is_premium_monthly_available", false);
    }

    @Override // listeners.BillingStateListener
    public String getAdFreeProductId() {
        return "adfree";
    }

    /**
     * Returns the same id as getYearlyProductId.
     */
    @Override // listeners.BillingStateListener
    public String getAnnualProductId() {
        return "premium.y";
    }

    @Override // listeners.BillingStateListener
    public BillingClient getBillingClient() {
        BillingClient billingClient = this.billingClient;
        Intrinsics.checkNotNull(billingClient);
        return billingClient;
    }

    @Override // listeners.BillingStateListener
    public String getMonthlyProductId() {
        return "premium.m";
    }

    @Override // listeners.BillingStateListener
    public String getYearlyProductId() {
        return "premium.y";
    }

    @Override // listeners.BillingStateListener
    public Activity getActivity() {
        return this;
    }

    @Override // listeners.BillingStateListener
    public void setPremiumAnnuallyAvailable() {
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_annually_available", true);
    }

    /**
     * Writes the same flag and value as setPremiumAnnuallyAvailable.
     */
    @Override // listeners.BillingStateListener
    public void setPremiumAnnuallyAvailableAgain() {
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_annually_available", true);
    }

    @Override // listeners.BillingStateListener
    public void setPremiumMonthlyAvailable() {
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_monthly_available", true);
    }
}
