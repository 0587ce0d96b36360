/*
 * Declares the calls a billing helper makes back: the client and activity, four product id
 * getters, and the setters and resets for the monthly, annual and ad-free flags.
 */
package listeners

import android.app.Activity
import com.android.billingclient.api.BillingClient

/** The older screens' form of purchase.PurchaseCallbacks, for BillingHelper. */
interface BillingStateListener {
    fun getBillingClient(): BillingClient
    fun getActivity(): Activity
    fun getAdFreeProductId(): String
    fun getMonthlyProductId(): String
    fun getAnnualProductId(): String
    fun getYearlyProductId(): String
    fun setPremiumMonthlyAvailable()
    fun setPremiumAnnuallyAvailable()
    fun setAdFreeServiceAvailable()
    fun resetPremiumAvailability()
    fun setPremiumAnnuallyAvailableAgain()
    fun onPurchasesCleared()
}
