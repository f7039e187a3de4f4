/*
 * getDeviceId creates a UUID on its first call, stores it and returns the stored copy from then
 * on. The fingerprint is computed again on every call from the system setting, so the same Android
 * ID always gives the same 64-character hex string.
 */
package com.gartabex.app

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Two different identifiers:
 *
 *   getDeviceId()      -- a random UUID generated once and stored in local
 *                         SharedPreferences. A new one is generated when the
 *                         stored one is gone (data cleared or app reinstalled).
 *
 *   getHardwareFingerprint() -- a salted SHA-256 hash of the device's
 *                         Android ID. The raw Android ID is not returned.
 */
object DeviceIdentity {

    private const val PREFS_NAME = "gartabex_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val FINGERPRINT_SALT = "gartabex-trial-v1:"

    // Some devices report this fixed ANDROID_ID value -- treat it as
    // "unavailable" rather than a real identifier.
    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"

    /**
     * The value lasts until the shared preferences are cleared.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val newId = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
            newId
        }
    }

    /**
     * Returns a SHA-256 hash of the device's Android ID, or null if it isn't
     * available.
     */
    fun getHardwareFingerprint(context: Context): String? {
        // Any exception while reading the setting is treated the same as the ID being absent.
        val androidId = try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            null
        }

        if (androidId.isNullOrBlank() || androidId == BROKEN_ANDROID_ID) {
            return null
        }

        val digest = MessageDigest.getInstance("SHA-256")
        // The salt is put in front of the ID before hashing, so the result differs from a plain
        // SHA-256 hash of the same Android ID.
        val hashBytes = digest.digest((FINGERPRINT_SALT + androidId).toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits; a negative byte is
        // formatted as its unsigned value, which gives exactly 64 characters.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
