/*
 * Keeps this device's WireGuard identity in the app's preferences: a private key made once on the
 * device, and the address, server public key and endpoint that the back-end assigns for its public
 * key. ensureAssigned asks the back-end only while no assignment is stored; a failed call is logged
 * and stores nothing, so RedeemVpnManager's config check fails and its start is retried.
 */
package com.gartabex.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PeerAssignmentManager {

    private const val ENDPOINT = "https://api.filter-service.example:8443/assign_peer.php"
    private const val PREFS_NAME = "gartabex_prefs"
    private const val KEY_PRIVATE_KEY = "wg_private_key"
    private const val KEY_ASSIGNED_IP = "wg_assigned_ip"
    private const val KEY_SERVER_PUBLIC_KEY = "wg_server_public_key"
    private const val KEY_SERVER_ENDPOINT = "wg_server_endpoint"

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Returns the stored base64 private key, making and storing a new one on first use. */
    fun getOrCreatePrivateKey(context: Context): String {
        prefs(context).getString(KEY_PRIVATE_KEY, null)?.let { return it }
        val privateKey = KeyPair().privateKey.toBase64()
        prefs(context).edit().putString(KEY_PRIVATE_KEY, privateKey).apply()
        return privateKey
    }

    suspend fun ensureAssigned(context: Context) {
        if (getAssignedIp(context) != null && getServerPublicKey(context) != null &&
            getServerEndpoint(context) != null) return

        withContext(Dispatchers.IO) {
            try {
                val publicKey = KeyPair(Key.fromBase64(getOrCreatePrivateKey(context))).publicKey.toBase64()
                val postData = "device_id=" + URLEncoder.encode(DeviceIdentity.getDeviceId(context), "UTF-8") +
                        "&public_key=" + URLEncoder.encode(publicKey, "UTF-8")

                val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val json = try {
                    connection.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
                    val code = connection.responseCode
                    if (code != 200) {
                        Log.w("GartaBex", "assign_peer.php response code: $code")
                        return@withContext
                    }
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    connection.disconnect()
                }
                prefs(context).edit()
                    .putString(KEY_ASSIGNED_IP, json.getString("address"))
                    .putString(KEY_SERVER_PUBLIC_KEY, json.getString("server_public_key"))
                    .putString(KEY_SERVER_ENDPOINT, json.getString("endpoint"))
                    .apply()
            } catch (e: Exception) {
                Log.e("GartaBex", "assign_peer.php call failed", e)
            }
        }
    }

    fun getAssignedIp(context: Context): String? = prefs(context).getString(KEY_ASSIGNED_IP, null)

    fun getServerPublicKey(context: Context): String? = prefs(context).getString(KEY_SERVER_PUBLIC_KEY, null)

    fun getServerEndpoint(context: Context): String? = prefs(context).getString(KEY_SERVER_ENDPOINT, null)
}
