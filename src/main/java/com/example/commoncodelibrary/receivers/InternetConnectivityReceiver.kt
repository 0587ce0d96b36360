/*
 * Reports connectivity changes to a listener: each received broadcast triggers a fresh check of
 * the active network, and the listener gets one of two callbacks depending on the result.
 */
package com.example.commoncodelibrary.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

class InternetConnectivityReceiver(private val listener: InternetConnectivityListener) : BroadcastReceiver() {

    interface InternetConnectivityListener {
        fun onInternetConnected()
        fun onInternetDisconnected()
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            if(isNetworkConnected(context)){
                listener.onInternetConnected()
            }else{
                listener.onInternetDisconnected()
            }
        }catch (npe: NullPointerException){
            npe.printStackTrace()
        }
    }

    private fun isNetworkConnected(context: Context): Boolean {
        var isNetworkConnected : Boolean? = false
        try {
            val networkInfo: NetworkInfo? = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            // A missing active network counts as disconnected, just like one that exists but is
            // not connected.
            isNetworkConnected = networkInfo != null && networkInfo.isConnected
        }catch (npe: NullPointerException){
            npe.printStackTrace()
        }

        // The flag starts false and is never assigned null, so this assertion cannot throw; a
        // caught exception returns false.
        return isNetworkConnected!!
    }
}
