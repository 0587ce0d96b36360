/*
 * Stand-in for Google Play Billing's BillingClient, which is not served to this build. It connects,
 * but answers as for a user who has paid nothing: no purchases and no product details. A billing
 * flow it is asked to launch never completes by itself. Only a test's own call to the static test
 * hooks at the end can add a product or a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // Answers arrive later on the main thread, as they do from the real service.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connecting;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connecting = true;
        mainHandler.post(() -> {
            // endConnection before the answer leaves the client closed.
            if (!connecting) return;
            connecting = false;
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        connecting = false;
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> {
            List<Purchase> owned = new ArrayList<>();
            if (ready) {
                for (OwnedPurchase p : testPurchases) {
                    if (p.productType.equals(params.getProductType())) owned.add(p.purchase);
                }
            }
            responseListener.onQueryPurchasesResponse(readyResult(), owned);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            if (ready) {
                for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
                    ProductDetails details = findProduct(wanted.getProductId());
                    if (details != null && details.getProductType().equals(wanted.getProductType())) found.add(details);
                }
            }
            responseListener.onProductDetailsResponse(readyResult(), found);
        });
    }

    /** Opens nothing: the flow stays open until a test completes it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        ProductDetails details = params.getProductDetailsParamsList().get(0).getProductDetails();
        if (findProduct(details.getProductId()) == null) return result(BillingResponseCode.ITEM_UNAVAILABLE);
        flowClient = this;
        flowProductType = details.getProductType();
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> {
            if (ready) {
                for (OwnedPurchase p : testPurchases) {
                    if (p.purchase.getPurchaseToken().equals(params.getPurchaseToken())) p.purchase.setAcknowledged();
                }
            }
            responseListener.onAcknowledgePurchaseResponse(readyResult());
        });
    }

    private BillingResult readyResult() {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private static ProductDetails findProduct(String productId) {
        for (ProductDetails details : testProducts) {
            if (details.getProductId().equals(productId)) return details;
        }
        return null;
    }

    private static final class OwnedPurchase {
        final String productType;
        final Purchase purchase;

        OwnedPurchase(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    private static final List<ProductDetails> testProducts = new ArrayList<>();
    private static final List<OwnedPurchase> testPurchases = new ArrayList<>();
    private static BillingClient flowClient;
    private static String flowProductType;

    // Test hooks. Nothing in the app calls them, so the app only ever sees what a test put here.

    /** Lets queryProductDetailsAsync answer with this product. */
    public static void addTestProduct(ProductDetails details) {
        testProducts.add(details);
    }

    /** Lets queryPurchasesAsync report this purchase as owned. */
    public static void addTestPurchase(String productType, Purchase purchase) {
        testPurchases.add(new OwnedPurchase(productType, purchase));
    }

    /**
     * Ends the billing flow launched last as if the user had paid: the purchase is owned from now on
     * and goes to that client's PurchasesUpdatedListener. False when no flow is open.
     */
    public static boolean completeTestPurchase(Purchase purchase) {
        BillingClient client = flowClient;
        if (client == null) return false;
        flowClient = null;
        addTestPurchase(flowProductType, purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        client.mainHandler.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        return true;
    }

    /** Forgets every test product, purchase and open flow. */
    public static void clearTestData() {
        testProducts.clear();
        testPurchases.clear();
        flowClient = null;
        flowProductType = null;
    }
}
