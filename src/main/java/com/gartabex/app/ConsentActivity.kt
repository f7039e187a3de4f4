/*
 * Shows a consent screen built entirely in code and records agreement in the same preferences file
 * that BlockCategoryManager uses. onCreate stacks a heading, body text, a warning and an agree
 * button inside a vertical LinearLayout wrapped in a ScrollView. Tapping the button stores a
 * boolean flag, opens UserRegistrationActivity and finishes this screen. hasConsented reads the
 * same flag through the companion, so other screens can check consent without starting this
 * activity.
 */
package com.gartabex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Explains what GartaBex does and asks the user to agree to it. The
 * agreement is saved to SharedPreferences and can be checked with
 * [hasConsented].
 */
class ConsentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ScrollView keeps the long text reachable on small screens; it accepts one direct
        // child, hence the single LinearLayout holding everything.
        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp, so the spacing looks smaller on denser
            // screens.
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        layout.addView(heading("Before You Continue"))
        layout.addView(body(
            "GartaBex is a digital accountability and content-filtering tool. " +
            "Once activated, it will:"
        ))
        layout.addView(body(
            "• Filter internet traffic on this device through a secure VPN\n" +
            "• Block access to gambling and adult content\n" +
            "• Require administrator permissions to protect against tampering\n" +
            "• Optionally notify a supervisor if someone attempts to disable protection\n" +
            "• If you add a supervisor, send them (and you) a daily summary of counts only, never the sites visited"
        ))
        layout.addView(warning(
            "IMPORTANT: Once activated, GartaBex is intentionally very difficult to " +
            "disable or uninstall. This is by design, to make the protection meaningful. " +
            "Please make sure you genuinely intend to use this before continuing."
        ))
        layout.addView(body(
            "If you're setting this up for someone else, please make sure they are " +
            "aware of and agree to this protection being active on their device."
        ))

        val agreeButton = Button(this).apply {
            text = "I Understand and Agree"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            // The button fills the layout's width; its 24 top margin is also in pixels.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24 }
            setOnClickListener {
                // Consent is saved before navigating, so hasConsented already returns true even if
                // the user leaves the next screen.
                markConsentGiven()
                startActivity(Intent(this@ConsentActivity, UserRegistrationActivity::class.java))
                // finish removes this screen from the back stack, so Back from registration
                // doesn't return here. There is no decline button, so the user can only leave with
                // Back or by leaving the app.
                finish()
            }
        }
        layout.addView(agreeButton)

        scrollView.addView(layout)
        setContentView(scrollView)
    }

    /**
     * heading, body and warning differ only in colour, text size and weight; each returns a new
     * TextView ready for addView.
     */
    private fun heading(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.WHITE)
        textSize = 22f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 0, 0, 24)
    }

    private fun body(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.parseColor("#E0E0E0"))
        textSize = 15f
        setPadding(0, 0, 0, 20)
    }

    private fun warning(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.parseColor("#FF5252"))
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, 0, 0, 20)
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences change at once, so a
     * hasConsented call in the same process sees true immediately.
     */
    private fun markConsentGiven() {
        getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("consent_given", true)
            .apply()
    }

    companion object {
        /**
         * Defaults to false when the key was never written, so a fresh install reports no consent.
         */
        fun hasConsented(context: Context): Boolean {
            return context.getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
                .getBoolean("consent_given", false)
        }
    }
}
