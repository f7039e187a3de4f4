/*
 * Walks a new install through its first screens under Robolectric: consent, the user's own email,
 * and registering a supervisor with BackendStub. It also covers skipping the supervisor, and the
 * messages that keep the user on a screen after bad input or a refusal. Each step asserts the
 * stored preference or stub record it should leave, then uses next to check which activity was
 * started.
 */
package com.gartabex.app

import com.gartabex.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FirstRunTest : PhoneTestBase() {

    @Test
    fun newUserGoesFromConsentThroughRegistrationToSetupWithASupervisor() {
        val main = launch<MainActivity>()
        // On a fresh install MainActivity finishes in onCreate and starts ConsentActivity.
        assertTrue(main.isFinishing)
        val consent = next<ConsentActivity>()
        consent.click("I Understand and Agree")
        assertTrue(ConsentActivity.hasConsented(app))

        val registration = next<UserRegistrationActivity>()
        registration.type(" me@example.com ")
        registration.click("Continue")
        assertEquals("me@example.com", prefs.getString("payment_email", null))

        val supervisor = next<SupervisorRegistrationActivity>()
        // type fills EditTexts in view order: the email, then its confirmation.
        supervisor.type("coach@example.com", "coach@example.com")
        supervisor.click("Add Supervisor")
        waitUntil("the supervisor is registered") { supervisor.isFinishing }
        // The stub keeps the supervisor email under this device's id.
        assertEquals("coach@example.com", BackendStub.supervisors[deviceId])
        assertTrue(prefs.getBoolean("has_supervisor", false))
        next<SetupActivity>()
    }

    @Test
    fun skippingTheSupervisorLeadsToSetup() {
        launch<SupervisorRegistrationActivity>().click("Skip — No Supervisor")
        // Reading with a default of true proves that false was actually written.
        assertFalse(prefs.getBoolean("has_supervisor", true))
        next<SetupActivity>()
    }

    @Test
    fun screensKeepTheUserOnBadInputAndRefusals() {
        val registration = launch<UserRegistrationActivity>()
        registration.type("not-an-email")
        registration.click("Continue")
        assertFalse(registration.isFinishing)
        assertEquals("Please enter a valid email address", lastToast())
        assertNull(prefs.getString("payment_email", null))

        // The stored email has capitals, yet the second case below is still refused as the same
        // address, so the comparison ignores case.
        prefs.edit().putString("payment_email", "Me@Example.com").apply()
        val supervisor = launch<SupervisorRegistrationActivity>()
        for ((first, second, toast) in listOf(
            Triple("a@example.com", "b@example.com", "Email addresses do not match. Please re-check."),
            Triple("me@example.com", "me@example.com", "Supervisor email should be different from your own email"),
        )) {
            supervisor.type(first, second)
            supervisor.click("Add Supervisor")
            assertEquals(toast, lastToast())
        }

        // The server refuses a registration without a device id.
        prefs.edit().putString("device_id", "").apply()
        val add = supervisor.button("Add Supervisor")
        supervisor.type("coach@example.com", "coach@example.com")
        supervisor.click("Add Supervisor")
        // The button comes back on only once the failed call has returned.
        waitUntil("the refusal is shown") { add.isEnabled }
        assertEquals("Could not add supervisor. Please try again or Skip.", lastToast())
        assertTrue(supervisor.button("Skip — No Supervisor").isEnabled)
        assertFalse(supervisor.isFinishing)
    }
}
