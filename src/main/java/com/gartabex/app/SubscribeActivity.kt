/*
 * Shown by MainActivity when TrialStatusManager says blocking should not be enforced. It tells the
 * user that the free trial or the subscription has ended and that protection stays paused. "Check
 * Again" asks the status server anew and returns to MainActivity once enforcement is back on.
 */
package com.gartabex.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onCreate picks the heading from the cached status and builds the screen in code, and checkAgain
 * is the only way on from here. It disables the button and runs TrialStatusManager.checkStatus in
 * an IO coroutine. It then switches to the main thread to re-enable the button and ask
 * shouldEnforceBlocking, whose answer chooses between going to MainActivity and showing a toast.
 * The decision reads whatever state checkStatus left behind, not a value it returns.
 */
class SubscribeActivity : AppCompatActivity() {

    private lateinit var checkButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        // Only the exact value "subscription_expired" gets the subscription heading; any other
        // cached status, or none, gets the trial heading.
        val ended = if (TrialStatusManager.getCachedStatus(this) == "subscription_expired") {
            "Your Subscription Has Ended"
        } else {
            "Your Free Trial Has Ended"
        }
        layout.addView(TextView(this).apply {
            text = ended
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        })

        layout.addView(TextView(this).apply {
            text = "GartaBex protection is paused until a subscription is active. Once it is, tap Check Again."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        })

        checkButton = Button(this).apply {
            text = "Check Again"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            setOnClickListener { checkAgain() }
        }
        layout.addView(checkButton)

        scrollView.addView(layout)
        setContentView(scrollView)
    }

    private fun checkAgain() {
        // Disabling the button while the request runs keeps a second tap from starting another
        // check; both branches below turn it back on.
        checkButton.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            TrialStatusManager.checkStatus(this@SubscribeActivity)
            // Views and activity calls must run on the main thread, so the result is handled
            // there.
            withContext(Dispatchers.Main) {
                checkButton.isEnabled = true
                if (TrialStatusManager.shouldEnforceBlocking(this@SubscribeActivity)) {
                    startActivity(Intent(this@SubscribeActivity, MainActivity::class.java))
                    // Finishing keeps Back on MainActivity from returning to this screen.
                    finish()
                } else {
                    Toast.makeText(
                        this@SubscribeActivity,
                        "No active subscription found yet.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
