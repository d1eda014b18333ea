/*
 * Tells whether the active network can reach the internet now and reports later changes of the
 * default network through one callback. startMonitoring registers that callback and keeps a
 * reference to it, which stopMonitoring needs in order to unregister it.
 */
package com.vallenix.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkMonitor(context: Context) {

    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun isCurrentlyConnected(): Boolean {
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // With no active network the capabilities are null, so the == true check yields false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    fun startMonitoring(onConnectionChanged: (Boolean) -> Unit) {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onConnectionChanged(true)
            override fun onLost(network: Network) = onConnectionChanged(false)
        }.also { connectivityManager.registerDefaultNetworkCallback(it) }
    }

    fun stopMonitoring() {
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        // Cleared so that a second stop call finds nothing and does not unregister again.
        networkCallback = null
    }
}
