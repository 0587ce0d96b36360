package purchase

import android.app.Activity
import com.android.billingclient.api.BillingClient

/**
 * What PurchaseManager2 needs from the screen it restores purchases for: the client, the product
 * ids, and the places where the premium and ad-free flags are written.
 */
interface PurchaseCallbacks {
    fun provideBillingClient(): BillingClient
    fun getActivity(): Activity
    fun getAdFreeSku(): String
    fun getMonthlySku(): String
    fun getAnnualSku(): String
    fun getAnnualSubscriptionSku(): String
    fun onMonthlyAvailable()
    fun onAnnualAvailable()
    fun onAdFreeAvailable()

    /** Clears both premium flags: Play reports no subscription. */
    fun getPremiumUnavailable()
    fun onAnnualSubscribed()

    /** Play reports no one-time purchase. */
    fun onPurchaseReset()
}
