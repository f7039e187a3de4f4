/*
 * Builds a scrollable feedback form in code and sends the user's report to a remote endpoint as a
 * form-encoded POST. onCreate creates the views and stores the radio group, text field and button
 * in fields that submitFeedback later reads and changes. submitFeedback maps the checked radio id
 * to a category string and rejects blank messages. It then disables the button and posts the
 * category, message and device identifier on the IO dispatcher. The result comes back on the main
 * thread, which closes the screen on HTTP 200 or otherwise re-enables the button and shows an
 * error toast.
 */
package com.gartabex.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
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

class FeedbackActivity : AppCompatActivity() {

    /**
     * These are assigned in onCreate before the click listener is attached, so submitFeedback
     * always sees them initialized.
     */
    private lateinit var typeGroup: RadioGroup
    private lateinit var messageInput: EditText
    private lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this

        val scroll = ScrollView(ctx)
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        // Header
        layout.addView(TextView(ctx).apply {
            text = "Send Feedback"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        })

        // Feedback type selector
        layout.addView(TextView(ctx).apply {
            text = "What would you like to report?"
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, 8)
        })

        typeGroup = RadioGroup(ctx).apply {
            orientation = RadioGroup.VERTICAL
            addView(RadioButton(ctx).apply {
                text = "A site was wrongly blocked"
                setTextColor(Color.WHITE)
                // The ids 1 to 3 are set by hand so that the when in submitFeedback can match them
                // directly; changing one here means changing that mapping too.
                id = 1
            })
            addView(RadioButton(ctx).apply {
                text = "A site got through that should be blocked"
                setTextColor(Color.WHITE)
                id = 2
            })
            addView(RadioButton(ctx).apply {
                text = "General bug or suggestion"
                setTextColor(Color.WHITE)
                id = 3
            })
            // Preselecting the first option means a normal submission always carries a category.
            check(1)
        }
        layout.addView(typeGroup)

        // Message field
        layout.addView(TextView(ctx).apply {
            text = "Details"
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 20 }
        })

        messageInput = EditText(ctx).apply {
            hint = "e.g. the site address, or what happened"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            minLines = 4
            gravity = android.view.Gravity.TOP
        }
        layout.addView(messageInput)

        // Submit button
        submitButton = Button(ctx).apply {
            text = "Submit Feedback"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 32 }
        }
        layout.addView(submitButton)

        scroll.addView(layout)
        setContentView(scroll)

        // The listener is attached last, after every field that submitFeedback reads has been
        // assigned.
        submitButton.setOnClickListener { submitFeedback() }
    }

    private fun submitFeedback() {
        // The checked id becomes the category sent to the server; for example, id 2 gives
        // "missed_content", and -1 (nothing checked) falls through to "unspecified".
        val feedbackType = when (typeGroup.checkedRadioButtonId) {
            1 -> "wrongly_blocked"
            2 -> "missed_content"
            3 -> "bug_or_suggestion"
            else -> "unspecified"
        }
        // Trimming turns a whitespace-only message into an empty string, so it is rejected and no
        // request is made.
        val message = messageInput.text.toString().trim()
        if (message.isEmpty()) {
            Toast.makeText(this, "Please add some details", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button stops repeated taps from launching parallel requests while one is
        // in flight.
        submitButton.isEnabled = false
        submitButton.text = "Submitting..."
        val deviceId = DeviceIdentity.getDeviceId(this)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Each value is URL-encoded as UTF-8 so that an ampersand or equals sign in the
                // message cannot split fields; for example, "a&b" is sent as "a%26b".
                val post = "device_id=${java.net.URLEncoder.encode(deviceId, "UTF-8")}" +
                    "&feedback_type=${java.net.URLEncoder.encode(feedbackType, "UTF-8")}" +
                    "&message=${java.net.URLEncoder.encode(message, "UTF-8")}"
                val url = URL("https://api.feedback-service.example:8443/user_feedback.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                val code = try {
                    conn.outputStream.use { it.write(post.toByteArray()) }
                    // Reading responseCode completes the request and blocks until the status arrives,
                    // which is why this runs on the IO dispatcher.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }

                // View and toast updates must run on the main thread, so the result is handled
                // there.
                withContext(Dispatchers.Main) {
                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, restores the button for a retry.
                    if (code == 200) {
                        Toast.makeText(this@FeedbackActivity, "Thank you for your feedback!", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        submitButton.isEnabled = true
                        submitButton.text = "Submit Feedback"
                        Toast.makeText(this@FeedbackActivity, "Submission failed. Please try again.", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    submitButton.isEnabled = true
                    submitButton.text = "Submit Feedback"
                    Toast.makeText(this@FeedbackActivity, "Network error. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
