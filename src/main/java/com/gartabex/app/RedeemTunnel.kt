/*
 * The WireGuard tunnel handed to GoBackend by RedeemVpnManager. The backend reports each change
 * through onStateChange, and state keeps the latest one for isVpnActive and the health check.
 */
package com.gartabex.app

import com.wireguard.android.backend.Tunnel

class RedeemTunnel(private val name: String) : Tunnel {

    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
