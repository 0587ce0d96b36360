/*
 * Runs the upgrade screen that sells monthly and yearly premium subscriptions. onCreate shows an
 * OffersFragment page chosen by the "page_to_open" extra. It then builds a BillingClient and
 * connects PurchaseHelper with this activity as the PurchaseListener. PurchaseHelper delivers
 * products through onProductsLoaded and prices through showPrices, which fill productDetailsList
 * and the button labels. A plan button checks connectivity and client readiness. It then either
 * launches the billing flow or queries again if no products have arrived. A successful purchase
 * returns to a fresh StartScreen and clears the task. The connection is ended in onStop and again
 * in onDestroy.
 */
package evtavik.com.pctomobiletransfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.main.AppDispatchers;
import app.main.PlanCatalog;
import app.promo.OffersFragment;

import billing.PurchaseHelper;

import com.android.billingclient.api.BillingClient;

import common.NetworkChecker;

import databinding.ActivityUpgradeScreenBinding;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import listeners.PurchaseListener;

import utils.MessageDialog;

public final class UpgradeScreen extends AppCompatActivity implements PurchaseListener {
    public ActivityUpgradeScreenBinding binding;
    /**
     * Guards onPurchaseSucceeded so that only one navigation to StartScreen happens per resume.
     * onResume re-arms it.
     */
    private boolean canNavigateToStart = true;
    /**
     * Replaced by queryProductDetails on each query. requireBillingClient throws if it is read
     * before the first query.
     */
    public BillingClient billingClient;
    private int pageToOpen;
    /**
     * Holds the fragment most recently shown by showPage, which onBackPressed reads to decide
     * where Back goes.
     */
    private OffersFragment productsFragment;
    /**
     * Set to an empty list in onCreate and then replaced by onProductsLoaded. The plan buttons
     * treat an empty list as "not loaded yet".
     */
    public List productDetailsList;
    public MessageDialog messageDialog;

    /**
     * Routes the on-screen back button through onBackPressed, so it follows the same page-0-first
     * rule.
     */
    private static final void onBackButtonClicked(UpgradeScreen upgradeScreen, View view) {
        Intrinsics.checkNotNullParameter(upgradeScreen, "this$0");
        upgradeScreen.onBackPressed();
    }

    private static final void onYearlyButtonClicked(UpgradeScreen upgradeScreen, View view) {
        Intrinsics.checkNotNullParameter(upgradeScreen, "this$0");
        // Without a connection a MessageDialog is shown with StartScreen.class, and no purchase is
        // attempted.
        if (!new NetworkChecker(upgradeScreen).isConnected()) {
            MessageDialog messageDialog = new MessageDialog();
            String string = upgradeScreen.getString(R.string.your_internet_connection_is_unavailable);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.your_…onnection_is_unavailable)");
            messageDialog.show((Activity) upgradeScreen, string, 1, StartScreen.class);
            return;
        }
        // A client that is not ready makes the tap do nothing. An empty product list triggers a
        // new query instead of a purchase, so the user has to tap again once products arrive.
        if (upgradeScreen.requireBillingClient().isReady()) {
            if (!upgradeScreen.getProductDetailsList().isEmpty()) {
                PurchaseHelper.INSTANCE.launchBillingFlow(PurchaseHelper.INSTANCE.getYearlyProduct());
            } else {
                upgradeScreen.queryProductDetails();
            }
        }
    }

    private static final void onMonthlyButtonClicked(UpgradeScreen upgradeScreen, View view) {
        Intrinsics.checkNotNullParameter(upgradeScreen, "this$0");
        if (!new NetworkChecker(upgradeScreen).isConnected()) {
            MessageDialog messageDialog = new MessageDialog();
            String string = upgradeScreen.getString(R.string.your_internet_connection_is_unavailable);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.your_…onnection_is_unavailable)");
            messageDialog.show((Activity) upgradeScreen, string, 1, StartScreen.class);
            return;
        }
        // Same flow as the yearly button, but it launches the monthly product.
        if (upgradeScreen.requireBillingClient().isReady()) {
            if (!upgradeScreen.getProductDetailsList().isEmpty()) {
                PurchaseHelper.INSTANCE.launchBillingFlow(PurchaseHelper.INSTANCE.getMonthlyProduct());
            } else {
                upgradeScreen.queryProductDetails();
            }
        }
    }

    /**
     * Creates a new OffersFragment for the page on every call and keeps it in the field that
     * onBackPressed reads.
     */
    private final void showPage(int page) {
        ArrayList plans = PlanCatalog.PlanFactory.createSubscriptionPlans(this);
        ArrayList featureIntros = PlanCatalog.PlanFactory.createPremiumFeatureIntros(this);
        this.productsFragment = OffersFragment.Companion.newInstance(plans, featureIntros, page);
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        OffersFragment productsFragment = this.productsFragment;
        Intrinsics.checkNotNull(productsFragment);
        // replace() swaps out whatever fragment is in cView, so repeated calls do not stack pages.
        beginTransaction.replace(R.id.cView, productsFragment).commit();
    }

    @Override // listeners.PurchaseListener
    public BillingClient getBillingClient() {
        return requireBillingClient();
    }

    @Override // listeners.PurchaseListener
    public void onProductsLoaded(List list) {
        Intrinsics.checkNotNullParameter(list, "productList");
        setProductDetailsList(list);
    }

    @Override // listeners.PurchaseListener
    public void onPurchaseCancelled() {
    }

    @Override // listeners.PurchaseListener
    public void setAdFreeServiceAvailable() {
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_ad_free_service_available", true);
    }

    public final ActivityUpgradeScreenBinding getBinding() {
        ActivityUpgradeScreenBinding activityUpgradeScreenBinding = this.binding;
        if (activityUpgradeScreenBinding != null) {
            return activityUpgradeScreenBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    /**
     * Kotlin-style lateinit accessor that throws if no client has been built yet.
     */
    public final BillingClient requireBillingClient() {
        BillingClient billingClient = this.billingClient;
        if (billingClient != null) {
            return billingClient;
        }
        Intrinsics.throwUninitializedPropertyAccessException("billingClient");
        return null;
    }

    @Override // listeners.PurchaseListener
    public Activity getActivity() {
        return this;
    }

    @Override // listeners.PurchaseListener
    public String getAdFreeProductId() {
        return "adfree";
    }

    @Override // listeners.PurchaseListener
    public String getAnnualProductId() {
        return "premium.y";
    }

    /**
     * Throws if read before onCreate sets the initial empty list.
     */
    public final List getProductDetailsList() {
        List list = this.productDetailsList;
        if (list != null) {
            return list;
        }
        Intrinsics.throwUninitializedPropertyAccessException("productDetailsListForPurchase");
        return null;
    }

    @Override // listeners.PurchaseListener
    public List getProductList() {
        return getProductDetailsList();
    }

    @Override // listeners.PurchaseListener
    public void setPremiumAnnuallyAvailable() {
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_annually_available", true);
    }

    @Override // listeners.PurchaseListener
    public void setPremiumAnnuallyAvailableAgain() {
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_annually_available", true);
    }

    @Override // listeners.PurchaseListener
    public void setPremiumMonthlyAvailable() {
        AppDispatchers.INSTANCE.getStoreData().putBoolean("is_premium_monthly_available", true);
    }

    @Override // listeners.PurchaseListener
    public void showPrices(String monthly, String yearly) {
        Intrinsics.checkNotNullParameter(monthly, "monthly");
        Intrinsics.checkNotNullParameter(yearly, "yearly");
        getBinding().monthlyButton.setText(monthly);
        getBinding().yearlyButton.setText(yearly);
    }

    /**
     * Each call builds a new client with PurchaseHelper's purchase listener, stores it in the
     * field, then connects. The field must be set before connect(this), since getBillingClient
     * reads it through requireBillingClient.
     */
    private final void queryProductDetails() {
        BillingClient build = BillingClient.newBuilder(this).setListener(PurchaseHelper.INSTANCE.getListener()).enablePendingPurchases().build();
        Intrinsics.checkNotNullExpressionValue(build, "newBuilder(this)\n       …es()\n            .build()");
        setBillingClient(build);
        PurchaseHelper.INSTANCE.connect(this);
    }

    private final void readPageToOpen() {
        // Defaults to page 0 when the extra is absent. StartScreen sends page 4 for the internet
        // option.
        this.pageToOpen = getIntent().getIntExtra("page_to_open", 0);
        showPage(this.pageToOpen);
    }

    public final void setBillingClient(BillingClient billingClient) {
        Intrinsics.checkNotNullParameter(billingClient, "<set-?>");
        this.billingClient = billingClient;
    }

    public final void setBinding(ActivityUpgradeScreenBinding activityUpgradeScreenBinding) {
        Intrinsics.checkNotNullParameter(activityUpgradeScreenBinding, "<set-?>");
        this.binding = activityUpgradeScreenBinding;
    }

    public final void setMessageDialog(MessageDialog messageDialog) {
        Intrinsics.checkNotNullParameter(messageDialog, "<set-?>");
        this.messageDialog = messageDialog;
    }

    public final void setProductDetailsList(List list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.productDetailsList = list;
    }

    @Override // listeners.PurchaseListener
    public String getMonthlyProductId() {
        return "premium.m";
    }

    @Override // listeners.PurchaseListener
    public String getYearlyProductId() {
        return "premium.y";
    }

    @Override // listeners.PurchaseListener
    public void onPurchaseSucceeded() {
        // The flag is cleared before navigating, so a second success callback before the next
        // onResume is ignored.
        if (this.canNavigateToStart) {
            this.canNavigateToStart = false;
            startActivity((new Intent(this, StartScreen.class)));
            // Resets the plan count to 0, then finishAffinity closes every activity in the task,
            // leaving only the new StartScreen.
            PlanCatalog.PlanFactory.setPlanCount(0);
            finishAffinity();
        }
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public void onBackPressed() {
        OffersFragment productsFragment = this.productsFragment;
        Intrinsics.checkNotNull(productsFragment);
        // productsFragment is set by showPage during onCreate. While it shows an entry page,
        // Back returns to page 0 instead of leaving.
        if (productsFragment.getOpenPage() > 0) {
            showPage(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityUpgradeScreenBinding inflate = ActivityUpgradeScreenBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        setBinding(inflate);
        setContentView(getBinding().getRoot());
        setMessageDialog(new MessageDialog());
        setProductDetailsList(new ArrayList());
        // Must run before any Back press, since onBackPressed asserts that productsFragment is
        // non-null.
        readPageToOpen();
        // Starts the first billing connection right away, so products and prices can load before
        // any button is tapped.
        queryProductDetails();
        getBinding().backButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                UpgradeScreen.onBackButtonClicked(UpgradeScreen.this, view);
            }
        });
        // 0 is View.VISIBLE, so the plan options are always shown on this screen.
        getBinding().upgradeOptions.setVisibility(0);
        getBinding().yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                UpgradeScreen.onYearlyButtonClicked(UpgradeScreen.this, view);
            }
        });
        getBinding().monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                UpgradeScreen.onMonthlyButtonClicked(UpgradeScreen.this, view);
            }
        });
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped in try so a failure while ending the connection does not disrupt
            // destruction.
            requireBillingClient().endConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        this.canNavigateToStart = true;
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onStop() {
        super.onStop();
        // The connection is ended whenever the screen leaves view. Nothing in onResume rebuilds
        // it, so a later tap only works once the client reports ready.
        requireBillingClient().endConnection();
    }
}
