/*
 * The accessibility service that setup step 6 asks for. While protection is on, a system settings
 * or package installer window that shows this app's name (its app info, uninstall, device admin or
 * VPN page) is left with Back and reported to the supervisor. Every event also gives WatchdogWaker
 * a chance to wake the watchdog app; its own throttle limits how often that happens.
 */
package com.gartabex.app

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class RedeemAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        WatchdogWaker.wake(this)
        if (ProtectionState.isDisabledByUser(this)) return
        if (event.packageName?.toString() !in GUARDED_PACKAGES) return

        val appName = getString(R.string.app_name)
        val shownInEvent = event.text.any { it?.contains(appName) == true }
        val shownInWindow = rootInActiveWindow
            ?.findAccessibilityNodeInfosByText(appName)?.isNotEmpty() == true
        if (shownInEvent || shownInWindow) {
            performGlobalAction(GLOBAL_ACTION_BACK)
            AlertSender.sendAlert(this, "tamper_attempt")
        }
    }

    override fun onInterrupt() {}

    companion object {
        private val GUARDED_PACKAGES = setOf(
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller"
        )
    }
}
