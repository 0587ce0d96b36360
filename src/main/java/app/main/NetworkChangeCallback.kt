/*
 * Turns connectivity callbacks into a debounced internet check on its own background thread.
 * onAvailable and onLost both push one runnable two seconds ahead. The check skips a finishing
 * activity, broadcasts a proxy reload when the internet is validated and Globals has no proxy
 * connector, then passes the result to AppUtils.handleSessionStatus. stopThread ends the thread
 * started at construction.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.HandlerThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import evtavik.com.pctomobiletransfer.ftpserver.Globals
import interfaces.ServiceInterface

class NetworkChangeCallback(
    private val activity : Activity,
    private val serviceInterface : ServiceInterface
) : ConnectivityManager.NetworkCallback() {

    private val handlerThread = HandlerThread("NetworkChangeCallbackThread").apply {
        start()
    }

    private val handler = Handler(handlerThread.looper)

    private val checkRunnable = Runnable {
        runDelayedCheck()
    }

    private fun scheduleNetworkCheck() {
        // Removing first keeps at most one check queued; events at 0 ms and 500 ms give a single
        // check at 2500 ms.
        handler.removeCallbacks(checkRunnable)
        handler.postDelayed(checkRunnable, 2000)
    }

    private fun runDelayedCheck() {
        if (activity.isFinishing) return
        updateNetworkState()
    }

    private fun updateNetworkState() {
        val connected = NetworkHelper(activity).isConnectedToInternet()

        if (connected && Globals.getProxyConnector() == null) {
            // The service listens through LocalBroadcastManager, so the broadcast is sent there.
            val reloadIntent = Intent("pctomobile.action_reload_proxy")
            reloadIntent.setPackage(activity.packageName)
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                reloadIntent
            )
        }
        AppUtils.handleSessionStatus(activity, connected)
    }

    fun stopThread() {
        handlerThread.quitSafely()
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        scheduleNetworkCheck()
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        scheduleNetworkCheck()
    }
}
