/*
 * Handles the repeating alarm set by ReminderScheduler and, only while CooldownManager reports the
 * REFLECTION or FINAL stage, posts a notification with one of the scheduler's random messages.
 * Tapping it opens DisableProtectionActivity. Its notification id is the REQUEST_CODE that
 * ReminderScheduler.stopReminders cancels, so stopping reminders also clears a visible one.
 */
package com.gartabex.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val stage = CooldownManager.getStage(context)
        if (stage != CooldownManager.Stage.REFLECTION && stage != CooldownManager.Stage.FINAL) {
            // Reminders are only shown during the reflection and final cooldown stages.
            return
        }

        val tapIntent = Intent(context, DisableProtectionActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every reminder
        // rather than creating a new one each time.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val message = ReminderScheduler.randomMessage()

        val notification = NotificationCompat.Builder(
            context,
            ReminderScheduler.CHANNEL_ID
        )
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("GartaBex")
            .setContentText(message)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Reusing the same fixed id replaces any earlier reminder still showing, so at most one
        // reminder is on screen at a time.
        notificationManager.notify(ReminderScheduler.REQUEST_CODE, notification)
    }
}
