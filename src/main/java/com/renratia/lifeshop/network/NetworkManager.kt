/*
 * Reports whether the device has an active network, as a ConnectionResult, by asking
 * ConnectivityManager for its active network info. It checks only the local network state and
 * never contacts a server. One instance is shared through double-checked locking.
 */
package com.renratia.lifeshop.network

import android.content.Context
import android.net.ConnectivityManager
import com.renratia.lifeshop.utils.logDebug

class NetworkManager {

    fun isConnected(context: Context): ConnectionResult {
        logDebug(TAG, "isServerReachable()")
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        // A missing active network gives NoInternet. A network that is still connecting counts as
        // connected and returns Success.
        if(activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting) {
            logDebug(TAG, "isServerReachable() -> Not connected, returning no internet")
            return ConnectionResult.NoInternet
        } else {
            return ConnectionResult.Success
        }
    }

    companion object {
        private val TAG = NetworkManager::class.java.simpleName

        // Singleton instance
        @Volatile private var instance: NetworkManager? = null

        // Double-checked locking singleton pattern
        fun getInstance(): NetworkManager =
            instance ?: synchronized(this) {
                // The second null check inside the lock lets only one of two racing threads create
                // the instance. @Volatile makes that write visible to threads that read outside
                // the lock.
                instance ?: NetworkManager().also { instance = it }
            }
    }
}
