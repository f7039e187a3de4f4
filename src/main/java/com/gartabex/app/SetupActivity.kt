/*
 * Guides the user through a fixed sequence of device setup steps and shows one screen at a time
 * until every condition holds. Each time the activity resumes or returns from a permission or VPN
 * consent screen, renderCurrentStep clears the shared container and picks the first unmet
 * condition. Some conditions are read live from the system: device admin, VPN state, accessibility
 * and battery optimisation. Others are only the user's own confirmation, stored as booleans in the
 * "gartabex_prefs" shared preferences. Once all pass, the completion screen resets a disable
 * flag, starts the trial in the background and hands off to MainActivity.
 */
package com.gartabex.app

import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.os.PowerManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no step index of its own; the step shown is always recomputed from system state and stored
 * flags, so the flow resumes at the right screen after process death or a trip to Settings.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Set in onCreate and used by isDeviceAdminActive. It must be ready before onResume triggers
     * the first render.
     */
    private lateinit var devicePolicyManager: DevicePolicyManager
    /**
     * Names this app's DeviceAdminReceiver; the same component is passed both to the activation
     * intent and to the isAdminActive check.
     */
    private lateinit var adminComponent: ComponentName
    /**
     * The single vertical parent that every render method fills; renderCurrentStep empties it
     * first, so only one step's views exist at a time.
     */
    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both lateinit fields are assigned here, before onResume can run renderCurrentStep.
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)

        // Request the Android 13+ notification permission up front.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Request code 101 is not checked in onRequestPermissionsResult; any result simply
            // triggers a re-render, whether the permission was granted or denied.
            requestPermissions(
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                101
            )
        }

        // The scroll wrapper lets long steps such as Always-on, with its explanation plus numbered
        // instructions, fit on small screens.
        val scroll = ScrollView(this)
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }
        scroll.addView(container)
        // No step is drawn here; the first content appears when onResume calls renderCurrentStep.
        setContentView(scroll)
    }

    /**
     * The permission dialog pauses the activity, so the step is redrawn once it closes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant result is ignored: notification permission is not one of the setup conditions.
        renderCurrentStep()
    }

    /**
     * This is the main driver of the flow. Users leave for system screens (device admin, VPN,
     * battery, accessibility) and coming back re-evaluates every condition.
     */
    override fun onResume() {
        super.onResume()
        renderCurrentStep()
    }

    private fun isDeviceAdminActive(): Boolean = devicePolicyManager.isAdminActive(adminComponent)
    /**
     * Reads RedeemVpnManager's notion of an active tunnel. It can lag just after startVpn, which
     * is why pollForVpnActive re-checks it.
     */
    private fun isVpnActive(): Boolean = RedeemVpnManager.isVpnActive()

    private fun isAccessibilityEnabled(): Boolean {
        // Entries in the enabled list take the form package/fully.qualified.ServiceClass, so the
        // expected entry is built in the same form.
        val expectedComponent = "$packageName/${RedeemAccessibilityService::class.java.name}"
        // This secure setting is a colon-separated list of enabled services. When no service is
        // enabled it can be null, and it becomes an empty string.
        val enabledServices = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
        // A substring match against the whole list. An empty string yields false, which keeps the
        // accessibility step showing.
        return enabledServices.contains(expectedComponent)
    }

    // On Android 13+, apps not installed from the Play Store may need
    // "Allow restricted settings" in App info before Accessibility can be
    // enabled, so an extra step is shown before Accessibility in that case.
    private fun isLikelyRestrictedSettingsBlocked(): Boolean {
        // Below Android 13 the restricted-settings block does not apply, so the pre-step is never
        // shown.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return false
        // Any failure in the installer lookup gives null, which the final comparison treats as not
        // installed from the Play Store.
        val installer = try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Android 11+ exposes the installer through getInstallSourceInfo; older releases
                // fall back to the deprecated getInstallerPackageName.
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        } catch (e: Exception) { null }
        // Play Store installs are not blocked.
        return installer != "com.android.vending"
    }

    /**
     * All confirmation flags live in the same private preference file. A missing key reads as
     * false, so a fresh install starts with every manual step unconfirmed.
     */
    private fun isRestrictedSettingsAcknowledged(): Boolean {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("restricted_settings_acknowledged", false)
    }

    private fun markRestrictedSettingsAcknowledged() {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk later. The
        // immediate renderCurrentStep after marking therefore already sees true.
        prefs.edit().putBoolean("restricted_settings_acknowledged", true).apply()
    }

    private fun isBatteryUnrestricted(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Returns true only when the system has exempted this package from battery optimisation.
        // Some devices may not report this promptly, which is what the manual confirmation covers.
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Lets the user get past the battery step even when isBatteryUnrestricted keeps returning
     * false.
     */
    private fun isBatteryManuallyConfirmed(): Boolean {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("battery_manually_confirmed", false)
    }

    private fun markBatteryManuallyConfirmed() {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("battery_manually_confirmed", true).apply()
    }

    /**
     * Autostart has no system query here, so this flag is the only thing that completes step 5.
     */
    private fun isAutostartConfirmed(): Boolean {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("autostart_confirmed", false)
    }

    private fun markAutostartConfirmed() {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("autostart_confirmed", true).apply()
    }

    /**
     * The always-on and block-without-VPN toggles are not read back by this code. Step 3 is passed
     * purely on this stored confirmation.
     */
    private fun isAlwaysOnConfirmed(): Boolean {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("always_on_confirmed", false)
    }

    private fun markAlwaysOnConfirmed() {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("always_on_confirmed", true).apply()
    }

    private fun renderCurrentStep() {
        // Clearing first is required: every render method only appends views, so without this a
        // redraw would stack a second step under the first.
        container.removeAllViews()

        // The branches are tested top to bottom and the first true one wins, which fixes the step
        // order. Example: admin active, VPN up, always-on confirmed, battery exempt and autostart
        // unconfirmed skips to step 5.
        when {
            // Activation happens on a system screen. The result arrives via onResume, not a
            // callback, and admin becoming active moves the flow to step 2.
            !isDeviceAdminActive() -> renderStep(
                stepNumber = "Step 1 of 6",
                title = "Activate Administrator Protection",
                explanation = "GartaBex needs administrator access so protection can't be easily switched off. Tap below and confirm on the next screen.",
                buttonText = "Activate Device Admin",
                action = {
                    val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "GartaBex protection must remain active to keep this device safe.")
                    startActivity(intent)
                }
            )

            !isVpnActive() -> renderStep(
                stepNumber = "Step 2 of 6",
                title = "Connect Your Protection",
                explanation = "GartaBex filters your internet through a secure, private connection. Tap below to turn it on. If your phone shows a permission popup, tap Allow.",
                buttonText = "Activate Protection",
                action = {
                    startVpnFlow()
                }
            )

            // Always-on is shown only once the VPN is up, because the user needs this app's VPN
            // entry to exist in the system list to configure it.
            !isAlwaysOnConfirmed() -> renderAlwaysOnStep()

            // Skipped when the system already reports the app as unrestricted
            // or the user has confirmed it manually.
            !isBatteryUnrestricted() && !isBatteryManuallyConfirmed() -> renderBatteryStep()

            // Reached only after steps 1 to 4 pass; cleared solely by the stored confirmation.
            !isAutostartConfirmed() -> renderAutostartStep()

            // Pre-step for sideloaded installs on Android 13+, shown once
            // until the user acknowledges it.
            !isAccessibilityEnabled() && isLikelyRestrictedSettingsBlocked() && !isRestrictedSettingsAcknowledged() -> renderRestrictedSettingsStep()

            // Leaves only when the system lists the service as enabled, which is checked on the
            // next onResume.
            !isAccessibilityEnabled() -> renderAccessibilityStep()

            else -> renderDone()
        }

    }

    /**
     * Step 3 screen: instructions, a shortcut into VPN settings, and a confirmation button. That
     * button is the only way forward, since the toggles are not verified.
     */
    private fun renderAlwaysOnStep() {
        val topLabel = TextView(this).apply {
            text = "Step 3 of 6"
            setTextColor(Color.parseColor("#4CAF50"))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        container.addView(topLabel)

        val titleText = TextView(this).apply {
            text = "Lock the Connection On"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        container.addView(titleText)

        val explanationText = TextView(this).apply {
            text = "This is the most important step. It makes sure this device can NEVER connect to the internet unless GartaBex's protection is active — even if someone tries to turn the VPN off. Android doesn't let apps switch this on automatically, so please do it manually:"
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        }
        container.addView(explanationText)

        val instructions = TextView(this).apply {
            text = "1. Tap the button below to open VPN settings\n2. Tap the gear/settings icon next to GartaBex\n3. Turn on \"Always-on VPN\"\n4. Turn on \"Block connections without VPN\"\n5. Come back to this screen and tap \"Continue\" below"
            setTextColor(Color.parseColor("#B0BEC5"))
            textSize = 14f
            setPadding(0, 0, 0, 28)
        }
        container.addView(instructions)

        val openVpnBtn = Button(this).apply {
            text = "Open VPN Settings"
            setBackgroundColor(Color.parseColor("#455A64"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 16 }
            // Some devices have no activity for ACTION_VPN_SETTINGS. The catch shows a manual path
            // instead of letting startActivity throw.
            setOnClickListener {
                try {
                    startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@SetupActivity,
                        "Please go to Settings > Connections > More Connection Settings > VPN manually.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        container.addView(openVpnBtn)

        val markDoneBtn = Button(this).apply {
            text = "I've Turned Both On — Continue"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            // Stores the confirmation and re-renders at once. There is no need to wait for
            // onResume because nothing left the activity.
            setOnClickListener {
                markAlwaysOnConfirmed()
                renderCurrentStep()
            }
        }
        container.addView(markDoneBtn)
    }

    /**
     * Builds the standard label, title, explanation and single-button layout used by steps 1 and
     * 2. The steps with two buttons or custom text are built by their own methods.
     */
    private fun renderStep(
        stepNumber: String,
        title: String,
        explanation: String,
        buttonText: String,
        action: () -> Unit,
        extraNote: String? = null
    ) {
        val stepLabel = TextView(this).apply {
            text = stepNumber
            setTextColor(Color.parseColor("#4CAF50"))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        container.addView(stepLabel)

        val titleText = TextView(this).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        container.addView(titleText)

        val explanationText = TextView(this).apply {
            text = explanation
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 24)
        }
        container.addView(explanationText)

        // The note view is added only when a note is given, so the default null adds nothing
        // between the explanation and the button.
        if (extraNote != null) {
            val noteText = TextView(this).apply {
                text = extraNote
                setTextColor(Color.parseColor("#B0BEC5"))
                textSize = 13f
                setPadding(0, 0, 0, 24)
            }
            container.addView(noteText)
        }

        val btn = Button(this).apply {
            text = buttonText
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            // The lambda runs on each tap. For step 1 it opens the device admin screen; for step 2
            // it calls startVpnFlow.
            setOnClickListener { action() }
        }
        container.addView(btn)
    }

    /**
     * One-time pre-step before accessibility. It shows an app info shortcut and a Continue button
     * that records acknowledgement, whether or not the setting was actually changed.
     */
    private fun renderRestrictedSettingsStep() {
        val topLabel = TextView(this).apply {
            text = "Before You Continue"
            setTextColor(Color.parseColor("#FFA726"))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        container.addView(topLabel)

        val titleText = TextView(this).apply {
            text = "One Extra Step for This Phone"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        container.addView(titleText)

        val explanationText = TextView(this).apply {
            text = "Since GartaBex was installed directly rather than through the Play Store, Android blocks the next step (turning on tamper protection) until you do this first. This is a standard Android security feature, not a problem with GartaBex.\n\n1. Tap the button below to open GartaBex's app info page\n2. Tap the three-dot menu in the top right (on some phones this appears directly on the page instead)\n3. Select \"Allow restricted settings\"\n4. Come back here and tap Continue"
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 28)
        }
        container.addView(explanationText)

        val openInfoBtn = Button(this).apply {
            text = "Open App Info"
            setBackgroundColor(Color.parseColor("#455A64"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 16 }
            setOnClickListener {
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:$packageName")
                ))
            }
        }
        container.addView(openInfoBtn)

        val doneBtn = Button(this).apply {
            text = "Continue"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            // Marking acknowledged means this pre-step never shows again. Later renders go
            // straight to the accessibility step even if that step is still blocked.
            setOnClickListener {
                markRestrictedSettingsAcknowledged()
                renderCurrentStep()
            }
        }
        container.addView(doneBtn)
    }

    /**
     * Final step. It has no confirmation button, so completion depends only on
     * isAccessibilityEnabled turning true when the user returns.
     */
    private fun renderAccessibilityStep() {
        val topLabel = TextView(this).apply {
            text = "Step 6 of 6"
            setTextColor(Color.parseColor("#4CAF50"))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        container.addView(topLabel)

        val titleText = TextView(this).apply {
            text = "Prevent Tampering"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        container.addView(titleText)

        val explanationText = TextView(this).apply {
            text = "This lets GartaBex stop protection from being switched off without permission. On the next screen, find GartaBex in the list, tap it, and turn it on. Once you turn this on, setup is complete.\n\nIf the switch looks greyed out or won't turn on, go back and use the \"Allow restricted settings\" step, or check Settings → Apps → GartaBex's three-dot menu directly."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 28)
        }
        container.addView(explanationText)

        val openAccessibilityBtn = Button(this).apply {
            text = "Open Accessibility Settings"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        }
        container.addView(openAccessibilityBtn)
    }

    /**
     * Step 4 offers the system exemption dialog plus a manual override. The override is for
     * devices where isBatteryUnrestricted stays false after the user grants it.
     */
    private fun renderBatteryStep() {
        val topLabel = TextView(this).apply {
            text = "Step 4 of 6"
            setTextColor(Color.parseColor("#4CAF50"))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        container.addView(topLabel)

        val titleText = TextView(this).apply {
            text = "Allow Unrestricted Battery Usage"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        container.addView(titleText)

        val explanationText = TextView(this).apply {
            text = "This stops Android's built-in battery saver from limiting GartaBex in the background. Tap below and choose \"Allow\" or \"Unrestricted\". On some phones (Xiaomi/Redmi and other MIUI devices especially), this screen doesn't always register right away even after you've selected the correct option — if you've already set it and this screen keeps coming back, use the second button below instead."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 28)
        }
        container.addView(explanationText)

        val openBatteryBtn = Button(this).apply {
            text = "Open Battery Settings"
            setBackgroundColor(Color.parseColor("#455A64"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 16 }
            setOnClickListener {
                // This action asks about one specific package, so the package: URI in the data
                // field is needed to target this app.
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = android.net.Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }
        container.addView(openBatteryBtn)

        val markDoneBtn = Button(this).apply {
            text = "I've Already Set This — Continue"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            // Persisting the override stops the step from coming back on every resume, even while
            // the system check still fails.
            setOnClickListener {
                markBatteryManuallyConfirmed()
                renderCurrentStep()
            }
        }
        container.addView(markDoneBtn)
    }

    /**
     * Step 5. With no direct settings target, it opens general Settings and relies on the user's
     * confirmation.
     */
    private fun renderAutostartStep() {
        val topLabel = TextView(this).apply {
            text = "Step 5 of 6"
            setTextColor(Color.parseColor("#4CAF50"))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        container.addView(topLabel)

        val titleText = TextView(this).apply {
            text = "Allow Autostart"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        container.addView(titleText)

        val explanationText = TextView(this).apply {
            text = "Some phones (including many Tecno, Infinix, and Itel models) have a separate setting that can silently switch protection off in the background unless Autostart is allowed. Android doesn't let us jump you straight there, so please do this manually:"
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        }
        container.addView(explanationText)

        val instructions = TextView(this).apply {
            text = "1. Tap the button below to open Settings\n2. Search for \"Autostart\" or \"App Launch\"\n   (sometimes inside a \"Phone Manager\" or \"Optimizer\" app)\n3. Find GartaBex in the list\n4. Set it to \"Allowed\" or turn the switch on\n5. Come back to this screen and tap \"Continue\" below"
            setTextColor(Color.parseColor("#B0BEC5"))
            textSize = 14f
            setPadding(0, 0, 0, 28)
        }
        container.addView(instructions)

        val openSettingsBtn = Button(this).apply {
            text = "Open Settings"
            setBackgroundColor(Color.parseColor("#455A64"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 16 }
            setOnClickListener {
                // Opens the top-level Settings screen. The user must search for the autostart
                // option themselves, as the on-screen instructions say.
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
        container.addView(openSettingsBtn)

        val markDoneBtn = Button(this).apply {
            text = "I've Allowed Autostart — Continue"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                markAutostartConfirmed()
                renderCurrentStep()
            }
        }
        container.addView(markDoneBtn)
    }

    /**
     * Runs on every render that reaches the else branch, including each onResume after setup is
     * finished, so its side effects repeat on those renders.
     */
    private fun renderDone() {
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        // Clears the protection_disabled_by_user flag, so completing setup marks protection as
        // enabled.
        prefs.edit().putBoolean("protection_disabled_by_user", false).apply()

        // startTrialIfNeeded runs on the IO dispatcher, off the main thread. The screen is drawn
        // without waiting for it.
        CoroutineScope(Dispatchers.IO).launch {
            TrialStatusManager.startTrialIfNeeded(this@SetupActivity)
        }

        val doneText = TextView(this).apply {
            text = "You're Protected!"
            setTextColor(Color.WHITE)
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        container.addView(doneText)

        val bodyText = TextView(this).apply {
            text = "All setup steps are complete. GartaBex is now actively protecting this device."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 24)
        }
        container.addView(bodyText)

        val btn = Button(this).apply {
            text = "Continue"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // finish() after starting MainActivity removes the setup screen from the back
                // stack, so Back does not return here.
                startActivity(Intent(this@SetupActivity, MainActivity::class.java))
                finish()
            }
        }
        container.addView(btn)

        val helpText = TextView(this).apply {
            text = "Phone showing a security warning? Tap here"
            setTextColor(Color.parseColor("#90A4AE"))
            textSize = 13f
            setPadding(0, 32, 0, 0)
            // Underlining is added to the existing paint flags with or, keeping any flags already
            // set.
            paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                androidx.appcompat.app.AlertDialog.Builder(this@SetupActivity)
                    .setTitle("Security Warning? Here's What's Happening")
                    .setMessage(
                        "Some phones flag GartaBex automatically because it uses the same permissions " +
                        "(Accessibility, Device Admin, VPN) that malware often uses — even though " +
                        "GartaBex only uses them for content filtering and tamper protection.\n\n" +
                        "If you're on a Samsung phone:\n" +
                        "Go to Settings → Device Care → App protection → tap ⋮ (top right) → App " +
                        "protection settings → turn off scanning. This stops the automatic " +
                        "\"malware\" flag.\n\n" +
                        "If you have Sophos Intercept X or a similar security app installed:\n" +
                        "That app may be trying to run its own VPN or web filtering, which can't work " +
                        "at the same time as GartaBex's. You'll need to turn off that app's " +
                        "filtering/VPN feature, or choose one of the two apps to handle filtering on " +
                        "this device."
                    )
                    .setPositiveButton("Got it", null)
                    .show()
            }
        }
        container.addView(helpText)
    }

    /**
     * prepare returns a consent intent when the user has not yet approved this app's VPN. A null
     * return means consent already exists and the tunnel can start directly.
     */
    private fun startVpnFlow() {
        val intent = RedeemVpnManager.prepare(this)
        if (intent != null) {
            try {
                // The outcome comes back through onActivityResult, matched on VPN_REQUEST_CODE.
                startActivityForResult(intent, VPN_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                // Android's VPN consent screen could not be resolved.
                showVpnDialogMissingHelp()
            }
        } else {
            // Starting the VPN does not make it active at once, so polling is needed to redraw
            // when it comes up, because no onResume may follow.
            RedeemVpnManager.startVpn(this)
            pollForVpnActive()
        }
    }

    /**
     * Shown when the system VPN consent activity cannot be resolved; it directs the user to
     * re-enable that system component.
     */
    private fun showVpnDialogMissingHelp() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Your phone is blocking the VPN permission screen")
            .setMessage(
                "Android could not show the screen that asks permission to set up a VPN. " +
                "This usually means a system app called \"VPN Dialogs\" has been turned off.\n\n" +
                "Tap Open App Info, turn on (Enable) VPN Dialogs, then come back here and tap " +
                "Activate Protection again."
            )
            .setPositiveButton("Open App Info") { _, _ ->
                try {
                    // Tries the details page of the VPN dialogs package first. If that fails it
                    // opens the full app list, and if that fails too it shows a toast with manual
                    // directions.
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:com.android.vpndialogs")
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    try {
                        startActivity(Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS))
                    } catch (e2: Exception) {
                        Toast.makeText(
                            this,
                            "Open Settings > Apps, show system apps, find VPN Dialogs and enable it.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Only the VPN consent result is handled here; other request codes pass through to the
     * superclass only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_REQUEST_CODE) {
            // A cancelled or denied consent does nothing, so step 2 stays on screen for another
            // try.
            if (resultCode == RESULT_OK) {
                RedeemVpnManager.startVpn(this)
                pollForVpnActive()
            }
        }
    }

    /**
     * Re-checks every 500 ms for up to 10 attempts. Attempt 0 fires at 500 ms and attempt 9 at
     * 5000 ms. After that, a redraw waits for the next onResume.
     */
    private fun pollForVpnActive(attempt: Int = 0) {
        if (attempt >= 10) return // give up polling after ~5 seconds
        // Posting to the main looper keeps renderCurrentStep and its view changes on the UI
        // thread.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isVpnActive()) {
                // Once active, the redraw moves the flow to the always-on step, or further if
                // later conditions already hold.
                renderCurrentStep()
            } else {
                pollForVpnActive(attempt + 1)
            }
        }, 500)
    }

    companion object {
        /**
         * Kept distinct from the 101 used for the notification permission request.
         */
        const val VPN_REQUEST_CODE = 201
    }
}
