/*
 * Shows the connect-to screen, which forwards the user to ConnectionMethodActivity or, inside a
 * work profile, explains a restriction and closes. onCreate fixes orientation, inflates the layout
 * and detects the profile once, then wires billing, the two product links and the buttons. Billing
 * runs through PurchaseManager2, which gets this activity as its PurchaseCallbacks. It reads the
 * client and SKU ids from here, and the availability callbacks record flags in
 * AppDispatchers.storeData. A finished purchase is picked up in onResume, which restarts the
 * screen.
 */
package evtavik.com.pctomobiletransfer.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.example.commoncodelibrary.activities.ActivityWebView
import com.example.commoncodelibrary.activities.TutorialActivity
import evtavik.com.pctomobiletransfer.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.ActivityConnectToBinding
import billing.PurchaseManager2
import dialogs.ConfirmDialog
import purchase.PurchaseCallbacks
import app.main.AppDispatchers
import app.main.OrientationHelper

class ConnectToActivity : AppCompatActivity(), PurchaseCallbacks {

    /**
     * Built in setupBilling; provideBillingClient asserts it non-null, so it must only be
     * requested after onCreate has run.
     */
    private var billingClient: BillingClient? = null
    override fun onPurchaseReset() {}
    private lateinit var binding: ActivityConnectToBinding
    private var dialog: ConfirmDialog? = null
    /**
     * Read at click time by both the continue button and the back handler to choose between
     * closing and moving on.
     */
    private var isProfile = false

    /**
     * UserManager.isProfile exists only from API 35 (VANILLA_ICE_CREAM), so older devices count as
     * not in a profile and always go on to the connection screen.
     */
    private fun isWorkProfile(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
            userManager.isProfile
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.applyOrientation(this)
        binding = ActivityConnectToBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        isProfile = isWorkProfile(this)

        setupBilling()
        setupLinks()
        setupListeners()
    }

    private fun setupBilling() {
        // Pending purchases are allowed for one-time products and prepaid plans; updates arrive at
        // PurchaseManager2's listener.
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build()

        billingClient = BillingClient.newBuilder(this)
            .setListener(PurchaseManager2.getPurchaseListener())
            .enablePendingPurchases(pendingPurchasesParams)
            .build()

        // Runs after billingClient is assigned, because provideBillingClient hands back that
        // field.
        PurchaseManager2.attach(this)
    }

    private fun setupListeners() {
        binding.btnContinue.setOnClickListener { onPrimaryClick() }
        binding.btnTutorial.setOnClickListener { openTutorial() }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back does not return anywhere: outside a profile it moves forward exactly like
                // the continue button.
                override fun handleOnBackPressed() {
                    if (isProfile) {
                        finish()
                    } else {
                        openConnectionMethod()
                    }
                }
            },
        )
    }

    private fun onPrimaryClick() {
        if (isProfile) {
            // In a work profile the user cannot go on; the dialog's only button ends the activity.
            showExitDialog()
        } else {
            openConnectionMethod()
        }
    }

    private fun openTutorial() {
        val intent =
            Intent(this, TutorialActivity::class.java)
                .putExtra("VIDEO_ID", getString(R.string.tutorial_video_ftp))
        startActivity(intent)
    }

    private fun setupLinks() {
        setupLinkText(
            getString(R.string.txt_download_link_premium_message_for_ftp),
            getString(R.string.fml_playstore_common_code_title),
            "FTP Manager Lite",
            binding.fmlLink,
        )

        setupLinkText(
            getString(R.string.txt_download_link_premium_message_for_auto_ftp),
            getString(R.string.afm_playstore_common_code_title),
            "Auto FTP Manager",
            binding.afmLink,
        )
    }

    private fun setupLinkText(
        text: String,
        link: String,
        prodName: String,
        view: TextView,
    ) {
        // The span is built on the IO dispatcher, but the TextView is only touched inside the
        // main-dispatcher block; lifecycleScope drops the job if the activity is destroyed.
        lifecycleScope.launch(AppDispatchers.ioDispatcher) {
            val spannable = SpannableString(text)
            // Only characters 0 to 15 (end 16 is exclusive) become the link, so each message
            // string needs at least 16 characters or setSpan rejects the range.
            spannable.setSpan(
                WebLinkSpan(this@ConnectToActivity, link, prodName),
                0,
                16,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

            withContext(AppDispatchers.mainDispatcher) {
                view.text = spannable
                // Without LinkMovementMethod the ClickableSpan would show but taps would not reach
                // onClick.
                view.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * Opens the in-app web view with the store link string and the product name as its title
     * extras.
     */
    private class WebLinkSpan(
        private val activity: ConnectToActivity,
        private val links: String,
        private val title: String,
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            activity.startActivity(
                Intent(activity, ActivityWebView::class.java)
                    .putExtra("links", links)
                    .putExtra("title", title),
            )
        }
    }

    /**
     * The dialog is kept in a field so the listener can dismiss it; the empty negative label
     * leaves a single button.
     */
    private fun showExitDialog() {
        dialog =
            ConfirmDialog(
                this,
                resources.getString(R.string.txt_prof_res_title),
                resources.getString(R.string.txt_prof_res_prefix),
                resources.getString(R.string.ok),
                "",
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onPositiveClick() {
                        dialog?.dismiss()
                        finish()
                    }

                    override fun onNegativeClick() {
                        dialog?.dismiss()
                    }
                },
            )
        dialog?.show()
    }

    /**
     * SKU ids handed to the billing flow; the annual plan and annual subscription share
     * "premium.y".
     */
    override fun provideBillingClient(): BillingClient = billingClient!!

    override fun getActivity() = this

    override fun getAdFreeSku() = "adfree"

    override fun getMonthlySku() = "premium.m"

    override fun getAnnualSku() = "premium.y"

    override fun getAnnualSubscriptionSku() = "premium.y"

    override fun onMonthlyAvailable() {
        AppDispatchers.storeData.putBoolean("is_premium_monthly_available", true)
    }

    override fun onAnnualAvailable() {
        AppDispatchers.storeData.putBoolean("is_premium_annually_available", true)
    }

    override fun onAdFreeAvailable() {
        AppDispatchers.storeData.putBoolean("is_ad_free_service_available", true)
    }

    /**
     * Clears both premium flags but leaves the ad-free flag unchanged.
     */
    override fun getPremiumUnavailable() {
        AppDispatchers.storeData.putBoolean("is_premium_annually_available", false)
        AppDispatchers.storeData.putBoolean("is_premium_monthly_available", false)
    }

    /**
     * Writes the same key as onAnnualAvailable, so a subscription also marks the annual plan
     * available.
     */
    override fun onAnnualSubscribed() {
        AppDispatchers.storeData.putBoolean("is_premium_annually_available", true)
    }

    /**
     * The extra tells the next screen it came from the start flow; finish removes this screen from
     * the back stack.
     */
    fun openConnectionMethod() {
        val intent =
            Intent(this, ConnectionMethodActivity::class.java)
                .putExtra("isCalledFromSplashOrIntroScreen", true)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The flag is reset before restarting so the fresh instance does not restart again; finish
        // plus startActivity rebuilds the screen with the new purchase state.
        if (PurchaseManager2.isPurchaseDone()) {
            PurchaseManager2.setPurchaseDone(false)
            finish()
            startActivity(Intent(this, ConnectToActivity::class.java))
        }
    }
}
