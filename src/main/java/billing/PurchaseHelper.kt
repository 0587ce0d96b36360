/*
 * Adapts a PurchaseListener to the PremiumCallbacks that PurchaseManager calls, and keeps the
 * listener so that the screen can look up the loaded plans and buy one. connect must run first.
 * Before it runs, the product getters return null and launchBillingFlow does nothing.
 */
package billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import interfaces.PremiumCallbacks
import listeners.PurchaseListener

/** The older upgrade screen's billing: PurchaseManager's work, reached through PurchaseListener. */
object PurchaseHelper {

    /**
     * Null until connect is called.
     */
    private var listener: PurchaseListener? = null

    fun getListener(): PurchasesUpdatedListener = PurchaseManager.listener()

    fun connect(listener: PurchaseListener) {
        this.listener = listener
        PurchaseManager.attach(object : PremiumCallbacks {
            override fun asActivity() = listener.getActivity()
            override fun provideBillingClient() = listener.getBillingClient()
            override fun getProductDetails() = listener.getProductList()
            override fun markAnnualSubscriptionAvailable() = listener.setPremiumAnnuallyAvailableAgain()
            override fun markMonthlyAvailable() = listener.setPremiumMonthlyAvailable()
            override fun markAnnualAvailable() = listener.setPremiumAnnuallyAvailable()
            override fun markAdFreeAvailable() = listener.setAdFreeServiceAvailable()
            // A failed, cancelled or unpaid result is reported as a cancelled purchase.
            override fun onNoOp() = listener.onPurchaseCancelled()
            override fun onProductListLoaded(productList: List<ProductDetails>) = listener.onProductsLoaded(productList)
            override fun setPriceLabels(monthly: String, yearly: String) = listener.showPrices(monthly, yearly)
            override fun getYearlyPlanId() = listener.getAnnualProductId()
            override fun getMonthlyPlanId() = listener.getMonthlyProductId()
            override fun getYearlyProductId() = listener.getYearlyProductId()
            override fun getAdFreeProductId() = listener.getAdFreeProductId()
            // A paid purchase is reported as success.
            override fun onBackRequested() = listener.onPurchaseSucceeded()
        })
    }

    /**
     * A yearly index of -1 (not loaded) makes getOrNull return null.
     */
    fun getYearlyProduct(): ProductDetails? = listener?.getProductList()?.getOrNull(PurchaseManager.yearlyIndex())

    fun getMonthlyProduct(): ProductDetails? = listener?.getProductList()?.getOrNull(PurchaseManager.monthlyIndex())

    fun launchBillingFlow(product: ProductDetails?) {
        // A product that is absent from the list, or null, gives index -1, and
        // PurchaseManager.purchase then finds no product and returns without launching.
        val index = listener?.getProductList()?.indexOf(product) ?: return
        PurchaseManager.purchase(index)
    }
}
