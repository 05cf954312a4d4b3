/*
 * Reports whether the active network is connected, using the deprecated NetworkInfo API; no active
 * network counts as offline.
 */
package com.obsanix.carbmanager.utils

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityUtils {

    @Suppress("DEPRECATION")
    fun hasInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
