/*
 * Runs the app's main screen. onCreate first checks consent, then wires the navigation buttons and
 * registers a receiver for VPN status broadcasts. Each onResume runs a fixed chain of checks in
 * order: disabled by the user, then device admin plus accessibility service, then whether blocking
 * should be enforced. The first check that fails changes the screen or redirects, and then stops.
 * Only when every check passes does it start the foreground service and the VPN, show the active
 * status, and refresh the trial text after a background trial check.
 */
package com.gartabex.app

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Main screen of the GartaBex app.
 *
 * Shows the protection and trial status, sends the user to setup or
 * subscription when needed, and starts the protection service and VPN.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var trialText: TextView
    private lateinit var activateButton: Button
    private lateinit var uninstallHelpButton: Button

    // Device administrator components
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName

    // Track whether the VPN status receiver is registered
    private var receiverRegistered = false

    /**
     * Listens for VPN status broadcasts and refreshes the status display.
     */
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        // The intent's contents are never read, so any broadcast that reaches this receiver paints
        // the fixed active status.
        override fun onReceive(context: Context, intent: Intent) {
            updateStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When launched to restore protection, show over the lock screen and turn the screen on
        if (intent?.action == "com.gartabex.app.ACTION_RESTORE_PROTECTION") {
            // Only the intent that created the activity is checked, so the lock-screen flags are
            // set just for launches that carry the restore action.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Show consent screen on first launch before anything else
        if (!ConsentActivity.hasConsented(this)) {
            // An activity finished inside onCreate goes straight to onDestroy without onResume.
            // Returning here leaves the views, admin fields and receiver unset, and
            // receiverRegistered stays false, so onDestroy skips unregistering.
            startActivity(Intent(this, ConsentActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        // Initialize view references
        statusText = findViewById(R.id.statusText)
        trialText = findViewById(R.id.trialText)
        activateButton = findViewById(R.id.activateButton)
        val settingsButton = findViewById<Button>(R.id.settingsButton)
        uninstallHelpButton = findViewById(R.id.uninstallHelpButton)
        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.companionButton).setOnClickListener {
            startActivity(Intent(this, CompanionChatActivity::class.java))
        }
        findViewById<Button>(R.id.feedbackButton).setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }

        // Get Device Administrator manager
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // isFullyProtected asks the policy manager whether this exact receiver component is an
        // active device admin.
        adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)

        // Register for VPN status broadcasts
        registerReceiver(vpnStatusReceiver,
            IntentFilter("com.gartabex.app.VPN_STATUS"), RECEIVER_NOT_EXPORTED)
        // The flag is set only after registerReceiver returns, so onDestroy never unregisters a
        // receiver that was never registered.
        receiverRegistered = true

        // Set button click listener to launch Setup/Permissions screen
        activateButton.setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()

        // If user disabled protection, allow uninstall and show re-enable option
        if (ProtectionState.isDisabledByUser(this)) {
            // Returning from this branch skips the protection checks, so a user-disabled state
            // never redirects to setup or starts the service and VPN.
            statusText.text = "Protection: Disabled — You can now uninstall GartaBex"
            statusText.setTextColor(getColor(android.R.color.holo_red_dark))
            activateButton.text = "Set Up Protection Again"
            activateButton.isEnabled = true
            activateButton.setOnClickListener {
                startActivity(Intent(this, SetupActivity::class.java))
            }
            uninstallHelpButton.visibility = View.VISIBLE
            uninstallHelpButton.setOnClickListener {
                // Opens the system details page for this package, where the app can be
                // uninstalled.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")))
            }
            return
        }

        // Hidden on every path past the disabled branch, so the button does not linger once
        // protection is set up again.
        uninstallHelpButton.visibility = View.GONE

        // If device admin and accessibility service aren't both active, redirect to setup
        if (!isFullyProtected()) {
            // This redirect repeats on every resume while admin or accessibility is missing, and
            // returning keeps the service and VPN from starting.
            startActivity(Intent(this, SetupActivity::class.java))
            return
        }

        // If blocking should not be enforced, guide to subscribe instead
        if (!TrialStatusManager.shouldEnforceBlocking(this)) {
            // Reached only when both protections are active but enforcement is off, so the user is
            // sent to subscribe instead of being blocked.
            startActivity(Intent(this, SubscribeActivity::class.java))
            return
        }

        // All protection active and subscription valid — proceed with normal operation
        startProtectionService()
        // Both starts run on every resume that passes all checks, not just the first one.
        RedeemVpnManager.startVpn(this)

        updateStatus()

        // Check trial status in background and update display
        CoroutineScope(Dispatchers.IO).launch {
            // The trial check runs on an IO thread in a scope that is not tied to this activity.
            // The text update is posted back to the UI thread and skipped once the activity is
            // finishing or destroyed.
            TrialStatusManager.startTrialIfNeeded(this@MainActivity)
            runOnUiThread {
                if (!isFinishing && !isDestroyed) updateTrialText()
            }
        }
    }

    /**
     * Checks that device admin is active and the accessibility service is enabled.
     */
    private fun isFullyProtected(): Boolean {
        val hasAdmin = devicePolicyManager.isAdminActive(adminComponent)
        // The result has the form package/ClassName, which is the entry format in the system's
        // enabled accessibility services setting.
        val serviceId = "$packageName/${RedeemAccessibilityService::class.java.name}"

        // Check if accessibility service is active by reading the system setting
        val enabledServices = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""

        // A missing setting becomes an empty string, so when no services are enabled the result is
        // false.
        val hasAccessibility = enabledServices.contains(serviceId)

        return hasAdmin && hasAccessibility
    }

    override fun onDestroy() {
        super.onDestroy()
        if (receiverRegistered) {
            unregisterReceiver(vpnStatusReceiver)
        }
    }

    private fun startProtectionService() {
        val intent = Intent(this, ProtectionService::class.java)
        // startForegroundService is used so the service can be started from the foreground app and
        // run as a foreground service.
        startForegroundService(intent)
    }

    private fun updateStatus() {
        // Always shows the active state. It is reached only after the resume checks pass, or from
        // a VPN status broadcast.
        statusText.text = "Protection: Active ✓"
        statusText.setTextColor(getColor(android.R.color.holo_green_dark))
        activateButton.text = "Manage Protection"
        activateButton.isEnabled = true
        updateTrialText()
    }

    private fun updateTrialText() {
        val status = TrialStatusManager.getCachedStatus(this)
        // The status strings are matched exactly. Any other value, including null, leaves the
        // trial text empty.
        if (status == "trial_active") {
            val daysLeft = TrialStatusManager.getCachedDaysLeft(this)
            trialText.text = when {
                // For example, a daysLeft of 0 or -2 shows less than 1 day, 1 shows the singular
                // form, and 5 shows "Free trial: 5 days left".
                daysLeft <= 0 -> "Free trial: less than 1 day left"
                daysLeft == 1 -> "Free trial: 1 day left"
                else          -> "Free trial: $daysLeft days left"
            }
        } else if (status == "subscribed") {
            trialText.text = "Subscription active"
        } else {
            trialText.text = ""
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // These menu items open the same screens as the feedback and settings buttons.
            R.id.action_feedback -> {
                startActivity(Intent(this, FeedbackActivity::class.java))
                true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
