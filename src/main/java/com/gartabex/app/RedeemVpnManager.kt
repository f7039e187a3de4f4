/*
 * Brings up and tears down one WireGuard tunnel through a lazily created GoBackend, with a config
 * built from the identity that PeerAssignmentManager hands out. startVpn runs only while
 * TrialStatusManager says blocking should be enforced; it checks whether the current tunnel has
 * shaken hands recently and, if not, calls attemptStart on an IO coroutine. attemptStart keeps
 * retrying with growing delays until the tunnel comes up or enforcement ends. The backend, the
 * tunnel object and the isStarting flag are shared by every call, and stopVpn and isVpnActive act
 * on whatever tunnel startVpn created.
 */
package com.gartabex.app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object RedeemVpnManager {
    private const val TUNNEL_NAME = "gartabex"
    private const val DNS_SERVER = "10.8.0.1"
    /**
     * Created on first use by getBackend and reused for every later call, so all state changes go
     * through the same backend instance.
     */
    private var backend: Backend? = null
    /**
     * Stays null until the first startVpn call, then holds the same tunnel for the life of the
     * process; stopVpn never clears it.
     */
    private var tunnel: RedeemTunnel? = null

    /**
     * True from the moment startVpn launches its coroutine until the whole retry chain ends.
     * Volatile so the reset made on the IO thread is seen by later callers on other threads.
     */
    @Volatile
    private var isStarting = false

    /**
     * 180,000 ms is three minutes; a handshake older than this counts as stale.
     */
    private const val HEALTHY_HANDSHAKE_WINDOW_MS = 180_000L

    /**
     * VpnService.prepare returns null once the user has granted VPN consent, and otherwise an
     * Intent that must be launched to ask for it.
     */
    fun prepare(context: Context): Intent? {
        return VpnService.prepare(context)
    }

    private fun getBackend(context: Context): Backend {
        if (backend == null) {
            backend = GoBackend(context.applicationContext)
        }
        return backend!!
    }

    /**
     * Calls ensureAssigned before reading the stored values so that the getters have data. If the
     * IP, server key or endpoint is still missing it throws, and attemptStart treats that like any
     * other failure and retries.
     */
    private suspend fun buildConfig(context: Context): Config {
        PeerAssignmentManager.ensureAssigned(context)

        val privateKey = PeerAssignmentManager.getOrCreatePrivateKey(context)
        val assignedIp = PeerAssignmentManager.getAssignedIp(context)
        val serverPublicKey = PeerAssignmentManager.getServerPublicKey(context)
        val serverEndpoint = PeerAssignmentManager.getServerEndpoint(context)

        if (assignedIp == null || serverPublicKey == null || serverEndpoint == null) {
            throw IllegalStateException("Device has not been assigned a WireGuard identity yet")
        }

        val configString = """
            [Interface]
            PrivateKey = $privateKey
            Address = $assignedIp/32, fd00:0:0:0::2/128
            DNS = $DNS_SERVER

            [Peer]
            PublicKey = $serverPublicKey
            Endpoint = $serverEndpoint
            AllowedIPs = 0.0.0.0/0, ::/0
            PersistentKeepalive = 25
        """.trimIndent()

        return Config.parse(BufferedReader(StringReader(configString)))
    }

    /**
     * Healthy means the tunnel is UP and its first peer has a non-zero handshake time inside the
     * window. For example, a handshake 120 s ago passes, one 200 s ago fails, and 0 (never shaken
     * hands) fails. Any error reading statistics counts as unhealthy, which triggers a restart.
     */
    private fun isTunnelReallyHealthy(context: Context, activeTunnel: RedeemTunnel): Boolean {
        if (activeTunnel.state != Tunnel.State.UP) return false
        return try {
            val stats = getBackend(context).getStatistics(activeTunnel)
            val peerKey = stats.peers().firstOrNull() ?: return false
            val peerStats = stats.peer(peerKey) ?: return false
            val lastHandshakeMillis = peerStats.latestHandshakeEpochMillis()
            lastHandshakeMillis > 0L &&
                System.currentTimeMillis() - lastHandshakeMillis < HEALTHY_HANDSHAKE_WINDOW_MS
        } catch (e: Exception) {
            Log.w("GartaBex", "Could not read tunnel statistics, assuming unhealthy", e)
            false
        }
    }

    /**
     * The tunnel object is created before the isStarting check, so stopVpn has something to act on
     * even if this call is skipped as a duplicate.
     */
    fun startVpn(context: Context) {
        if (!TrialStatusManager.shouldEnforceBlocking(context.applicationContext)) {
            Log.d("GartaBex", "VPN start skipped — trial/subscription expired")
            return
        }

        val activeTunnel = tunnel ?: RedeemTunnel(TUNNEL_NAME).also { tunnel = it }

        if (isStarting) {
            Log.d("GartaBex", "VPN start already in progress, skipping duplicate call")
            return
        }

        isStarting = true
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (isTunnelReallyHealthy(context, activeTunnel)) {
                    Log.d("GartaBex", "Tunnel verified healthy (recent handshake) — skipping restart")
                    return@launch
                }
                Log.d("GartaBex", "Tunnel not verified healthy — (re)starting")
                // The finally below clears isStarting only after attemptStart returns, including
                // all retry delays, so any startVpn calls made meanwhile are skipped.
                attemptStart(context, activeTunnel, attempt = 1)
            } finally {
                isStarting = false
            }
        }
    }

    /**
     * Enforcement is checked again on every attempt, so a retry loop stops once the trial or
     * subscription ends.
     */
    private suspend fun attemptStart(context: Context, activeTunnel: RedeemTunnel, attempt: Int) {
        if (!TrialStatusManager.shouldEnforceBlocking(context.applicationContext)) {
            Log.d("GartaBex", "VPN retry cancelled — trial/subscription expired")
            return
        }

        try {
            val currentBackend = getBackend(context)
            val config = buildConfig(context)
            currentBackend.setState(activeTunnel, Tunnel.State.UP, config)
            Log.d("GartaBex", "VPN start succeeded (attempt $attempt)")
            // Tells MainActivity, whose receiver is not exported, to refresh its status.
            context.sendBroadcast(Intent("com.gartabex.app.VPN_STATUS").setPackage(context.packageName))
        } catch (e: Exception) {
            Log.e("GartaBex", "VPN start failed (attempt $attempt)", e)
            // Retry delay grows with the number of failed attempts.
            val delayMs = when {
                // Attempts 1–2 wait 2.5 s, attempts 3–9 wait 15 s, and attempt 10 onward waits 60
                // s each. There is no attempt limit.
                attempt < 3 -> 2_500L
                attempt < 10 -> 15_000L
                else -> 60_000L
            }
            delay(delayMs)
            // The retry is a suspending recursive call on the same coroutine, so isStarting stays
            // true until an attempt succeeds or enforcement is found off.
            attemptStart(context, activeTunnel, attempt + 1)
        }
    }

    /**
     * Does nothing to the backend if startVpn never ran. Errors are only logged, and the tunnel
     * reference is kept for the next start.
     */
    fun stopVpn(context: Context) {
        try {
            val activeTunnel = tunnel
            val currentBackend = getBackend(context)

            if (activeTunnel != null) {
                currentBackend.setState(activeTunnel, Tunnel.State.DOWN, null)
            }

            Log.d("GartaBex", "VPN stop requested")

        } catch (e: Exception) {
            Log.e("GartaBex", "Failed to stop VPN", e)
        }
    }

    /**
     * Reads the state cached on the tunnel object, not the backend. Returns false before the first
     * startVpn.
     */
    fun isVpnActive(): Boolean {
        return tunnel?.state == Tunnel.State.UP
    }
}
