/*
 * Shows an upgrade screen with yearly and monthly purchase buttons and hosts an offers fragment in
 * contentContainer. It also builds a BillingClient and exposes it, the product list and the plan
 * IDs to PurchaseManager through the PremiumCallbacks methods. onCreate sets up an empty product
 * list, the broadcasting flag, the offers, billing and then the buttons, so startPurchase always
 * has a list to check. A purchase tap is debounced to one per second and waits for connectivity.
 * If billing is not ready, the tap rebuilds the client and retries a limited number of times
 * before showing a retry or error dialog. Close and back either re-show the offers or finish,
 * depending on the fragment's open page.
 */
package evtavik.com.pctomobiletransfer.activities

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import billing.PurchaseManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import databinding.UpgradeBinding
import evtavik.com.pctomobiletransfer.R
import dialogs.ConnectivityHelper
import app.promo.OffersFragment
import app.main.AppDispatchers
import app.main.AppUtils
import app.main.PlanCatalog
import interfaces.PremiumCallbacks
import common.NetworkChecker

class UpgradeScreen : AppCompatActivity(), PremiumCallbacks {

    private lateinit var binding: UpgradeBinding

    private lateinit var billingClient: BillingClient
    /**
     * Starts empty in onCreate and is replaced as a whole by onProductListLoaded; startPurchase
     * treats an empty list like an unready client and takes the fallback path.
     */
    private lateinit var productDetailsListForPurchase: List<ProductDetails>
    private var needToOpenBroadcasting = false
    /**
     * Lets onBackRequested run once; it is cleared there and set again in onResume, so repeat
     * requests before the screen resumes are ignored.
     */
    private var isBackEnabled = true
    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds; handleSubscriptionAttempt
     * also stamps it, so a tap right after a fallback is debounced.
     */
    private var lastClickTime: Long = 0
    /**
     * Counts fallback attempts for the activity's lifetime; once it exceeds 2, the fallback shows
     * a dialog instead of rebuilding billing.
     */
    private var retryCount = 0
    private var offersFragment: OffersFragment? = null

    private fun initButtons() {
        binding.yearlyButton.setOnClickListener {
            if (!isTapTooFast()) {
                startPurchase(PurchaseManager.yearlyIndex())
            }
        }

        binding.monthlyButton.setOnClickListener {
            if (!isTapTooFast()) {
                startPurchase(PurchaseManager.monthlyIndex())
            }
        }

        binding.closeButton.setOnClickListener {
            // Clearing the flag means a later onBackRequested finishes without opening the
            // connection screen.
            needToOpenBroadcasting = false
            showOffersOrFinish()
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    needToOpenBroadcasting = false
                    showOffersOrFinish()
                }
            })
    }

    private fun startPurchase(index: Int) {
        // Offline taps are deferred: the helper reruns this method later, so connectivity and
        // readiness are both checked again at that point.
        if (NetworkChecker(this).isConnected) {
            if (isBillingReady() && productDetailsListForPurchase.isNotEmpty()) {
                PurchaseManager.purchase(index)
            } else {
                handleSubscriptionAttempt(index) // fallback if billing not ready
            }
        } else {
            ConnectivityHelper.runWhenConnected(this) {
                startPurchase(index)
            }
        }
    }

    /**
     * Example: with the last accepted tap at 5000 ms, a tap at 5600 gives 600 < 1000 and is
     * rejected without moving lastClickTime; a tap at 6000 is accepted and becomes the new mark.
     */
    private fun isTapTooFast(): Boolean {
        return if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
            true
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
            false
        }
    }

    override fun asActivity(): Activity {
        return this
    }

    override fun provideBillingClient(): BillingClient {
        return billingClient
    }

    override fun getProductDetails(): List<ProductDetails> {
        return productDetailsListForPurchase
    }

    override fun markAnnualSubscriptionAvailable() {
        AppDispatchers.storeData.putBoolean("is_premium_annually_available", true)
    }

    override fun markMonthlyAvailable() {
        AppDispatchers.storeData.putBoolean("is_premium_monthly_available", true)
    }

    override fun markAnnualAvailable() {
        AppDispatchers.storeData.putBoolean("is_premium_annually_available", true)
    }

    override fun markAdFreeAvailable() {
        AppDispatchers.storeData.putBoolean("is_ad_free_service_available", true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = UpgradeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Set before billing setup so startPurchase can read it even if no product list ever
        // arrives.
        productDetailsListForPurchase = mutableListOf()
        needToOpenBroadcasting = intent.getBooleanExtra("is_need_to_open_broadcasting_screen", false)
        initOffers()
        setupBilling()
        initButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Exceptions from either call are swallowed so teardown completes.
        try {
            billingClient.endConnection()
            ConnectivityHelper.release()
        } catch (e: Exception) {
        }
    }


    /**
     * Each call rebuilds the client and calls startPurchase again; if the client is still not
     * ready, that call comes back here, so one tap can pass through attempts 1 and 2 and reach the
     * dialog on attempt 3.
     */
    private fun handleSubscriptionAttempt(index: Int) {
        retryCount++

        if (retryCount > 2) {
            if (NetworkChecker(this).isConnected) {
                ConnectivityHelper.showRetry(this)
            } else {
                ConnectivityHelper.showError(this)
            }
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        // Set up billing again, then retry the purchase
        setupBilling()

        startPurchase(index)
    }

    private fun isBillingReady(): Boolean {
        // The isInitialized check avoids reading the lateinit client before setupBilling has run.
        return ::billingClient.isInitialized && billingClient.isReady
    }

    private fun initOffers() {
        showOffers()
    }

    private fun showOffers() {
        val subscriptions = PlanCatalog.createSubscriptionPlans(this)
        val freeFeatures = PlanCatalog.createPremiumFeatureIntros(this)

        offersFragment = OffersFragment.newInstance(
            items = subscriptions,
            freeFeatures = freeFeatures,
            0
        )

        // Each call puts a new fragment instance in contentContainer, replacing whatever was shown
        // there.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.contentContainer,
                offersFragment!!
            )
            .commit()
    }

    private fun showOffersOrFinish() {
        // Set during onCreate. A non-zero open page re-shows the offers instead of finishing.
        if (offersFragment!!.getOpenPage() > 0) {
            showOffers()
        } else {
            finish()
        }
    }

    override fun onNoOp() {

    }

    override fun onProductListLoaded(productList: List<ProductDetails>) {
        productDetailsListForPurchase = productList
    }

    override fun setPriceLabels(monthly: String, yearly: String) {
        binding.monthlyButton.text = monthly
        binding.yearlyButton.text = yearly
    }

    /**
     * The yearly plan ID and the yearly product ID are the same string.
     */
    override fun getYearlyPlanId(): String = "premium.y"
    override fun getMonthlyPlanId(): String = "premium.m"
    override fun getYearlyProductId(): String = "premium.y"
    override fun getAdFreeProductId(): String = "adfree"

    /**
     * Each call builds a fresh client whose purchase updates go to PurchaseManager.listener(),
     * with pending purchases enabled for one-time products and prepaid plans, and then registers
     * this activity with PurchaseManager.
     */
    private fun setupBilling() {
        val pendingParams = PendingPurchasesParams
            .newBuilder()
        val newPendingParams = pendingParams
            .enableOneTimeProducts()
            .enablePrepaidPlans()
            .build()
        billingClient =
            BillingClient
                .newBuilder(this)
                .setListener(PurchaseManager.listener())
                .enablePendingPurchases(newPendingParams).build()
        PurchaseManager.attach(this)
    }

    override fun onResume() {
        super.onResume()
        isBackEnabled = true
    }

    override fun onBackRequested() {
        // Because the flag is reset only in onResume, the connection screen is opened at most once
        // per resume.
        if (!isBackEnabled) return
        isBackEnabled = false
        if (needToOpenBroadcasting) {
            AppUtils.openConnectionScreen(this, 3)
        }
        finish()
    }

    // End the billing connection when the activity is no longer visible
    override fun onStop() {
        super.onStop()
        billingClient.endConnection()
    }
}
