/*
 * Reacts to a broadcast by restoring protection when the accessibility service is still enabled,
 * or by alerting the user when it isn't. The intent's action is only logged, never checked.
 * Enabled state comes from the secure settings string that lists enabled accessibility services. A
 * match starts the foreground ProtectionService and then the VPN; a miss posts a full-screen
 * notification that leads to SetupActivity.
 */
package com.gartabex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.widget.Toast

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Let the user see that protection is being restored
        Toast.makeText(context, "GartaBex: Re-activating protection...", Toast.LENGTH_LONG).show()
        Log.d("GartaBex", "BootReceiver: Waking up from ${intent.action}")

        // Built as package/fully-qualified-class, the form in which enabled services appear in the
        // settings list. contains() is a substring test, so the entry may sit among other
        // colon-separated services.
        val expectedServiceName = "${context.packageName}/${RedeemAccessibilityService::class.java.name}"
        val rawSettings = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // A null setting means no service is enabled; treating it as empty sends control to the
        // alert branch.
        val settings = rawSettings ?: ""

        if (settings.contains(expectedServiceName)) {
            // Restart the Foreground Service
            val serviceIntent = Intent(context, ProtectionService::class.java)
            try {
                // The VPN start sits in the same try, so if starting the foreground service
                // throws, the VPN is not started either.
                context.startForegroundService(serviceIntent)
                // Restart VPN as well
                RedeemVpnManager.startVpn(context.applicationContext)
            } catch (e: Exception) {
                Log.e("GartaBex", "Service restart failed: ${e.message}")
            }
        } else {
            // Accessibility service is off: ask the user to re-enable it
            showHighPriorityAlert(context)
        }
    }

    private fun showHighPriorityAlert(context: Context) {
        val intent = Intent(context, SetupActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated alerts reuse one PendingIntent,
        // updating it rather than creating new ones.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "protection_alert"
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Runs on every alert; re-creating a channel with an existing id doesn't add a second
        // channel.
        notificationManager.createNotificationChannel(
            NotificationChannel(channelId, "Safety Alerts", NotificationManager.IMPORTANCE_HIGH)
        )

        val notification = Notification.Builder(context, channelId)
            .setContentTitle("Protection Needed")
            .setContentText("Tap to re-enable GartaBex protection.")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setFullScreenIntent(pendingIntent, true) // This makes the screen light up
            .setCategory(Notification.CATEGORY_ALARM)  // High priority category
            .setAutoCancel(true)
            .build()

        // The fixed id 1001 makes a later alert replace an earlier one instead of showing a
        // second.
        notificationManager.notify(1001, notification)
    }
}
