/*
 * Checks the trial's life cycle, from a single trial start and a status cache that only usable
 * answers change to a VPN that follows the status. It also checks the move to the subscribe screen
 * after expiry and the routing of the main screen. BackendStub is a shared object whose
 * trialMillis persists across tests. The test saves the value when the instance is built and
 * restores it after each test. BackendStub works out the time left from the stored start on every
 * check, so changing trialMillis changes an existing trial at once.
 */
package com.gartabex.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import com.gartabex.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class TrialTest : PhoneTestBase() {

    /**
     * JUnit builds one instance per test method, so this captures the value before the test
     * changes it.
     */
    private val trialMillis = BackendStub.trialMillis

    @After
    fun restoreTheTrialLength() {
        BackendStub.trialMillis = trialMillis
    }

    @Test
    fun anEndedTrialLeadsToSubscribeUntilTheDeviceIsPaid() {
        protectFully()
        BackendStub.trialMillis = 0
        // With a length of 0, the time left is start - now, which is never positive, so any status
        // check now answers trial_expired.
        runBlocking { TrialStatusManager.startTrialIfNeeded(app) }
        launch<MainActivity>()
        val subscribe = next<SubscribeActivity>()
        assertTrue(subscribe.texts().contains("Your Free Trial Has Ended"))
        subscribe.click("Check Again")
        waitUntil("the answer") { lastToast() == "No active subscription found yet." }
        // An unpaid device keeps the subscribe screen open.
        assertFalse(subscribe.isFinishing)

        // 30L * 24 * 3600_000 is 2,592,000,000 ms, which is more than Int.MAX_VALUE; the L keeps
        // the product from overflowing.
        BackendStub.paidUntil[deviceId] = System.currentTimeMillis() + 30L * 24 * 3600_000
        subscribe.click("Check Again")
        waitUntil("the way back") { subscribe.isFinishing }
        val main = next<MainActivity>()
        assertEquals("Subscription active", main.findViewById<TextView>(R.id.trialText).text.toString())
    }

    @Test
    fun theTrialStartsOnceAndOnlyUsableAnswersChangeTheCache() {
        ShadowVpnService.setPrepareResult(null)
        val id = deviceId
        prefs.edit().putString("device_id", "").apply()
        runBlocking { TrialStatusManager.startTrialIfNeeded(app) }
        // BackendStub refuses an empty device_id with 400, so the start is not marked done and the
        // next call will post again.
        assertFalse("a refused start is posted again", prefs.getBoolean("trial_start_called", false))
        assertEquals("unknown", TrialStatusManager.getCachedStatus(app))

        prefs.edit().putString("device_id", id).apply()
        runBlocking { TrialStatusManager.startTrialIfNeeded(app) }
        // Once a start has succeeded, the second call posts nothing.
        runBlocking { TrialStatusManager.startTrialIfNeeded(app) }
        assertEquals(1, calls("start_trial.php"))
        assertEquals("trial_active", TrialStatusManager.getCachedStatus(app))
        waitUntil("the periodic StatusCheckWorker runs") { calls("check_status.php") > 2 }
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("gartabex_status_check").get().isEmpty())
        // A trial_active status lets the app start the VPN.
        waitUntil("the gate starts the VPN") { RedeemVpnManager.isVpnActive() }

        BackendStub.stop()
        try {
            // The server is stopped, so this check gets no answer at all.
            runBlocking { TrialStatusManager.checkStatus(app) }
        } finally {
            BackendStub.start()
        }
        prefs.edit().putString("device_id", "never-started").apply()
        // An id with no trial makes BackendStub answer status "error", which must not change the
        // cache either.
        runBlocking { TrialStatusManager.checkStatus(app) }
        assertEquals("an unreachable server and an error status keep the cache", "trial_active", TrialStatusManager.getCachedStatus(app))
        assertTrue(RedeemVpnManager.isVpnActive())

        prefs.edit().putString("device_id", id).apply()
        BackendStub.trialMillis = 0
        // The stored start is unchanged, but with a length of 0 the next check reports
        // trial_expired.
        runBlocking { TrialStatusManager.checkStatus(app) }
        assertEquals("trial_expired", TrialStatusManager.getCachedStatus(app))
        assertFalse("an expired trial stops the VPN", RedeemVpnManager.isVpnActive())
    }

    @Test
    fun theMainScreenRedirectsAndItsButtonsAndMenuOpenTheirScreens() {
        prefs.edit().putBoolean("consent_given", true).apply()
        // The restore action must make the screen turn on and show over the lock screen, and with
        // protection not set up the screen moves on to SetupActivity.
        val main = launch<MainActivity>(Intent("com.gartabex.app.ACTION_RESTORE_PROTECTION"))
        assertTrue(shadowOf(main).turnScreenOn && shadowOf(main).showWhenLocked)
        next<SetupActivity>()

        for ((view, screen) in listOf(R.id.settingsButton to SettingsActivity::class, R.id.companionButton to
                CompanionChatActivity::class, R.id.feedbackButton to FeedbackActivity::class)) {
            main.findViewById<Button>(view).performClick()
            // nextStartedActivity removes what it returns, so each assert sees only the screen
            // that this click opened.
            assertEquals(screen.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
        for ((item, screen) in listOf(R.id.action_feedback to FeedbackActivity::class, R.id.action_settings to SettingsActivity::class)) {
            assertTrue(shadowOf(main).clickMenuItem(item))
            assertEquals(screen.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }

        prefs.edit().putBoolean("protection_disabled_by_user", true).apply()
        // The disabled flag is read again when the screen is resumed, so the test returns to it
        // before checking the text.
        returnTo(main)
        assertEquals("Protection: Disabled — You can now uninstall GartaBex", main.findViewById<TextView>(R.id.statusText).text.toString())
        val uninstallHelp = main.findViewById<Button>(R.id.uninstallHelpButton)
        assertEquals(View.VISIBLE, uninstallHelp.visibility)
        uninstallHelp.performClick()
        // The help button's intent carries a package: URI for this app.
        assertEquals(Uri.parse("package:${app.packageName}"), shadowOf(app).nextStartedActivity.data)
        main.click("Set Up Protection Again")
        next<SetupActivity>()
    }
}
