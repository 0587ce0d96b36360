package dialogs

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.example.commoncodelibrary.receivers.InternetConnectivityReceiver
import evtavik.com.pctomobiletransfer.R

/**
 * The upgrade screen's network helpers: runs a purchase again once the device is back online, and
 * tells the user when Play cannot be reached or there is no connection.
 */
object ConnectivityHelper {

    private var receiver: InternetConnectivityReceiver? = null
    private var registeredOn: Context? = null

    /** Runs block once, at the next connectivity change that finds the device online. */
    fun runWhenConnected(activity: Activity, block: () -> Unit) {
        release()
        val connectivityReceiver = InternetConnectivityReceiver(
            object : InternetConnectivityReceiver.InternetConnectivityListener {
                override fun onInternetConnected() {
                    release()
                    block()
                }

                override fun onInternetDisconnected() {}
            })
        ContextCompat.registerReceiver(
            activity,
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiver = connectivityReceiver
        registeredOn = activity
    }

    /** Drops a block still waiting for the network. */
    fun release() {
        receiver?.let { registeredOn?.unregisterReceiver(it) }
        receiver = null
        registeredOn = null
    }

    fun showRetry(activity: Activity) = show(activity, R.string.billing_not_ready_try_again)

    fun showError(activity: Activity) = show(activity, R.string.your_internet_connection_is_unavailable)

    private fun show(activity: Activity, message: Int) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
