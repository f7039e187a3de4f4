/*
 * Covers how the tunnel comes up: through setup's VPN step, through retried starts until consent
 * and an identity exist, and through a health check that restarts only stale tunnels. A null
 * VpnService prepare result stands for the user's consent. ShadowGoBackend.handshakeAgeMillis sets
 * how old the last handshake looks, and runningConfig() identity shows whether the tunnel was
 * rebuilt. BackendStub gives out the peer address, so the tests read it back from there.
 */
package com.gartabex.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.app.Activity
import android.widget.TextView
import com.gartabex.stubs.BackendStub
import com.gartabex.stubs.ShadowGoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class VpnTest : PhoneTestBase() {

    @Test
    fun setupStepTwoBringsTheTunnelUpWithTheAssignedAddress() {
        prefs.edit().putBoolean("consent_given", true).apply()
        // With the admin already active, setup opens directly at the VPN step.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, DeviceAdminReceiver::class.java))
        val main = launch<MainActivity>()
        val setup = next<SetupActivity>()
        assertTrue(setup.texts().contains("Connect Your Protection"))

        setup.click("Activate Protection")
        // The system's VPN consent screen opens; the user allows it.
        val consent = shadowOf(setup).nextStartedActivityForResult
        // The null prepare result must be in place before the result is delivered, so the tunnel
        // start finds the VPN permitted.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(setup).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitUntil("the tunnel is up") { RedeemVpnManager.isVpnActive() }
        // BackendStub gives each device id one 10.8.0.N address from a counter that starts at 2
        // and is shared across tests, so the value is read back, not hard-coded.
        val address = BackendStub.peerAddresses.getValue(deviceId)
        assertEquals(address, PeerAssignmentManager.getAssignedIp(app))
        assertTrue(runningConfig()!!.`interface`.addresses.any { it.address.hostAddress == address })
        assertEquals("Protection: Active ✓", main.findViewById<TextView>(R.id.statusText).text.toString())
        waitUntil("setup moves on to step 3") { setup.texts().contains("Lock the Connection On") }
    }

    @Test
    fun startsAreRetriedUntilTheyWorkAndOnlyStaleTunnelsRestart() {
        RedeemVpnManager.startVpn(app)
        // The peer is assigned even though the tunnel cannot start yet for lack of consent.
        waitUntil("an identity is assigned") { BackendStub.peerAddresses[deviceId] != null }
        assertFalse("no consent, no tunnel", RedeemVpnManager.isVpnActive())
        assertTrue("still retrying", isStarting())
        ShadowVpnService.setPrepareResult(null)
        waitUntil("a retry brings the tunnel up") { RedeemVpnManager.isVpnActive() && !isStarting() }

        val healthy = runningConfig()
        RedeemVpnManager.startVpn(app)
        waitUntil("the health check") { !isStarting() }
        // A recent handshake leaves the running config object untouched, so no restart happened.
        assertSame("a recent handshake keeps the tunnel", healthy, runningConfig())
        // 10 * 60_000 is 600,000 ms, ten minutes, old enough that the next start replaces the
        // tunnel.
        ShadowGoBackend.handshakeAgeMillis = 10 * 60_000L
        RedeemVpnManager.startVpn(app)
        waitUntil("the stale tunnel restarts") { !isStarting() && runningConfig() !== healthy }
        assertNotSame(healthy, runningConfig())

        RedeemVpnManager.stopVpn(app)
        assertFalse(RedeemVpnManager.isVpnActive())
        prefs.edit().putString("cached_status", "trial_expired").apply()
        RedeemVpnManager.startVpn(app)
        // Once the cached status is trial_expired, the start is refused at once, so the test needs
        // no wait.
        assertFalse("no start once expired", isStarting())
    }

    @Test
    fun aRefusedAssignmentIsRetried() {
        ShadowVpnService.setPrepareResult(null)
        val id = deviceId
        prefs.edit().putString("device_id", "").apply()
        RedeemVpnManager.startVpn(app)
        // BackendStub records "path device_id", so an empty id leaves a trailing space after the
        // path.
        waitUntil("the server refuses") { BackendStub.requests.contains("assign_peer.php ") }
        assertFalse(RedeemVpnManager.isVpnActive())
        prefs.edit().putString("device_id", id).apply()
        // Restoring the id lets a later retry get an address and bring the tunnel up without
        // another startVpn call.
        waitUntil("a retry is assigned and comes up") { RedeemVpnManager.isVpnActive() }
        assertEquals(BackendStub.peerAddresses[id], PeerAssignmentManager.getAssignedIp(app))
    }
}
