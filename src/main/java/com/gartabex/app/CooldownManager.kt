/*
 * Keeps the disable flow as two values in a shared preferences file, a stage name and a request
 * timestamp, and works out the timed stages from elapsed wall-clock time instead of storing them
 * as they pass. startCooldown records the time and REFLECTION. getStage then reports REFLECTION or
 * FINAL by comparing the elapsed time with the two durations, and it saves PUZZLE once both have
 * passed. markPuzzleComplete and completeDisable move the stored stage on directly, and
 * cancelCooldown returns it to NONE. Each change also starts or stops the reminder and
 * supervisor-update schedulers and sends an alert.
 */
package com.gartabex.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * Runs the staged flow that has to be completed before protection can be
 * disabled.
 *
 * The flow, in order:
 *   - REFLECTION (7 days): a waiting period that can be cancelled at any time.
 *     Reminders and daily supervisor updates run during the process.
 *     Cancelling resets the stage to NONE.
 *   - FINAL (1 day): one more waiting period, still cancellable.
 *   - PUZZLE: reached once both waiting periods are over.
 *   - READY_TO_DISABLE: reached after the puzzle is marked complete. From here
 *     completeDisable() turns protection off.
 */
object CooldownManager {

    /** Cooling-off waiting periods -- real wall-clock time. */
    val REFLECTION_DURATION_MS = 7L * 24 * 60 * 60 * 1000L  // 7 days
    /**
     * FINAL is measured from the same request time as REFLECTION, so it ends once 8 days have
     * passed in total, not one day after FINAL is first reported.
     */
    val FINAL_DURATION_MS = 1L * 24 * 60 * 60 * 1000L        // 1 day

    /**
     * DeviceIdentity uses this same file name, so the stage, the request time and the device id
     * all live in one preferences file.
     */
    private const val PREFS = "gartabex_prefs"
    private const val KEY_STAGE = "disable_stage"
    /**
     * Stored as epoch milliseconds. Zero, which is also the default when the key is absent, is
     * read as "no request made".
     */
    private const val KEY_REQUEST_TIME = "disable_request_time"

    /** Where the user is in the disable-protection flow. */
    enum class Stage {
        NONE,
        REFLECTION,
        FINAL,
        PUZZLE,
        READY_TO_DISABLE
    }

    /**
     * Starts the reflection period. Also starts reminders and daily supervisor
     * updates, and sends an alert.
     */
    fun startCooldown(context: Context) {
        // Both values go through one editor, so apply() puts them in memory together, and a
        // getStage call straight afterwards already sees REFLECTION with the new time.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_REQUEST_TIME, System.currentTimeMillis())
            .putString(KEY_STAGE, Stage.REFLECTION.name)
            .apply()
        ReminderScheduler.startReminders(context)
        SupervisorUpdateScheduler.startDailyUpdates(context)
        AlertSender.sendAlert(context, "disable_started")
    }

    /**
     * Cancels an in-progress process, stopping reminders and daily updates,
     * and sends an alert.
     */
    fun cancelCooldown(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Removing the request time as well as setting NONE means a stale timed stage can never be
        // derived from an old timestamp later.
        prefs.edit()
            .putString(KEY_STAGE, Stage.NONE.name)
            .remove(KEY_REQUEST_TIME)
            .apply()
        ReminderScheduler.stopReminders(context)
        SupervisorUpdateScheduler.stopDailyUpdates(context)
        AlertSender.sendAlert(context, "disable_cancelled")
    }

    /**
     * Parses the stored name and derives the live stage from it. Reading can write: once 8 days
     * have passed it saves PUZZLE. For example, a request made 7.5 days ago is not under 7 days
     * but is under 8, so the result is FINAL.
     */
    fun getStage(context: Context): Stage {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val stageName = prefs.getString(KEY_STAGE, Stage.NONE.name)
        // valueOf throws for a name that matches no constant, so an unknown or corrupted value is
        // read as NONE.
        val stage = try {
            Stage.valueOf(stageName ?: Stage.NONE.name)
        } catch (e: Exception) {
            Stage.NONE
        }

        // PUZZLE and READY_TO_DISABLE are terminal markers -- once reached,
        // they stay put until explicitly reset.
        if (stage == Stage.NONE || stage == Stage.PUZZLE || stage == Stage.READY_TO_DISABLE) {
            return stage
        }

        val requestTime = prefs.getLong(KEY_REQUEST_TIME, 0L)
        // Without this guard, a timed stage with no timestamp would measure elapsed time from the
        // epoch and jump straight to PUZZLE.
        if (requestTime == 0L) return Stage.NONE

        // If the clock is set back before the request time, elapsed is negative and still counts
        // as REFLECTION.
        val elapsed = System.currentTimeMillis() - requestTime
        return when {
            elapsed < REFLECTION_DURATION_MS -> Stage.REFLECTION
            elapsed < REFLECTION_DURATION_MS + FINAL_DURATION_MS -> Stage.FINAL
            else -> {
                // Saving PUZZLE makes the stage stick, so later clock changes cannot move it back
                // into a timed stage.
                prefs.edit().putString(KEY_STAGE, Stage.PUZZLE.name).apply()
                Stage.PUZZLE
            }
        }
    }

    /**
     * Wall-clock time remaining in the current timed stage (or zero if not in
     * one).
     */
    fun remainingMillisInStage(context: Context): Long {
        // Example: a request made 2 days ago gives REFLECTION with 7d − 2d = 5 days left; one made
        // 7.5 days ago gives FINAL with 8d − 7.5d = 12 hours left.
        val requestTime = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_REQUEST_TIME, 0L)
        if (requestTime == 0L) return 0L

        val elapsed = System.currentTimeMillis() - requestTime
        // getStage may save PUZZLE here; in that case the result falls to the else branch and is
        // 0.
        return when (getStage(context)) {
            Stage.REFLECTION -> maxOf(REFLECTION_DURATION_MS - elapsed, 0L)
            Stage.FINAL -> maxOf(REFLECTION_DURATION_MS + FINAL_DURATION_MS - elapsed, 0L)
            else -> 0L
        }
    }

    /**
     * Marks the puzzle as solved, moving to READY_TO_DISABLE, and stops the
     * reminders.
     */
    fun markPuzzleComplete(context: Context) {
        // Only the stage and the reminders change here; the request time and the daily supervisor
        // updates are left as they are.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STAGE, Stage.READY_TO_DISABLE.name)
            .apply()
        ReminderScheduler.stopReminders(context)
    }

    /**
     * Disables protection: stops reminders and updates, sends an alert,
     * disconnects the VPN, removes device admin and stops ProtectionService.
     */
    fun completeDisable(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Setting the stage back to NONE means the flow starts over from the beginning if it is
        // opened again. The request time stays stored, but getStage returns NONE before it reads
        // it.
        prefs.edit()
            .putString(KEY_STAGE, Stage.NONE.name)
            .putBoolean("protection_disabled_by_user", true)
            .apply()

        ReminderScheduler.stopReminders(context)
        SupervisorUpdateScheduler.stopDailyUpdates(context)
        AlertSender.sendAlert(context, "disable_completed")

        // Disconnect the VPN.
        RedeemVpnManager.stopVpn(context)

        // Remove device admin so the app can be uninstalled normally.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = ComponentName(context, DeviceAdminReceiver::class.java)
        // removeActiveAdmin is called only while this component is an active admin; otherwise this
        // step does nothing.
        if (dpm.isAdminActive(adminComponent)) {
            dpm.removeActiveAdmin(adminComponent)
        }

        // Stop the protection service.
        context.stopService(Intent(context, ProtectionService::class.java))
    }
}
