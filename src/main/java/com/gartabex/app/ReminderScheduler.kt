/*
 * Schedules and cancels a repeating wake-up alarm that fires ReminderReceiver every three hours,
 * and supplies the notification channel and message pool the receiver uses. startReminders must
 * run before the receiver posts anything, because it is what creates the channel. stopReminders
 * rebuilds a PendingIntent with the same request code and target so that AlarmManager matches and
 * cancels the scheduled one, then removes any reminder still showing.
 */
package com.gartabex.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ReminderScheduler {

    const val REQUEST_CODE = 5501
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, which is three hours.
     */
    private const val INTERVAL_MS = 3 * 60 * 60 * 1000L
    const val CHANNEL_ID = "gartabex_cooldown_reminders"

    fun startReminders(context: Context) {
        ensureChannel(context)

        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, ReminderReceiver::class.java)

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The first alarm fires one full interval from now, not immediately, then every three
        // hours after that. Calling this again replaces the existing alarm because the
        // PendingIntent matches.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + INTERVAL_MS,
            INTERVAL_MS,
            pendingIntent
        )
    }

    fun stopReminders(context: Context) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, ReminderReceiver::class.java)

        // Must match startReminders in request code, target component and flags, or cancel would
        // not find the scheduled alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        alarmManager.cancel(pendingIntent)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // REQUEST_CODE doubles as the notification id, because ReminderReceiver posts with it.
        notificationManager.cancel(REQUEST_CODE)
    }

    /**
     * Called on every start. Creating a channel whose id already exists does not create a second
     * one.
     */
    private fun ensureChannel(context: Context) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Cooldown Reminders",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        manager.createNotificationChannel(channel)
    }

    private val MESSAGES = listOf(
        "You started this for a reason. That reason is still true right now.",
        "This feeling will pass, whether or not you act on it. You don't have to decide anything right now.",
        "You're still in control — cancel any time. But you don't have to.",
        "The version of you who started this cooldown believed in this. Trust them a little longer.",
        "One more hour won't cost you anything. Give yourself that.",
        "You don't need to win today. You just need to not lose it."
    )

    /**
     * Picks uniformly from the fixed list, so the same message can appear twice in a row.
     */
    fun randomMessage(): String = MESSAGES.random()
}
