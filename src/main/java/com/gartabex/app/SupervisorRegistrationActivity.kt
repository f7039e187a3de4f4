/*
 * Collects an optional supervisor email during setup, registers it with a remote service, or lets
 * the user skip. The screen is built in code, and both buttons lead to the setup activity through
 * proceedToSetup. The add path checks the input on the main thread, then posts a form request on
 * an IO coroutine and returns to the main thread to update views. Both paths write the
 * "has_supervisor" flag to the "gartabex_prefs" preferences before moving on.
 */
package com.gartabex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class SupervisorRegistrationActivity : AppCompatActivity() {

    /**
     * Both fields are assigned in onCreate before the click listeners are attached, so
     * attemptAddSupervisor can always read them.
     */
    private lateinit var emailInput1: EditText
    private lateinit var emailInput2: EditText
    /**
     * The buttons are kept as fields so the request coroutine can disable, relabel and re-enable
     * them.
     */
    private lateinit var addButton: Button
    private lateinit var skipButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the spacing does not scale with screen density.
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        // Header
        layout.addView(TextView(this).apply {
            text = "Add a Supervisor? (Optional)"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        })

        layout.addView(TextView(this).apply {
            text = "You can optionally add a trusted person who will be notified if protection on this device is tampered with or disabled, and who also gets a daily summary. This is entirely optional — GartaBex works fully without a supervisor. Skip this step if you'd rather manage this on your own."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        })

        // Short informational note about what the supervisor can/cannot see
        layout.addView(TextView(this).apply {
            text = "A supervisor cannot see which websites you visit. They receive (1) a notification if protection is tampered with or disabled, and (2) a daily summary with counts only, such as how many lookups were blocked or allowed. You get the same summary. You can turn protection off yourself at any time through the cooling-off process in Settings."
            setTextColor(Color.parseColor("#B0BEC5"))
            textSize = 13f
            setPadding(0, 0, 0, 24)
        })

        // Email field 1
        layout.addView(TextView(this).apply {
            text = "Supervisor's Email"
            setTextColor(Color.WHITE)
        })

        emailInput1 = EditText(this).apply {
            hint = "Enter supervisor's email address"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            // The email variation only shapes the keyboard; it does not validate what is typed.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        layout.addView(emailInput1)

        // Email field 2 (re-enter)
        layout.addView(TextView(this).apply {
            text = "Re-enter Supervisor's Email"
            setTextColor(Color.WHITE)
            // The 16px top margin separates this label from the first email field above it.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
        })

        emailInput2 = EditText(this).apply {
            hint = "Re-enter supervisor's email address"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        layout.addView(emailInput2)

        // Buttons
        addButton = Button(this).apply {
            text = "Add Supervisor"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 32 }
        }
        layout.addView(addButton)

        skipButton = Button(this).apply {
            text = "Skip — No Supervisor"
            setBackgroundColor(Color.parseColor("#37474F"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 12 }
        }
        layout.addView(skipButton)

        // A ScrollView holds a single child, so all views go into one LinearLayout first and the
        // long notes can scroll on small screens.
        scrollView.addView(layout)
        setContentView(scrollView)

        // Listeners are attached last, after both buttons exist and the layout is shown.
        addButton.setOnClickListener { attemptAddSupervisor() }
        skipButton.setOnClickListener { skipSupervisor() }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with a Toast. Only when
     * every check passes are the buttons locked and the request sent.
     */
    private fun attemptAddSupervisor() {
        val email1 = emailInput1.text.toString().trim()
        val email2 = emailInput2.text.toString().trim()

        if (email1.isEmpty() || email2.isEmpty()) {
            Toast.makeText(this, "Enter the supervisor's email, or tap Skip", Toast.LENGTH_SHORT).show()
            return
        }
        if (email1 != email2) {
            Toast.makeText(this, "Email addresses do not match. Please re-check.", Toast.LENGTH_LONG).show()
            return
        }
        // Only email1 is checked against the pattern, because it already equals email2 at this
        // point.
        if (!Patterns.EMAIL_ADDRESS.matcher(email1).matches()) {
            Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show()
            return
        }

        // Reject if the supervisor email is the same as the user's own
        val prefs = getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
        // This is null when no payment email was stored, and equals against null returns false, so
        // the check passes.
        val userEmail = prefs.getString("payment_email", null)
        if (email1.equals(userEmail, ignoreCase = true)) {
            Toast.makeText(this, "Supervisor email should be different from your own email", Toast.LENGTH_LONG).show()
            return
        }

        // Both buttons are locked so a second tap cannot start another request or skip while this
        // one is running.
        addButton.isEnabled = false
        skipButton.isEnabled = false
        addButton.text = "Adding..."

        // The device id is read on the main thread, before the coroutine starts.
        val deviceId = DeviceIdentity.getDeviceId(this)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val postData = "device_id=${URLEncoder.encode(deviceId, "UTF-8")}" +
                        "&supervisor_contact=${URLEncoder.encode(email1, "UTF-8")}" +
                        "&contact_type=email"

                val url = URL("https://api.service.example:8443/register_supervisor.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                val code = try {
                    // Kotlin's toByteArray defaults to UTF-8, which matches the encoding used above.
                    conn.outputStream.use { it.write(postData.toByteArray()) }
                    // Reading responseCode sends the request and blocks this IO thread until the
                    // status line arrives.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }

                // View and Toast calls must run on the main thread, so the result is handled
                // there.
                withContext(Dispatchers.Main) {
                    // Only an exact 200 counts as success, so a response such as 201 shows the
                    // failure message.
                    if (code == 200) {
                        // The flag is saved before navigating, so the next screen can read it.
                        prefs.edit().putBoolean("has_supervisor", true).apply()
                        proceedToSetup()
                    } else {
                        addButton.isEnabled = true
                        skipButton.isEnabled = true
                        addButton.text = "Add Supervisor"
                        Toast.makeText(
                            this@SupervisorRegistrationActivity,
                            "Could not add supervisor. Please try again or Skip.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception from connecting, writing or reading the status lands here and
                // restores the same button state as a non-200 reply.
                withContext(Dispatchers.Main) {
                    addButton.isEnabled = true
                    skipButton.isEnabled = true
                    addButton.text = "Add Supervisor"
                    Toast.makeText(
                        this@SupervisorRegistrationActivity,
                        "Network error. Please try again or Skip.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Writes an explicit false, so skipping leaves the same recorded state as a completed choice.
     */
    private fun skipSupervisor() {
        getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("has_supervisor", false).apply()
        proceedToSetup()
    }

    private fun proceedToSetup() {
        // finish removes this screen, so pressing Back from setup does not return to it.
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }
}
