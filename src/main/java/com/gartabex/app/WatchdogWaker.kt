/*
 * Launches a companion watchdog app's activity, at most once per fifteen minutes, storing each
 * attempt time in shared preferences so the throttle survives process restarts.
 */
package com.gartabex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

object WatchdogWaker {
    private const val PREFS = "gartabex_prefs"
    private const val KEY_LAST_ATTEMPT = "last_watchdog_wake_attempt"
    private const val WAKE_THROTTLE_MS = 15 * 60 * 1000L

    fun wake(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastAttempt = prefs.getLong(KEY_LAST_ATTEMPT, 0L)
        val now = System.currentTimeMillis()
        // Calls within fifteen minutes of the last recorded attempt return silently.
        if (now - lastAttempt <= WAKE_THROTTLE_MS) return
        // Recorded before launching, so a failed launch still waits out the window.
        prefs.edit().putLong(KEY_LAST_ATTEMPT, now).apply()

        try {
            val wakeIntent = Intent().apply {
                setComponent(ComponentName("com.gartabex.watchdog", "com.gartabex.watchdog.WakeUpActivity"))
                // Needed because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(wakeIntent)
        } catch (error: Exception) {
            Log.w("GartaBex", "Could not wake watchdog", error)
        }
    }
}
