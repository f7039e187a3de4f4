/*
 * The foreground service that MainActivity and BootReceiver start and CooldownManager stops. It
 * goes to the foreground at once with an ongoing notification, then watches Ultra Power Saving
 * Mode: switching it on is reported to the supervisor, and while it is off the VPN is kept started.
 */
package com.gartabex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

class ProtectionService : Service() {

    private var ultraPowerModeGuard: UltraPowerModeGuard? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Protection", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("GartaBex")
            .setContentText("Protection is active")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        ultraPowerModeGuard = UltraPowerModeGuard(this) { isActive ->
            if (isActive) {
                AlertSender.sendAlert(this, "ultra_power_mode_on")
            } else {
                RedeemVpnManager.startVpn(this)
            }
        }.also { it.start() }
    }

    override fun onDestroy() {
        ultraPowerModeGuard?.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "gartabex_protection"
        private const val NOTIFICATION_ID = 1
    }
}
