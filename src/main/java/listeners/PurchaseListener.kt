/*
 * Declares the calls a purchase helper makes back: the client and activity, the product list, four
 * product id getters, the flag setters, and the answers to a cancelled or successful purchase.
 */
package listeners

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

/** The older screens' form of interfaces.PremiumCallbacks, for PurchaseHelper. */
interface PurchaseListener {
    fun getBillingClient(): BillingClient
    fun getActivity(): Activity
    fun getProductList(): List<ProductDetails>
    fun onProductsLoaded(productList: List<ProductDetails>)
    /**
     * Takes the monthly price text first and the yearly one second.
     */
    fun showPrices(monthly: String, yearly: String)
    fun setPremiumAnnuallyAvailable()
    fun setPremiumAnnuallyAvailableAgain()
    fun setPremiumMonthlyAvailable()
    fun setAdFreeServiceAvailable()
    fun getAnnualProductId(): String
    fun getMonthlyProductId(): String
    fun getYearlyProductId(): String
    fun getAdFreeProductId(): String
    fun onPurchaseCancelled()
    fun onPurchaseSucceeded()
}
