package billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import evtavik.com.pctomobiletransfer.R
import interfaces.PremiumCallbacks

/**
 * Billing for the upgrade screen: connects the screen's client, restores the paid purchases into
 * the flags, loads the two subscriptions and puts their prices on the buttons, and buys one of them.
 */
object PurchaseManager {

    private var callbacks: PremiumCallbacks? = null

    // Only a purchase Play reports as paid writes a flag; a pending one waits for a later report.
    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        val callbacks = callbacks ?: return@PurchasesUpdatedListener
        val paid = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (result.responseCode == BillingClient.BillingResponseCode.OK && paid.isNotEmpty()) {
            paid.forEach {
                acknowledge(callbacks.provideBillingClient(), it)
                mark(callbacks, it, bought = true)
            }
            callbacks.onBackRequested()
        } else {
            callbacks.onNoOp()
        }
    }

    fun listener(): PurchasesUpdatedListener = purchasesUpdatedListener

    fun attach(callbacks: PremiumCallbacks) {
        this.callbacks = callbacks
        val client = callbacks.provideBillingClient()
        connect(client) {
            loadProducts(client, callbacks)
            for (type in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
                queryOwned(client, type) { owned ->
                    owned.forEach {
                        acknowledge(client, it)
                        mark(callbacks, it, bought = false)
                    }
                }
            }
        }
    }

    /** Index of the yearly plan in the loaded products, -1 while it is not loaded. */
    fun yearlyIndex(): Int = indexOf(callbacks?.getYearlyPlanId())

    fun monthlyIndex(): Int = indexOf(callbacks?.getMonthlyPlanId())

    private fun indexOf(productId: String?): Int =
        callbacks?.getProductDetails()?.indexOfFirst { it.productId == productId } ?: -1

    /** Opens Play's purchase flow for the loaded product at index; the answer comes to listener(). */
    fun purchase(index: Int) {
        val callbacks = callbacks ?: return
        val details = callbacks.getProductDetails().getOrNull(index) ?: return
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()
        callbacks.provideBillingClient().launchBillingFlow(callbacks.asActivity(), params)
    }

    private fun loadProducts(client: BillingClient, callbacks: PremiumCallbacks) {
        val products = listOf(callbacks.getMonthlyPlanId(), callbacks.getYearlyProductId()).map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { result, productList ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK || productList.isEmpty()) {
                return@queryProductDetailsAsync
            }
            val activity = callbacks.asActivity()
            val monthly = priceOf(productList, callbacks.getMonthlyPlanId())
            val yearly = priceOf(productList, callbacks.getYearlyPlanId())
            // The answer may come on a billing thread; the buttons are set on the UI thread.
            activity.runOnUiThread {
                callbacks.onProductListLoaded(productList)
                if (monthly != null && yearly != null) {
                    callbacks.setPriceLabels(
                        activity.getString(R.string.price_per_month, monthly),
                        activity.getString(R.string.price_per_year, yearly)
                    )
                }
            }
        }
    }

    private fun priceOf(productList: List<ProductDetails>, productId: String): String? =
        productList.firstOrNull { it.productId == productId }
            ?.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull()
            ?.formattedPrice

    /** A yearly plan just bought and one restored are written through their own callbacks. */
    private fun mark(callbacks: PremiumCallbacks, purchase: Purchase, bought: Boolean) {
        val yearly = if (bought) callbacks.getYearlyProductId() else callbacks.getYearlyPlanId()
        for (product in purchase.products) {
            when (product) {
                callbacks.getMonthlyPlanId() -> callbacks.markMonthlyAvailable()
                yearly -> if (bought) callbacks.markAnnualSubscriptionAvailable() else callbacks.markAnnualAvailable()
                callbacks.getAdFreeProductId() -> callbacks.markAdFreeAvailable()
            }
        }
    }
}

/** Starts the client's connection and runs onReady once Play has set it up. */
internal fun connect(client: BillingClient, onReady: () -> Unit) {
    client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                onReady()
            }
        }

        // The screens build a new client when they need one again.
        override fun onBillingServiceDisconnected() {}
    })
}

/** Hands onOwned the paid purchases of productType; a failed query hands over nothing. */
internal fun queryOwned(client: BillingClient, productType: String, onOwned: (List<Purchase>) -> Unit) {
    val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
    client.queryPurchasesAsync(params) { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            onOwned(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
        }
    }
}

/** Play refunds a purchase that is never acknowledged. */
internal fun acknowledge(client: BillingClient, purchase: Purchase) {
    if (purchase.isAcknowledged) return
    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
    client.acknowledgePurchase(params) {}
}
