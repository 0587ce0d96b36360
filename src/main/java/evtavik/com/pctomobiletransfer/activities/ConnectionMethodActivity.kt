/*
 * Presents three connection choices (Wi-Fi, hotspot, mobile data). Tapping a choice either opens
 * the connection screen with type 1, 2 or 3, or shows a dialog that leads to the matching system
 * settings. onCreate sets things up in order: notification permission request, security provider
 * install, network callback and hotspot-state receiver registration, in-app update check, stored
 * defaults, then card listeners; onDestroy unregisters the callback and receiver. The shared
 * wifiDialog field links cards and system events, since the network callback and the hotspot
 * receiver dismiss it. A failed provider-install resolution sets needsRecheck, so the next
 * onPostResume tries the install again.
 */
package evtavik.com.pctomobiletransfer.activities

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.button.MaterialButton
import databinding.ConnectionMethodBinding
import evtavik.com.pctomobiletransfer.R
import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService
import dialogs.ConfirmDialog
import helpers.InAppUpdate
import kotlinx.coroutines.launch
import app.main.AppDispatchers
import app.main.AppUtils
import app.main.NetworkHelper
import app.main.OrientationHelper
import app.main.SafeClickListener.Companion.setSafeClickListener

class ConnectionMethodActivity : AppCompatActivity(), ProviderInstaller.ProviderInstallListener {

    private var exitDialog: ConfirmDialog? = null
    private lateinit var binding: ConnectionMethodBinding
    private lateinit var inAppUpdate: InAppUpdate
    private lateinit var inAppUpdateLauncher: ActivityResultLauncher<IntentSenderRequest>

    private lateinit var networkUtils: NetworkHelper
    /**
     * Set by resolutionLauncher when a resolution does not return RESULT_OK; read and cleared in
     * onPostResume, so each failure causes at most one retry.
     */
    private var needsRecheck: Boolean = false

    private var wifiDialog: AlertDialog? = null
    private val networkCallback = createNetworkCallback()
    private lateinit var networkRequest: NetworkRequest
    /**
     * True from the moment the hotspot settings intent is built until wifiDialog is dismissed;
     * wifiApReceiver only acts while it is true.
     */
    private var hotspotPending :Boolean = false

    private fun registerWifiApReceiver() {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver;
        // ContextCompat applies the flag only on platform versions that support it.
        ContextCompat.registerReceiver(
            this,
            wifiApReceiver,
            IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Must run after initNetworking, because networkRequest is a lateinit set there and reading it
     * earlier throws.
     */
    private fun registerNetworkCallback() {

        val cm = getConnectivityManager()
        cm.registerNetworkCallback(
            networkRequest,
            networkCallback
        )
    }


    private fun initNetworking() {

        // The result arrives through onProviderInstalled or onProviderInstallFailed on this
        // activity.
        ProviderInstaller.installIfNeededAsync(this, this)
        networkUtils = NetworkHelper(this)
        OrientationHelper.applyOrientation(this)

        // Transport types added to one request are alternatives, so any network with internet
        // capability over either Wi-Fi or cellular counts as available.
        networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()


        // Bound to this activity's lifecycle and enabled from the start, so Back always asks
        // before leaving instead of closing the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitDialog()
            }
        })
    }

    private fun setupCards() {
        binding.run {

            // The availability check is passed as a function reference and runs on each click, not
            // once here, so toggling Wi-Fi after the screen opens changes what the next tap does.
            setupCardClick(
                cvWifi,
                enabled = ::isWifiEnabled,
                icon = R.drawable.wifi_icon,
                message = R.string.enable_wifi_to_connect,
                connectionType =  1
            )


            setupCardClick(
                cvhotspot,
                enabled = ::isHotspotEnabled,
                icon = R.drawable.hotspot_icon,
                message = R.string.hotspot_is_disabled,
                connectionType =  2
            )


            setupCardClick(
                cvMobile,
                enabled = ::isMobileDataEnabled,
                icon = R.drawable.mobile_data_icon,
                message = R.string.mobile_data_disabled,
                connectionType =  3
            )
        }
    }

    private fun initPassword() {
        // Runs on the IO dispatcher so the store read and write stay off the main thread.
        lifecycleScope.launch(AppDispatchers.ioDispatcher) {
            val store = AppDispatchers.storeData

            // Only an absent key triggers generation; an existing password, even an empty string,
            // is kept across launches.
            if (store.getString(
                    "password",
                    null
                ) == null
            ) {
                // Concatenating with an empty string turns the generated code into its string form
                // before it is stored.
                store.putString("password",""+ AppUtils.generateRandomCode())
            }
        }
    }

    private fun setupCardClick(
        card: View,
        enabled: () -> Boolean,
        icon: Int,
        message: Int,
        connectionType: Int
    ) {
        val activity = this
        card.setSafeClickListener {
            // Example: tapping the Wi-Fi card while not on Wi-Fi skips the connection screen and
            // shows a dialog with the Wi-Fi icon, the enable-Wi-Fi text and type 1.
            if (enabled()) {
                AppUtils.openConnectionScreen(activity,
                    connectionType
                )
            } else {
                // The non-null assertion throws if the resource id does not resolve to a drawable.
                val drawable = ContextCompat.getDrawable(activity, icon)!!
                val messageString = activity.getString(message)
                activity.showWifiDialog(drawable, messageString,connectionType)
            }
        }
    }

    private fun showExitDialog() {
        val activity = this
        // A new dialog is built on each Back press and replaces the stored reference, which the
        // listener reads through getExitDialog.
        exitDialog = ConfirmDialog(
            activity,
            "",
            activity.resources.getString(R.string.exit_app_message),
            activity.resources.getString(R.string.exit),
            activity.resources.getString(R.string.do_not_exit),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick() {
                    getExitDialog()?.dismiss()
                }

                override fun onPositiveClick() {
                    getExitDialog()?.dismiss()
                    // Closes this activity and every activity below it in the same task, not just
                    // this screen.
                    finishAffinity()
                }

            },
        )
        exitDialog?.show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces light mode for the whole app before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        binding = ConnectionMethodBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppUtils.run {

            // The permission is only requested on Tiramisu or later, and only while the stored
            // denial flag is false.
            if (isTiramisuOrLater() && !hasNotificationPermission(this@ConnectionMethodActivity)) {
                val store = AppDispatchers.storeData
                if (!store.getBoolean(
                        "np_Denied",
                        false
                    )
                ) {
                    requestNotificationPermission(this@ConnectionMethodActivity)
                }
            }
        }
        initNetworking()

        registerNetworkCallback()
        registerWifiApReceiver()


        inAppUpdateLauncher =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
                // RESULT_OK and RESULT_CANCELED are only logged; any other result code from the
                // update flow finishes the activity.
                if (it.resultCode != RESULT_OK && it.resultCode != RESULT_CANCELED) {
                    finish()
                } else {
                    Log.v("ConnectionMethodActivity", "ConnectionMethodActivity with flow code ${it.resultCode}")
                }
            }

        // The update check only runs when the launching intent carries this extra, so returning
        // here from other screens does not start it again.
        if (intent.getBooleanExtra("isCalledFromSplashOrIntroScreen", false)) {
            inAppUpdate = InAppUpdate()
            inAppUpdate.checkForUpdate(this, inAppUpdateLauncher, "PCtoMobile")
        }

        // On each create the storage path key is overwritten with the internal storage path after
        // the SD card path update, whatever was stored before.
        lifecycleScope.launch(AppDispatchers.ioDispatcher) {
            if (AppUtils.hasExternalStorage()) {
                AppUtils.updateSdCardPath()
            }
            AppDispatchers.storeData
                .putString(
                    "select_storage_path_",
                    "storage/emulated/0"
                )
        }
        setupCards()
        initPassword()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes both registrations from onCreate; unregistering a receiver that was never
        // registered throws, so they must stay paired.
        unregisterNetwork()
        unregisterReceiver(wifiApReceiver)
    }

    override fun onPostResume() {
        super.onPostResume()

        // needsRecheck is cleared whether or not a retry ran, so one failed resolution leads to a
        // single reinstall attempt.
        if (needsRecheck) {
            ProviderInstaller.installIfNeededAsync(
                this,
                this
            )
        }
        needsRecheck = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 14) {
            // An empty result array, which is delivered when the request is interrupted, is
            // handled the same as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.handleDeniedNotificationPermission(
                    this,
                    AppDispatchers.storeData
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared every time this screen comes back to the foreground.
        FTPServerService.serverThread = null
        // Checked on every resume, so a subscription bought on another screen hides the upgrade
        // views on return.
        updateCardsVisibility(AppUtils.isPremiumSubscribed())
    }

    private fun updateCardsVisibility(isSubscriptionAvailable: Boolean) {
        if (isSubscriptionAvailable) {
            binding.upgradeBanner.visibility = View.GONE
            binding.upgradeTitle.visibility = View.GONE
            binding.upgradeCard.visibility = View.GONE
        } else {
            binding.upgradeBanner.visibility = View.VISIBLE
            binding.upgradeTitle.visibility = View.VISIBLE
            binding.upgradeCard.visibility = View.VISIBLE
        }
    }

    /**
     * Passes the same callback instance that registerNetworkCallback used; ConnectivityManager
     * matches callbacks by instance.
     */
    private fun unregisterNetwork(){
        getConnectivityManager().unregisterNetworkCallback(networkCallback)
    }

    private fun isWifiEnabled(): Boolean {

        return networkUtils.isOnWifi()
    }

    private fun isHotspotEnabled(): Boolean {
        return networkUtils.isWifiApEnabled()
    }

    private fun isMobileDataEnabled(): Boolean {
        return networkUtils.isConnectedToInternet()
    }


    /**
     * Builds a new dialog on each call and stores it in wifiDialog, so the network callback and
     * the hotspot receiver always dismiss the one most recently shown.
     */
    private fun showWifiDialog(image: Drawable, content: String, connectionType: Int) {

        val dialogView = View.inflate(this, R.layout.dialog_wifi, null)
        val builder = AlertDialog.Builder(this)
        val dialog = builder.create()
        dialog.setView(dialogView)

        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
        wifiDialog = dialog

        val imageviewWifi: ImageView = dialogView.findViewById(R.id.imageview_wifi)
        val textviewWifi: TextView = dialogView.findViewById(R.id.textview_wifi)
        val openSettings: MaterialButton = dialogView.findViewById(R.id.open_settings)
        val cancel: TextView = dialogView.findViewById(R.id.cancel)

        imageviewWifi.setImageDrawable(image)
        textviewWifi.text = content

        // The same type numbers as the cards: 1 is Wi-Fi, 2 is hotspot, any other value falls to
        // the mobile-data text.
        when(connectionType){
            1->{
                openSettings.text = this.getString(R.string.open_wifi_settings)

            }
            2->{
                openSettings.text = this.getString(R.string.open_hotspot_settings)
            }
            else->{
                openSettings.text = this.getString(R.string.open_mobile_settings)
            }
        }


        openSettings.setOnClickListener {

            // On Android 10 and later Wi-Fi and connectivity use settings panels that open over
            // the app; the hotspot choice uses the explicit settings screen on every version.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+
                when(connectionType){
                    1->{
                        Intent(Settings.Panel.ACTION_WIFI)
                    }

                    2->{
                        createTetherSettingsIntent()
                    }

                    else->{
                        Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                    }
                }

            } else {
                // Android 9 and below
                when(connectionType){
                    1->{
                        Intent(Settings.ACTION_WIFI_SETTINGS)
                    }

                    2->{
                        createTetherSettingsIntent()
                    }

                    else->{
                        Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    }
                }
            }

            try {
                this.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // e.g. a settings app without the tether screen
                this.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
            // Dismissing here runs the dismiss listener, which sets hotspotPending back to false.
            wifiDialog?.dismiss()
        }

        cancel.setOnClickListener {
            wifiDialog?.dismiss()
        }

        wifiDialog?.setOnDismissListener {
            hotspotPending = false
        }
        wifiDialog?.show()

    }

    /**
     * Sets hotspotPending as a side effect, so it must only be called when the hotspot settings
     * are actually about to open.
     */
    private fun createTetherSettingsIntent(): Intent {
        hotspotPending = true
        return try {
            Intent().apply {
                setClassName(
                    "com.android.settings",
                    "com.android.settings.TetherSettings"
                )
            }
        } catch (e: Exception) {
            Intent(Settings.ACTION_SETTINGS)
        }
    }

    /**
     * Fires on each hotspot state broadcast, but only dismisses the dialog when a hotspot intent
     * was prepared and the access point now reports enabled.
     */
    private val wifiApReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (hotspotPending &&
                networkUtils.isWifiApEnabled()
            ) {
                wifiDialog?.dismiss()
            }
        }
    }

    /**
     * Called from a field initializer, so the callback object exists before onCreate registers it.
     */
    private fun createNetworkCallback() =
        object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                // ConnectivityManager delivers callbacks on its own thread, so dialog access is
                // moved to the main thread.
                runOnUiThread {

                    if (wifiDialog?.isShowing == true) {
                        wifiDialog?.dismiss()
                    }
                }
            }
        }


    private fun getConnectivityManager() =
        getSystemService(ConnectivityManager::class.java) as ConnectivityManager

    fun getExitDialog(): ConfirmDialog? {
        return exitDialog
    }

    /**
     * A user-resolvable error shows the Google Play services dialog, whose result comes back
     * through resolutionLauncher; any other error ends here with nothing retried.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val apiAvailability = GoogleApiAvailability.getInstance()

        if (apiAvailability.isUserResolvableError(errorCode)) {
            apiAvailability.showErrorDialogFragment(
                this@ConnectionMethodActivity,
                errorCode,
                resolutionLauncher
            ) { onResolutionDismissed()
            }
        } else {
            onResolutionDialogClosed()
        }
    }

    private fun onResolutionDismissed() {
        onResolutionDialogClosed()
    }

    // Nothing to do once the resolution dialog is gone.
    private fun onResolutionDialogClosed() {

    }

    // A resolution that did not succeed triggers another install attempt on the next resume.
    private val resolutionLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            // Any result other than RESULT_OK, including the user backing out, counts as
            // unresolved.
            if (it.resultCode != RESULT_OK) {
                needsRecheck = true
            }
        }

    override fun onProviderInstalled() {

    }

}
