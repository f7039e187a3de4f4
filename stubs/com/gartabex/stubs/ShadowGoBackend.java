/*
 * STAND-IN for the phone's VPN device. GoBackend needs WireGuard's native wg-go library and a real
 * VpnService, which cannot exist under Robolectric, so this shadow replaces only its private
 * setStateInternal and native wgGetConfig; GoBackend's own constructor, setState, getState and
 * getStatistics still run. Bringing a tunnel UP needs the user's VPN consent, as on a phone
 * (VpnService.prepare must answer null), and then reports every configured peer with a handshake
 * handshakeAgeMillis ago. Enabled by src/test/resources/robolectric.properties; tests call reset().
 */
package com.gartabex.stubs;

import android.content.Context;
import android.net.VpnService;
import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = GoBackend.class, isInAndroidSdk = false)
public class ShadowGoBackend {
    private static final int TUNNEL_HANDLE = 1;
    /** How long ago the peer last shook hands; a test sets it past three minutes for a stale tunnel. */
    public static long handshakeAgeMillis;
    private static Config upConfig;

    @RealObject private GoBackend realBackend;

    public static void reset() {
        handshakeAgeMillis = 5_000L;
        upConfig = null;
    }

    @Implementation
    protected void setStateInternal(Tunnel tunnel, Config config, Tunnel.State state) throws Exception {
        if (state == Tunnel.State.UP) {
            Context context = ReflectionHelpers.getField(realBackend, "context");
            if (VpnService.prepare(context) != null) {
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            upConfig = config;
            ReflectionHelpers.setField(realBackend, "currentTunnel", tunnel);
            ReflectionHelpers.setField(realBackend, "currentConfig", config);
            ReflectionHelpers.setField(realBackend, "currentTunnelHandle", TUNNEL_HANDLE);
        } else {
            upConfig = null;
            ReflectionHelpers.setField(realBackend, "currentTunnel", null);
            ReflectionHelpers.setField(realBackend, "currentConfig", null);
            ReflectionHelpers.setField(realBackend, "currentTunnelHandle", -1);
        }
        tunnel.onStateChange(state);
    }

    /** The device's answer to a config query: one block of keys per peer, as wg-go gives it. */
    @Implementation
    protected static String wgGetConfig(int handle) {
        if (upConfig == null || handle != TUNNEL_HANDLE) return null;
        long handshake = System.currentTimeMillis() - handshakeAgeMillis;
        StringBuilder out = new StringBuilder();
        for (Peer peer : upConfig.getPeers()) {
            out.append("public_key=").append(peer.getPublicKey().toHex()).append('\n')
                .append("rx_bytes=0\ntx_bytes=0\n")
                .append("last_handshake_time_sec=").append(handshake / 1000).append('\n')
                .append("last_handshake_time_nsec=").append(handshake % 1000 * 1_000_000).append('\n');
        }
        return out.toString();
    }
}
