/*
 * Keeps one block category in the app's private preferences and pushes changes to a remote
 * endpoint. getLocalCategory only reads the stored string back and maps it to an enum entry.
 * setCategory posts the device id and category, and writes the preference only after the server
 * answers, so the local value follows what the server accepted. Both methods use the same
 * preferences file and key, so the string setCategory writes is exactly the one getLocalCategory
 * matches against.
 */
package com.gartabex.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Reads the user's locally-saved block category, and sends category
 * changes to the server. The local value is only updated once the server
 * has accepted the change.
 */
object BlockCategoryManager {

    private const val PREFS = "gartabex_prefs"
    private const val KEY_CATEGORY = "block_category"
    private const val ENDPOINT = "https://api.filter-service.example:8443/update_blocklist.php"

    /**
     * Callers get a value instead of an exception: Success carries nothing, and Failure carries a
     * message ready to show to the user.
     */
    sealed class CategoryUpdateResult {
        object Success : CategoryUpdateResult()
        data class Failure(val message: String) : CategoryUpdateResult()
    }

    fun getLocalCategory(context: Context): BlockCategory? {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CATEGORY, null) ?: return null
        // Matches on apiValue, not on the enum name; a stored string that no entry has yields
        // null, just like an absent key.
        return BlockCategory.entries.find { it.apiValue == stored }
    }

    suspend fun setCategory(
        context: Context,
        category: BlockCategory
    ): CategoryUpdateResult = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdentity.getDeviceId(context)
            val postData = "device_id=${URLEncoder.encode(deviceId, "UTF-8")}" +
                "&category=${URLEncoder.encode(category.apiValue, "UTF-8")}"

            val url = URL(ENDPOINT)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // The body must be written before responseCode is read, because reading the code sends
            // the request and the output stream can't be written afterwards.
            conn.outputStream.write(postData.toByteArray(Charsets.UTF_8))

            val statusCode = conn.responseCode
            val stream = if (statusCode in 200..299) {
                conn.inputStream
            } else {
                conn.errorStream
            }
            // A failure status reads errorStream, which may be null; the ?. chain then yields an
            // empty string instead of throwing.
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // Only exactly 200 counts as accepted. A 201 or 204 is still read from inputStream
            // above, but it lands in the failure branch.
            if (statusCode == 200) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_CATEGORY, category.apiValue)
                    .apply()
                CategoryUpdateResult.Success
            } else {
                // Uses the server's JSON message when present. An unparsable or empty body gives
                // an empty string, and ifBlank then substitutes the code, e.g. a 500 with an HTML
                // body becomes "Server error (code 500)".
                val errMessage = try {
                    JSONObject(responseText).optString("message", "")
                } catch (_: Exception) { "" }
                CategoryUpdateResult.Failure(errMessage.ifBlank { "Server error (code $statusCode)" })
            }
        } catch (e: Exception) {
            CategoryUpdateResult.Failure(
                "Could not reach the server. Please check your connection and try again."
            )
        }
    }
}
