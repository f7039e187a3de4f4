/*
 * Watches one secure system setting for Ultra Power Saving Mode and forwards on/off transitions to
 * a callback supplied by the caller. start reads the current value, registers the observer and
 * invokes the callback once with that value. Afterwards the observer re-reads the setting on each
 * change notification and calls back only when the boolean differs from lastKnownState.
 */
package com.gartabex.app

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

/**
 * Observes the Ultra Power Saving Mode setting and reports changes.
 *
 * Works by registering a [ContentObserver] on
 * [Settings.Secure]/"super_power_saving_mode" on the main looper.
 *
 * This class only *detects* UPSM state changes; the callback decides what
 * to do with them.
 */
class UltraPowerModeGuard(
    private val context: Context,
    private val onUltraPowerModeChanged: (isActive: Boolean) -> Unit
) {

    companion object {
        private const val TAG = "UltraPowerModeGuard"

        /** Settings.Secure key for Ultra Power Saving Mode; 1 means on. */
        private const val SETTING_KEY = "super_power_saving_mode"
    }

    /**
     * The observer is constructed with this handler, so onChange and the callback it triggers run
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Last reported value; onChange compares against it to drop notifications that do not change
     * the on/off result.
     */
    private var lastKnownState: Boolean = false

    private val observer = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val currentState = readCurrentState()
            // A notification can arrive without a real transition, e.g. the value is rewritten to
            // 1 while already 1; this comparison suppresses it.
            if (currentState != lastKnownState) {
                Log.i(TAG, "UPSM state changed: $lastKnownState -> $currentState")
                lastKnownState = currentState
                onUltraPowerModeChanged(currentState)
            }
        }
    }

    private fun readCurrentState(): Boolean {
        return try {
            // Only the exact value 1 counts as on, so 0, 2, or the default 0 for a missing key all
            // read as off.
            Settings.Secure.getInt(
                context.contentResolver,
                SETTING_KEY,
                0 // default: off, if setting doesn't exist on this device
            ) == 1
        } catch (e: Settings.SettingNotFoundException) {
            Log.w(TAG, "Setting '$SETTING_KEY' not found on this device", e)
            false
        }
    }

    /**
     * Start observing UPSM state changes. Also immediately reports the current
     * state once.
     */
    fun start() {
        lastKnownState = readCurrentState()
        Log.i(TAG, "Starting UPSM observer. Initial state: $lastKnownState")

        val settingUri = Settings.Secure.getUriFor(SETTING_KEY)
        // With notifyForDescendants false, only this exact setting URI triggers onChange.
        context.contentResolver.registerContentObserver(settingUri, false, observer)

        // Report the initial state once.
        onUltraPowerModeChanged(lastKnownState)
    }

    /**
     * Stop observing by unregistering the observer.
     */
    fun stop() {
        Log.i(TAG, "Stopping UPSM observer")
        context.contentResolver.unregisterContentObserver(observer)
    }

    /**
     * Reads the current value on demand, without reacting to changes.
     */
    fun isCurrentlyInUltraPowerMode(): Boolean = readCurrentState()
}
