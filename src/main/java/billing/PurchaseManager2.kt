package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import purchase.PurchaseCallbacks

/**
 * Billing for the connect screen: sets or clears the premium and ad-free flags from the purchases
 * Play reports, and takes in a purchase that arrives while the screen is open, marking it done so
 * that the screen restarts.
 */
object PurchaseManager2 {

    private var callbacks: PurchaseCallbacks? = null
    private var purchaseDone = false

    // Only a purchase Play reports as paid writes a flag; a pending one waits for a later report.
    private val purchaseListener = PurchasesUpdatedListener { result, purchases ->
        val callbacks = callbacks ?: return@PurchasesUpdatedListener
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return@PurchasesUpdatedListener
        val paid = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        paid.forEach {
            acknowledge(callbacks.provideBillingClient(), it)
            mark(callbacks, it, bought = true)
        }
        if (paid.isNotEmpty()) purchaseDone = true
    }

    fun getPurchaseListener(): PurchasesUpdatedListener = purchaseListener

    fun isPurchaseDone(): Boolean = purchaseDone

    fun setPurchaseDone(done: Boolean) {
        purchaseDone = done
    }

    fun attach(callbacks: PurchaseCallbacks) {
        this.callbacks = callbacks
        val client = callbacks.provideBillingClient()
        connect(client) {
            // No paid subscription clears both premium flags; the ad-free flag is left to the screen.
            queryOwned(client, BillingClient.ProductType.SUBS) { owned ->
                if (owned.isEmpty()) callbacks.getPremiumUnavailable()
                restore(client, callbacks, owned)
            }
            queryOwned(client, BillingClient.ProductType.INAPP) { owned ->
                if (owned.isEmpty()) callbacks.onPurchaseReset()
                restore(client, callbacks, owned)
            }
        }
    }

    private fun restore(client: BillingClient, callbacks: PurchaseCallbacks, owned: List<Purchase>) {
        owned.forEach {
            acknowledge(client, it)
            mark(callbacks, it, bought = false)
        }
    }

    /** A yearly plan just bought and one restored are written through their own callbacks. */
    private fun mark(callbacks: PurchaseCallbacks, purchase: Purchase, bought: Boolean) {
        val annual = if (bought) callbacks.getAnnualSubscriptionSku() else callbacks.getAnnualSku()
        for (product in purchase.products) {
            when (product) {
                callbacks.getMonthlySku() -> callbacks.onMonthlyAvailable()
                annual -> if (bought) callbacks.onAnnualSubscribed() else callbacks.onAnnualAvailable()
                callbacks.getAdFreeSku() -> callbacks.onAdFreeAvailable()
            }
        }
    }
}
