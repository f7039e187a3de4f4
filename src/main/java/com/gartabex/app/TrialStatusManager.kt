/*
 * Drives a VPN's on/off state from a remote status service and caches each answer locally.
 * startTrialIfNeeded posts the device and optional hardware identifiers until one call gets a 200.
 * It then always calls checkStatus and schedules the periodic worker, so the trial start is
 * attempted before the first status query. checkStatus does its HTTP work on the IO dispatcher,
 * writes the status and a timestamp into one private preferences file, and only then passes the
 * status to applyVpnGate. Any failed or unusable response returns early and leaves both the cache
 * and the VPN as they were, while the read helpers answer only from the cache.
 */
package com.gartabex.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TrialStatusManager holds GartaBex trial/subscription state.
 *
 * Flow of startTrialIfNeeded():
 *   1. If start_trial.php has not yet succeeded for this install, it calls
 *      /start_trial.php and remembers a successful call.
 *   2. It then calls /check_status.php.
 *   3. If the server says the trial/subscription has expired, the VPN is
 *      stopped.
 *   4. Otherwise the VPN is started if it is not already running.
 *
 * If the server is unreachable, the last-known status cached in
 * SharedPreferences is kept unchanged.
 *
 * A periodic StatusCheckWorker is scheduled every 15 minutes.
 */
object TrialStatusManager {

    private const val BASE_URL = "https://api.statusserver.example:8443"
    private const val PREFS_NAME = "gartabex_prefs"

    /**
     * Set only after a 200 from start_trial.php; while it is false, every call to
     * startTrialIfNeeded posts again.
     */
    private const val KEY_TRIAL_START_CALLED = "trial_start_called"
    private const val KEY_CACHED_STATUS = "cached_status"
    private const val KEY_CACHED_DAYS_LEFT = "cached_days_left"
    private const val KEY_CACHED_EXPIRES = "cached_expires"
    /**
     * Stored with each cached status as epoch milliseconds from System.currentTimeMillis.
     */
    private const val KEY_LAST_CHECK_TIME = "last_status_check_time"

    /**
     * Unique work name; combined with the KEEP policy, later scheduling calls leave the job
     * already queued under this name in place.
     */
    private const val WORK_NAME = "gartabex_status_check"

    // Statuses that mean protection must be actively stopped, not enforced.
    private val EXPIRED_STATUSES = setOf("trial_expired", "subscription_expired")

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Ensures the trial is started on the server (until it succeeds once), then
     * checks status, starts/stops the VPN accordingly and schedules the
     * periodic check.
     */
    suspend fun startTrialIfNeeded(context: Context) {
        Log.d("GartaBex", "startTrialIfNeeded() called, already_called=" + prefs(context).getBoolean(KEY_TRIAL_START_CALLED, false))
        // Only a 200 flips the flag, so any other code or a thrown exception leaves it false and
        // the whole POST repeats on the next call.
        if (!prefs(context).getBoolean(KEY_TRIAL_START_CALLED, false)) {
            val deviceId = DeviceIdentity.getDeviceId(context)
            Log.d("GartaBex", "Calling start_trial.php for device_id=$deviceId")
            // The block yields true only for HTTP 200, and false for any other code or exception.
            val success = withContext(Dispatchers.IO) {
                try {
                    // Form-encoded body: device_id is always sent and hw_id is appended only when
                    // a fingerprint exists, e.g. device_id=abc or device_id=abc&hw_id=xyz.
                    var postData = "device_id=" + URLEncoder.encode(deviceId, "UTF-8")
                    val hwId = DeviceIdentity.getHardwareFingerprint(context)
                    if (hwId != null) {
                        postData += "&hw_id=" + URLEncoder.encode(hwId, "UTF-8")
                    }

                    val url = URL("$BASE_URL/start_trial.php")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    // These 15-second connect and read limits bound how long the caller stays
                    // suspended when the server is unreachable.
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.outputStream.write(postData.toByteArray(Charsets.UTF_8))

                    // Reading responseCode sends the request and waits for the server's status
                    // line.
                    val code = connection.responseCode
                    Log.d("GartaBex", "start_trial.php response code: $code")
                    code == 200
                } catch (e: Exception) {
                    Log.e("GartaBex", "start_trial.php call failed", e)
                    false
                }
            }

            if (success) {
                prefs(context).edit().putBoolean(KEY_TRIAL_START_CALLED, true).apply()
                Log.d("GartaBex", "start_trial.php succeeded, flag saved")
            } else {
                Log.w("GartaBex", "start_trial.php did not succeed — will retry next launch")
            }
        }

        // Always check status after ensuring the trial has been started.
        checkStatus(context)
        // Because of KEEP, calling this on every launch does not reset the timer of an already
        // queued job.
        schedulePeriodicCheck(context)
    }

    /**
     * Calls /check_status.php, updates the local cache, and then starts or
     * stops the VPN to match. If no usable result comes back, the previously
     * cached status is kept and the VPN state is left untouched.
     */
    suspend fun checkStatus(context: Context) {
        val deviceId = DeviceIdentity.getDeviceId(context)
        Log.d("GartaBex", "Calling check_status.php for device_id=$deviceId")
        // A JSONObject comes back only for HTTP 200 with a body; a 201, any non-2xx code, or
        // malformed JSON (which makes the JSONObject constructor throw) all end as null.
        val result = withContext(Dispatchers.IO) {
            try {
                val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
                val url = URL("$BASE_URL/check_status.php?device_id=$encodedDeviceId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val code = connection.responseCode
                // Non-2xx responses carry their body on errorStream, which can be null; the safe
                // calls below then give a null body.
                val stream = if (code in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val body = stream?.bufferedReader()?.use { it.readText() }
                Log.d("GartaBex", "check_status.php response code: $code, body: $body")

                if (code == 200 && body != null) JSONObject(body) else null
            } catch (e: Exception) {
                Log.e("GartaBex", "check_status.php call failed", e)
                null
            }
        }

        if (result == null) {
            // Network/server problem — keep whatever was cached, do not touch the VPN.
            Log.w("GartaBex", "check_status.php returned no usable result — keeping cached status")
            return
        }

        // A missing status key yields the empty default, which is handled like an explicit error
        // and keeps the cache.
        val status = result.optString("status", "")
        if (status.isEmpty() || status == "error") {
            Log.w("GartaBex", "check_status.php returned an error status — keeping cached status")
            return
        }

        Log.d("GartaBex", "check_status.php resolved status: $status")
        // Cache the resolved status.
        val editor = prefs(context).edit()
            .putString(KEY_CACHED_STATUS, status)
            .putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis())
        // Extra fields are written only for their own status: days_left for trial_active (0 if
        // absent) and expires for subscribed (empty if absent). Other statuses leave earlier
        // values in place, so getCachedDaysLeft can still return an older trial count.
        if (status == "trial_active") {
            editor.putInt(KEY_CACHED_DAYS_LEFT, result.optInt("days_left", 0))
        } else if (status == "subscribed") {
            editor.putString(KEY_CACHED_EXPIRES, result.optString("expires", ""))
        }
        // apply() persists asynchronously, but the in-memory preferences already hold the new
        // values for readers such as shouldEnforceBlocking.
        editor.apply()

        // The VPN is acted on only after the cache is written, so the cached state and the VPN
        // action come from the same status.
        applyVpnGate(context, status)
    }

    /**
     * Returns true if the VPN should currently be allowed to run, based on the
     * last-known cached status. Defaults to true if no status has ever been
     * cached.
     */
    fun shouldEnforceBlocking(context: Context): Boolean {
        val cached = prefs(context).getString(KEY_CACHED_STATUS, null)
        // With nothing cached, e.g. before the first successful check, this returns true; any
        // status outside the expired set, including subscribed or an unrecognised string, also
        // returns true.
        if (cached == null) return true
        return !EXPIRED_STATUSES.contains(cached)
    }

    /** Returns the last-known cached status string, or "unknown". */
    fun getCachedStatus(context: Context): String {
        return prefs(context).getString(KEY_CACHED_STATUS, "unknown") ?: "unknown"
    }

    /** Returns the last-known cached days-left value (trial only), or 0. */
    fun getCachedDaysLeft(context: Context): Int {
        return prefs(context).getInt(KEY_CACHED_DAYS_LEFT, 0)
    }

    // Acts on the VPN based on the freshly-resolved status.
    private fun applyVpnGate(context: Context, status: String) {
        // Expired statuses stop a running VPN, and every other status starts a stopped one; the
        // isVpnActive checks mean repeated checks with the same status issue no start or stop
        // call.
        if (EXPIRED_STATUSES.contains(status)) {
            if (RedeemVpnManager.isVpnActive()) {
                RedeemVpnManager.stopVpn(context)
            }
        } else {
            if (!RedeemVpnManager.isVpnActive()) {
                RedeemVpnManager.startVpn(context)
            }
        }
    }

    /** Schedules StatusCheckWorker every 15 minutes, keeping an existing schedule. */
    fun schedulePeriodicCheck(context: Context) {
        // 15 minutes is the shortest repeat interval WorkManager allows for periodic work.
        val workRequest = PeriodicWorkRequest.Builder(
            StatusCheckWorker::class.java, 15, TimeUnit.MINUTES
        ).build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }
}
