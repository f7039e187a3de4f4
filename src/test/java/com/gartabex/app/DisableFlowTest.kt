/*
 * Drives the cooling-off disable flow under Robolectric on PhoneTestBase. The tests cover the full
 * path from Settings through the reflection period and the puzzle to a disabled main screen,
 * cancelling, reminders, stage arithmetic and the daily worker's silence. Time is never advanced;
 * instead the tests rewrite the stored request time, so the next stage read falls in a chosen
 * period. Supervisor alerts reach BackendStub from background threads, so they are awaited with
 * waitUntil rather than asserted at once.
 */
package com.gartabex.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.gartabex.app.CooldownManager.Stage
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class DisableFlowTest : PhoneTestBase() {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24 * 3600_000L
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Writes the stage and a request time millis in the past, so getStage and
     * remainingMillisInStage compute as if that much time had passed.
     */
    private fun requestedAgo(millis: Long, stage: Stage = Stage.REFLECTION) = prefs.edit()
        .putString("disable_stage", stage.name).putLong("disable_request_time", System.currentTimeMillis() - millis).apply()

    /**
     * singleOrNull gives null when the update was never queued.
     */
    private fun dailyUpdate(): WorkInfo? =
        WorkManagerImpl.getInstance(app).getWorkInfosForUniqueWork("gartabex_supervisor_update").get().singleOrNull()

    @Test
    fun theWholeFlowRunsFromSettingsToTheDisabledMainScreen() {
        protectFully()
        // A null prepare result makes VpnService.prepare report that VPN consent is already
        // granted, so startVpn can bring the tunnel up.
        ShadowVpnService.setPrepareResult(null)
        RedeemVpnManager.startVpn(app)
        waitUntil("the VPN is up") { RedeemVpnManager.isVpnActive() }

        launch<SettingsActivity>().click("Disable Protection")
        val disable = next<DisableProtectionActivity>()
        disable.click("Start Cooling-Off Period")
        assertEquals(Stage.REFLECTION, CooldownManager.getStage(app))
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.component?.className)
        // Just after the start nearly 7 days remain, and the worker's ceiling division turns 7
        // days less a few milliseconds into 7.
        waitUntil("the supervisor hears of it") { alerts.containsAll(listOf("disable_started", "daily_update_reflection_7_days_left")) }
        assertTrue(disable.button("Reflection period").run { !isEnabled })
        assertTrue(disable.texts().any { Regex("6d 23h \\d\\dm \\d\\ds").matches(it) })

        // 8 days and 1 s ago is past both waiting periods, so resuming the disable screen opens
        // the puzzle.
        requestedAgo(8 * day + 1000)
        returnTo(disable)
        val puzzle = next<PuzzleActivity>()
        // 0 can never be right, since every product is at least 100.
        puzzle.type("0")
        puzzle.click("Submit")
        assertEquals("That's not right. Here's a new one.", lastToast())
        assertEquals(Stage.PUZZLE, CooldownManager.getStage(app))
        val (a, b) = puzzle.texts().firstNotNullOf { Regex("(\\d+) × (\\d+) = \\?").matchEntire(it) }.destructured
        puzzle.type((a.toInt() * b.toInt()).toString())
        puzzle.click("Submit")
        assertTrue(puzzle.isFinishing)

        returnTo(disable)
        disable.click("Disable Protection Now")
        assertTrue(disable.isFinishing)
        waitUntil("the supervisor hears of it") { "disable_completed" in alerts }
        assertFalse(RedeemVpnManager.isVpnActive())
        assertFalse(app.getSystemService(DevicePolicyManager::class.java).isAdminActive(ComponentName(app, DeviceAdminReceiver::class.java)))
        assertEquals(ProtectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val main = launch<MainActivity>()
        assertEquals("Protection: Disabled — You can now uninstall GartaBex", main.findViewById<TextView>(R.id.statusText).text.toString())
    }

    @Test
    fun cancellingDuringReflectionStopsEverything() {
        val disable = launch<DisableProtectionActivity>()
        disable.click("Start Cooling-Off Period")
        disable.click("Cancel — Keep Protection Active")
        assertEquals(Stage.NONE, CooldownManager.getStage(app))
        assertTrue(disable.isFinishing)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(WorkInfo.State.CANCELLED, dailyUpdate()?.state)
        waitUntil("the supervisor hears of it") { "disable_cancelled" in alerts }
    }

    @Test
    fun remindersComeOnlyDuringTheWaitingPeriods() {
        val reminder = Intent(app, ReminderReceiver::class.java)
        app.sendBroadcast(reminder)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(ReminderScheduler.REQUEST_CODE))

        CooldownManager.startCooldown(app)
        app.sendBroadcast(reminder)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val tap = notifications.getNotification(ReminderScheduler.REQUEST_CODE).contentIntent
        assertEquals(DisableProtectionActivity::class.java.name, shadowOf(tap).savedIntent.component?.className)
    }

    @Test
    fun stagesFollowTheClockAndThePuzzleSticks() {
        // Two days in leaves 5 days of the 7-day reflection period. At 7.5 days the stage is FINAL
        // with 12 h left, so that period ends at day 8, and past it the stage is PUZZLE with
        // nothing left. The 60 s tolerance covers the clock moving during the test.
        for ((ago, stage, left) in listOf(
            Triple(2 * day, Stage.REFLECTION, 5 * day), Triple(7 * day + day / 2, Stage.FINAL, day / 2), Triple(8 * day + 1, Stage.PUZZLE, 0L))) {
            requestedAgo(ago)
            assertEquals(stage, CooldownManager.getStage(app))
            assertTrue("$stage leaves about $left", Math.abs(CooldownManager.remainingMillisInStage(app) - left) < 60_000)
        }
        // A stored PUZZLE stage holds even with a request time of now.
        requestedAgo(0, Stage.PUZZLE)
        assertEquals("the puzzle sticks", Stage.PUZZLE, CooldownManager.getStage(app))
        // A stage without a request time, or a name that is not a Stage, reads as NONE.
        prefs.edit().putString("disable_stage", "REFLECTION").remove("disable_request_time").apply()
        assertEquals(Stage.NONE, CooldownManager.getStage(app))
        prefs.edit().putString("disable_stage", "SOMETHING_ELSE").apply()
        assertEquals(Stage.NONE, CooldownManager.getStage(app))
    }

    @Test
    fun theDailyUpdateSendsNothingOutsideTheWaitingPeriods() {
        SupervisorUpdateScheduler.startDailyUpdates(app)
        // periodCount rises after the first run of the periodic work, so this waits until the
        // worker has actually run once; the count is read on another thread.
        waitUntil("the daily update runs") {
            val work = dailyUpdate()!!
            CompletableFuture.supplyAsync {
                WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.periodCount
            }.get() > 0
        }
        Thread.sleep(1000) // AlertSender posts in the background after the worker returns.
        assertTrue(alerts.isEmpty())
    }
}
