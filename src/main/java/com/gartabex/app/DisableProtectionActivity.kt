/*
 * Builds its views in code and redraws them from CooldownManager.getStage on every resume, so the
 * stored stage, not the activity, decides what is shown. For each timed stage a CountDownTimer
 * starts from remainingMillisInStage, and when it finishes it runs refreshState again. That moves
 * the screen from REFLECTION to FINAL and then opens PuzzleActivity without further input. Per
 * stage, the action button gets a new text, colour, enabled state and click handler, while the
 * cancel button keeps one handler and is shown only during the timed stages.
 */
package com.gartabex.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit

/**
 * Explains the cooling-off process (a week of reflection, plus a final day),
 * starts it on request, and shows countdowns through the reflection and
 * final-day stages, during which a cancel button is shown. Once the waiting
 * periods are over it opens the puzzle, and after the puzzle it offers the
 * final disable action.
 */
class DisableProtectionActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var countdownText: TextView
    private lateinit var actionButton: Button
    private lateinit var cancelButton: Button
    /**
     * Only one timer runs at a time: each state method cancels the previous timer before replacing
     * it or leaving the timed stages, and onDestroy cancels the last one.
     */
    private var timer: CountDownTimer? = null

    /**
     * Only builds the views and wires up the cancel button; the stage content is filled in by
     * onResume, which always runs after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val scrollView = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        root.addView(TextView(this).apply {
            text = "Disable Protection"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        })

        statusText = TextView(this).apply {
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        }
        root.addView(statusText)

        countdownText = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        root.addView(countdownText)

        actionButton = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
        }
        root.addView(actionButton)

        cancelButton = Button(this).apply {
            text = "Cancel — Keep Protection Active"
            setBackgroundColor(Color.parseColor("#37474F"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 12 }
        }
        root.addView(cancelButton)

        scrollView.addView(root)
        setContentView(scrollView)

        // Cancelling sets the stored stage to NONE and closes the screen, so reopening it shows
        // the start state.
        cancelButton.setOnClickListener {
            CooldownManager.cancelCooldown(this)
            Toast.makeText(this, "Cooldown canceled. Protection remains active.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume lets the screen catch up with time that passed while it was
        // hidden, or with a puzzle finished in PuzzleActivity.
        refreshState()
    }

    private fun refreshState() {
        when (CooldownManager.getStage(this)) {
            CooldownManager.Stage.NONE -> showStartState()
            CooldownManager.Stage.REFLECTION -> showTimedState(
                title = "Reflection period",
                description = "Take this week to sit with the decision. You can cancel at any time — nothing is lost by waiting."
            )
            CooldownManager.Stage.FINAL -> showTimedState(
                title = "Final day",
                description = "The reflection period is done. One more day before you can continue. You can still cancel any time."
            )
            // Views and timer are left as they were. If the user comes back with the puzzle still
            // unsolved, onResume sees PUZZLE again and reopens PuzzleActivity.
            CooldownManager.Stage.PUZZLE -> {
                // Both waiting periods are over; the puzzle is the next step.
                startActivity(Intent(this, PuzzleActivity::class.java))
            }
            CooldownManager.Stage.READY_TO_DISABLE -> showReadyState()
        }
    }

    private fun showStartState() {
        timer?.cancel()
        statusText.text = "You're about to start a cooling-off process before protection can be disabled: a 7-day reflection period, then 1 more day, then a short final step. This is a safeguard you're setting for yourself — you can cancel at any point along the way."
        countdownText.text = ""
        cancelButton.visibility = View.GONE
        actionButton.text = "Start Cooling-Off Period"
        actionButton.isEnabled = true
        actionButton.setBackgroundColor(Color.parseColor("#FF7043"))
        actionButton.setTextColor(Color.WHITE)
        // The listener is replaced each time a state is shown, so a click always runs the handler
        // of the state currently on screen.
        actionButton.setOnClickListener {
            CooldownManager.startCooldown(this)
            // The stage is read again at once, so the screen switches to the REFLECTION countdown
            // without waiting for a resume.
            refreshState()
        }
    }

    private fun showTimedState(title: String, description: String) {
        statusText.text = description
        cancelButton.visibility = View.VISIBLE
        actionButton.text = title
        // While disabled, the button only shows the stage name; a listener left from an earlier
        // state cannot fire.
        actionButton.isEnabled = false
        actionButton.setBackgroundColor(Color.parseColor("#616161"))

        timer?.cancel()
        // The 1-second floor keeps the timer valid at a stage boundary: a remaining time of 0
        // becomes 1000 ms, and onFinish then reads the stage again.
        val remaining = CooldownManager.remainingMillisInStage(this).coerceAtLeast(1000L)
        timer = object : CountDownTimer(remaining, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // millisUntilFinished counts down from the stage's remaining time, so the display
                // updates about once a second.
                countdownText.text = formatDuration(millisUntilFinished)
            }

            override fun onFinish() {
                // When REFLECTION ends, this starts FINAL with a new timer; when FINAL ends,
                // getStage saves PUZZLE and the puzzle opens.
                refreshState()
            }
        }.start()
    }

    private fun showReadyState() {
        timer?.cancel()
        statusText.text = "All steps are complete. You can disable protection now."
        countdownText.text = "Ready"
        cancelButton.visibility = View.GONE
        actionButton.isEnabled = true
        actionButton.text = "Disable Protection Now"
        actionButton.setBackgroundColor(Color.parseColor("#D32F2F"))
        // completeDisable sets the stored stage back to NONE before the screen closes.
        actionButton.setOnClickListener {
            CooldownManager.completeDisable(this)
            Toast.makeText(
                this,
                "Protection disabled. You can now uninstall GartaBex if you wish.",
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    /**
     * Example: 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second, giving "1d 01h 01m 01s".
     * Under one day the day field is left out, so 3,661,000 ms gives "01h 01m 01s".
     */
    private fun formatDuration(millis: Long): String {
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        // The modulo keeps each field within its own unit: hours 0–23, minutes and seconds 0–59.
        val hours = TimeUnit.MILLISECONDS.toHours(millis) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        return if (days > 0) {
            String.format("%dd %02dh %02dm %02ds", days, hours, minutes, seconds)
        } else {
            String.format("%02dh %02dm %02ds", hours, minutes, seconds)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops further ticks from updating views, and stops a late onFinish from
        // calling refreshState, after the activity is gone.
        timer?.cancel()
    }
}
