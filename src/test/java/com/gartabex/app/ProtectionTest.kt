/*
 * Exercises the protection path under Robolectric, from the setup wizard's permission steps
 * through boot restoration, the foreground service and the tamper guard. Each test grants what the
 * app asks for through a shadow or a secure setting: device admin, a null VPN prepare result and
 * enabled accessibility. It then returns to the activity or sends a broadcast and checks the
 * screen text, the started service or the server's recorded alerts. The asserts follow that order,
 * so a grant has to be in place before the step that checks for it.
 */
package com.gartabex.app

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.gartabex.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ProtectionTest : PhoneTestBase() {
    private val admin get() = ComponentName(app, DeviceAdminReceiver::class.java)

    /**
     * Takes the oldest queued service start from the shadow, so each call consumes one start, and
     * gives null when no service was started since the last call.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun theWizardWalksThroughEveryStepToProtection() {
        prefs.edit().putBoolean("consent_given", true).apply()
        val setup = launch<SetupActivity>()
        setup.click("Activate Device Admin")
        // The admin request gets no dialog here; the test activates exactly the component named in
        // the request's extra, so the shadow reports the receiver the wizard asked for.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(
            request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java)!!
        )
        // The wizard is brought back to the foreground after the system screen, as a user would
        // be, before the next step is clicked.
        returnTo(setup)

        setup.click("Activate Protection")
        // A null prepare result makes VpnService.prepare report consent as already given; it must
        // be set before the consent result below is delivered.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // The tunnel comes up asynchronously, so the test waits for the next step's heading
        // instead of asserting at once.
        waitUntil("the VPN step is passed") { setup.texts().contains("Lock the Connection On") }
        // The following clicks must match the wizard's steps in this exact order, because each
        // label only exists on the screen shown at that moment.
        setup.click("I've Turned Both On — Continue")
        setup.click("I've Already Set This — Continue")
        setup.click("I've Allowed Autostart — Continue")
        assertTrue(setup.texts().contains("One Extra Step for This Phone"))
        setup.click("Continue")
        assertTrue(setup.texts().contains("Prevent Tampering"))
        // The tamper step completes only once accessibility is on, and the wizard sees that after
        // it is resumed.
        enableAccessibility()
        returnTo(setup)

        assertTrue(setup.texts().contains("You're Protected!"))
        setup.click("Continue")
        val main = next<MainActivity>()
        assertEquals("Protection: Active ✓", main.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(ProtectionService::class.java.name, startedService())
        // The trial has just started, so about 7 days are left; BackendStub rounds up with (left +
        // DAY_MS - 1) / DAY_MS, giving 7 and not 6. The check waits because the text appears only
        // after the server answers.
        waitUntil("the trial shows") { main.findViewById<TextView>(R.id.trialText).text == "Free trial: 7 days left" }
    }

    @Test
    fun bootRestoresProtectionOrAsksForSetup() {
        ShadowVpnService.setPrepareResult(null)
        enableAccessibility()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("the VPN is back") { RedeemVpnManager.isVpnActive() }
        // With consent and accessibility both present, the boot broadcast restarts the VPN and
        // ProtectionService.
        assertEquals(ProtectionService::class.java.name, startedService())

        // An empty list of enabled accessibility services makes the second boot find the tamper
        // guard off.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // No condition can be awaited here, so the main looper is drained to run the receiver's
        // work before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The first boot's start was consumed above, so null proves that the second boot started
        // nothing.
        assertNull(startedService())
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("Protection Needed", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(SetupActivity::class.java.name, shadowOf(alert.fullScreenIntent).savedIntent.component?.className)
    }

    @Test
    fun theServiceRunsInTheForegroundAndReportsUltraPowerSaving() {
        // Only create() is run, so the foreground notification must already be posted from there.
        val service = Robolectric.buildService(ProtectionService::class.java).create().get()
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        Settings.Secure.putInt(app.contentResolver, "super_power_saving_mode", 1)
        // The value is written first and the change is then announced explicitly, so whatever
        // reacts to the URI reads 1.
        app.contentResolver.notifyChange(Settings.Secure.getUriFor("super_power_saving_mode"), null)
        waitUntil("the supervisor hears of it") { "ultra_power_mode_on" in alerts }
    }

    @Test
    fun theTamperGuardLeavesSettingsThatNameTheAppWhileProtected() {
        val service = Robolectric.buildService(RedeemAccessibilityService::class.java).create().get()
        // Only the package varies between events; the window text always names the app's info
        // page.
        fun window(packageName: String) = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
            text.add("App info: GartaBex")
        }
        service.onAccessibilityEvent(window("com.android.chrome"))
        // Outside the settings package the guard opens an activity in another package and performs
        // no global action, which is why the list below holds a single back action.
        assertEquals("com.gartabex.watchdog", shadowOf(app).nextStartedActivity.component?.packageName)
        service.onAccessibilityEvent(window("com.android.settings"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        waitUntil("the supervisor hears of it") { "tamper_attempt" in alerts }

        prefs.edit().putBoolean("protection_disabled_by_user", true).apply()
        service.onAccessibilityEvent(window("com.android.settings"))
        // With protection disabled by the user, the same settings event adds no second back
        // action.
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
        // BackendStub keeps each alert reason per device in arrival order, so one entry shows that
        // the last event sent no alert.
        assertEquals(listOf("tamper_attempt"), BackendStub.alerts[deviceId])
    }
}
