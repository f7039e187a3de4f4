/*
 * Reports an event to a remote endpoint. sendAlert returns at once and does the work on an IO
 * coroutine: it form-encodes the device id from DeviceIdentity with the given reason, POSTs them,
 * logs the HTTP status, and logs any failure instead of throwing.
 */
package com.gartabex.app

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AlertSender {

    private const val ALERT_ENDPOINT = "https://api.blocker.example:8443/alert.php"

    fun sendAlert(context: Context, reason: String) {
        // Each call starts its own coroutine in a fresh scope, so the caller never waits and has
        // no handle to cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = DeviceIdentity.getDeviceId(context)
                // Both values are URL-encoded, so a reason containing spaces or '&' cannot split
                // into extra form fields.
                val postData = "device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                        "&reason=" + URLEncoder.encode(reason, "UTF-8")

                val url = URL(ALERT_ENDPOINT)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val responseCode = try {
                    conn.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode finishes the request and blocks until the status arrives,
                    // bounded by the 5-second timeouts above.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
                Log.d("GartaBex", "Alert sent (reason=$reason), response=$responseCode")
            } catch (e: Exception) {
                Log.e("GartaBex", "Failed to send alert", e)
            }
        }
    }
}
