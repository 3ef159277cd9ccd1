/*
 * Reports whether the active network uses Wi-Fi, and gives false when there is no active network
 * or its capabilities are unknown.
 */
package app.util

import app.di.DependencyContainer
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {

    fun isWifiAvailable(): Boolean {
        val manager = DependencyContainer.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
