/*
 * Answers network questions from WifiManager, ConnectivityManager and the device's interfaces.
 * isConnectedToInternet and isOnWifi read the capabilities of the active network; getWifiIpAddress
 * takes the first IPv4 link address of that network when it is Wi-Fi. findHotspotIpAddress checks
 * the hotspot state through reflection, then scans interfaces whose names look wireless. The
 * reflective and interface lookups return false or null when they throw.
 */
package app.main

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale
import validation.isIpv4

class NetworkHelper(
    private val context: Context
) {
        /**
         * Obtained from the application context rather than the passed context.
         */
        private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Matches on substrings of the lower-cased display name, so any name containing "ap" passes,
     * whatever else it contains.
     */
    private fun isWifiInterface(ni: NetworkInterface): Boolean {
        val name = ni.displayName.lowercase(Locale.getDefault())
        return name.contains("ap") || name.contains("wlan") ||
                name.contains("wigig") || name.contains("softap")
    }

    private fun getInterfaceAddresses(ni: NetworkInterface) =
        ni.inetAddresses.asSequence()

    private fun hostAddressOf(address: InetAddress): String =
        address.hostAddress

      /**
       * Calls WifiManager's isWifiApEnabled by reflection; any exception, or a result that is not
       * Boolean true, gives false.
       */
      fun isWifiApEnabled(): Boolean = try {
            val method = wifiManager?.javaClass?.getDeclaredMethod("isWifiApEnabled")
            method?.apply { isAccessible = true }
                ?.invoke(wifiManager) as? Boolean == true
        } catch (_: Exception) {
            false
        }

       /**
        * Returns the first address, in interface order, whose text starts with "192"; null when
        * the hotspot is off, nothing matches, or listing interfaces throws SocketException.
        */
       fun findHotspotIpAddress(): String? {
        if (!isWifiApEnabled()) return null

        return try {
            NetworkInterface.getNetworkInterfaces()
                .asSequence()
                .filter { isWifiInterface(it) }
                .flatMap { getInterfaceAddresses(it) }
                .map { hostAddressOf(it) }
                .firstOrNull { it.startsWith("192") }

        } catch (_: SocketException) {
            null
        }
    }

       fun isOnWifi(): Boolean {
        // Wi-Fi must be switched on and the active network must carry Wi-Fi transport; an enabled
        // radio with another network active gives false.
        if (wifiManager.isWifiEnabled) {
            val caps = getActiveNetworkCapabilities()
            return caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        return false
    }

        fun isConnectedToInternet(): Boolean {
        val caps = getActiveNetworkCapabilities() ?: return false
        return isValidatedInternet(caps)
    }

    private fun getActiveNetworkCapabilities(): NetworkCapabilities? {
        val network = connectivityManager.activeNetwork ?: return null
        return connectivityManager.getNetworkCapabilities(network)
    }


    /**
     * VALIDATED means the system has checked that the network really reaches the internet, beyond
     * only declaring INTERNET.
     */
    private fun isValidatedInternet(caps: NetworkCapabilities): Boolean {
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

        fun getWifiIpAddress(): String? {
            return try {
                if (isOnWifi()) {
                    val activeNetwork = connectivityManager.activeNetwork
                    val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
                    // The link may also hold IPv6 addresses; the first one accepted by isIpv4 is
                    // returned.
                    val ipv4Address = linkProperties?.linkAddresses?.find {
                        val ipStr = it.address.hostAddress
                        ipStr.isIpv4()
                    }
                    ipv4Address?.address?.hostAddress
                } else null
            } catch (e: Exception) {
                null
            }
        }
}
