/*
 * Adapts a BillingStateListener to the PurchaseCallbacks that PurchaseManager2 calls, so that the
 * connect screen receives its flag changes. connect replaces any callbacks attached before and
 * starts PurchaseManager2's connection and restore.
 */
package billing

import com.android.billingclient.api.PurchasesUpdatedListener
import listeners.BillingStateListener
import purchase.PurchaseCallbacks

/** The older connect screen's billing: PurchaseManager2's work, reached through BillingStateListener. */
object BillingHelper {

    /**
     * Purchase results reach PurchaseManager2 only when this listener is the one the billing
     * client was built with.
     */
    fun getListener(): PurchasesUpdatedListener = PurchaseManager2.getPurchaseListener()

    fun connect(listener: BillingStateListener) {
        PurchaseManager2.attach(object : PurchaseCallbacks {
            // Each callback forwards to the listener at the moment it is called.
            override fun provideBillingClient() = listener.getBillingClient()
            override fun getActivity() = listener.getActivity()
            override fun getAdFreeSku() = listener.getAdFreeProductId()
            override fun getMonthlySku() = listener.getMonthlyProductId()
            override fun getAnnualSku() = listener.getAnnualProductId()
            override fun getAnnualSubscriptionSku() = listener.getYearlyProductId()
            override fun onMonthlyAvailable() = listener.setPremiumMonthlyAvailable()
            override fun onAnnualAvailable() = listener.setPremiumAnnuallyAvailable()
            override fun onAdFreeAvailable() = listener.setAdFreeServiceAvailable()
            // A missing subscription resets premium availability on the screen.
            override fun getPremiumUnavailable() = listener.resetPremiumAvailability()
            // A yearly plan bought just now is reported apart from one restored at connect.
            override fun onAnnualSubscribed() = listener.setPremiumAnnuallyAvailableAgain()
            override fun onPurchaseReset() = listener.onPurchasesCleared()
        })
    }
}
