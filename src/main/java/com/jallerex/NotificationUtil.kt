/*
 * Registers the two low-importance notification channels whose IDs are CHANNEL_VPN and
 * CHANNEL_ALWAYS_ON, with titles from string resources.
 */
package com.jallerex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtil {

    const val CHANNEL_VPN = "vpn"
    const val CHANNEL_ALWAYS_ON = "always_on"

    fun setupNotificationChannels(context: Context) {
        // Channels exist only from Android O (API 26); on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists does not add a duplicate, so this can run
            // on every start.
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_VPN,
                    context.getString(R.string.notification_vpn_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ALWAYS_ON,
                    context.getString(R.string.notification_alwayson_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }
}
