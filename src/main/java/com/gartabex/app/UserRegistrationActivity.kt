/*
 * Takes the user's own email after consent and stores it as "payment_email" in "gartabex_prefs",
 * where SupervisorRegistrationActivity compares the supervisor's email against it. A valid email
 * leads on to SupervisorRegistrationActivity.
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

/**
 * saveEmail is the only action. It trims the typed text and rejects it first when empty, then when
 * it fails Android's email pattern, each time with its own toast and without leaving the screen.
 * Only a passing address is written, and only then does the flow move on, so an earlier stored
 * value stays until a valid one replaces it. The address is kept with its case as typed.
 */
class UserRegistrationActivity : AppCompatActivity() {

    private lateinit var emailInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        layout.addView(TextView(this).apply {
            text = "Your Email"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        })

        layout.addView(TextView(this).apply {
            text = "Enter your own email address. A supervisor you add next must use a different one."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        })

        emailInput = EditText(this).apply {
            hint = "Enter your email address"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            // The class and variation flags are combined with a bitwise or, asking for a text
            // keyboard suited to email addresses.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        layout.addView(emailInput)

        layout.addView(Button(this).apply {
            text = "Continue"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 32 }
            setOnClickListener { saveEmail() }
        })

        scrollView.addView(layout)
        setContentView(scrollView)
    }

    private fun saveEmail() {
        val email = emailInput.text.toString().trim()
        if (email.isEmpty()) {
            Toast.makeText(this, "Enter your email address", Toast.LENGTH_SHORT).show()
            return
        }
        // An entry like "not-an-email" fails here, and nothing is stored.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show()
            return
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next screen can read the value straight away.
        getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
            .edit().putString("payment_email", email).apply()
        startActivity(Intent(this, SupervisorRegistrationActivity::class.java))
        // Finishing takes this screen off the back stack.
        finish()
    }
}
