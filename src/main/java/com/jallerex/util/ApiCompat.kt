/*
 * Thin wrappers that forward to a platform constructor and two service methods, each marked
 * DoNotInline so these API calls stay in their own functions and are not inlined into callers.
 */
package com.jallerex.util

import android.app.Notification
import android.app.NotificationChannel
import androidx.annotation.DoNotInline
import com.jallerex.network.vpn.ProtectionVpnService

@DoNotInline
internal fun NotificationChannel(channelId: String, name: CharSequence, importance: Int): NotificationChannel {
    return NotificationChannel(channelId, name, importance)
}

@DoNotInline
internal fun ProtectionVpnService.startForeground(id: Int, notification: Notification, foregroundServiceType: Int) {
    this.startForeground(id, notification, foregroundServiceType)
}

@DoNotInline
internal fun ProtectionVpnService.isAlwaysOn(): Boolean {
    return this.isAlwaysOn
}
