/*
 * Debug helper that logs the device's network state: first the active network with its
 * capabilities, then every known network. dump runs both in that order, and the
 * ConnectivityManager is fetched once when the object is built.
 */
package com.jallerex.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import timber.log.Timber

class Network(
    private val context: Context
) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun dump() {
        dumpActiveNetwork()
        dumpAllNetworks()
    }

    private fun dumpAllNetworks() {
        Timber.d("Dumping all networks...")

        val networks = cm.allNetworks

        networks.forEach { network ->
            Timber.d("Network: $network")
        }
    }

    private fun dumpActiveNetwork() {
        Timber.d("Dumping active network...")

        val network = cm.activeNetwork

        Timber.d("Network: $network")

        val capabilities = cm.getNetworkCapabilities(network)

        Timber.d("Capabilities: $capabilities")

        val ai = context.packageManager.getApplicationInfo("com.jallerex", 0)

        // Capabilities are null when there is no active network, so this check then logs null.
        Timber.d("Is VPN: ${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}")

        // ownerUid exists only from Android R, so ownership is logged only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Timber.d("Is ours: ${capabilities?.ownerUid == ai.uid}")
        }
    }
}
