package interfaces

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

/**
 * What PurchaseManager needs from the upgrade screen: the client, the product ids and the loaded
 * products, the places where the flags are written and the prices shown, and the answers to a
 * purchase.
 */
interface PremiumCallbacks {
    fun asActivity(): Activity
    fun provideBillingClient(): BillingClient
    fun getProductDetails(): List<ProductDetails>
    fun markAnnualSubscriptionAvailable()
    fun markMonthlyAvailable()
    fun markAnnualAvailable()
    fun markAdFreeAvailable()

    /** A purchase was cancelled or failed. */
    fun onNoOp()
    fun onProductListLoaded(productList: List<ProductDetails>)
    fun setPriceLabels(monthly: String, yearly: String)
    fun getYearlyPlanId(): String
    fun getMonthlyPlanId(): String
    fun getYearlyProductId(): String
    fun getAdFreeProductId(): String

    /** A purchase has gone through. */
    fun onBackRequested()
}
