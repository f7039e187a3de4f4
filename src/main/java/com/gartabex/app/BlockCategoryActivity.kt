/*
 * Builds a screen in code where the user picks a block category, and only ever offers moves that
 * canMoveTo allows. onCreate creates one button per BlockCategory and stores it in buttons, then
 * refreshCurrentState reads the locally stored category and colours and enables each button. A tap
 * goes through attemptSetCategory, which locks all buttons, shows the spinner and awaits
 * BlockCategoryManager.setCategory. On either outcome it hides the spinner, recomputes button
 * state from storage and shows a toast.
 */
package com.gartabex.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BlockCategoryActivity : AppCompatActivity() {

    private lateinit var currentLabel: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Filled once in onCreate. refreshCurrentState and setAllButtonsEnabled both rely on it
     * holding a button for every category.
     */
    private val buttons = mutableMapOf<BlockCategory, Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val scrollView = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        layout.addView(TextView(this).apply {
            text = "What Should GartaBex Block?"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        })

        layout.addView(TextView(this).apply {
            text = "Choose which categories of content to block on this device. " +
                    "This applies immediately across the whole device, not just one app."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        })

        layout.addView(TextView(this).apply {
            text = "Once a category is active, it can't be switched off from this " +
                    "screen — you can only add more protection, not remove it. This " +
                    "keeps a moment of impulse from undoing protection you've already " +
                    "set up."
            setTextColor(Color.parseColor("#78909C"))
            textSize = 13f
            setPadding(0, 0, 0, 20)
        })

        currentLabel = TextView(this).apply {
            setTextColor(Color.parseColor("#80CBC4"))
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        layout.addView(currentLabel)

        // Iterating entries gives one button per category in declaration order, BETTING, PORN,
        // BOTH, and each click listener captures its own category.
        BlockCategory.entries.forEach { category ->
            val button = Button(this).apply {
                text = category.label
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 12
                }
                setOnClickListener { attemptSetCategory(category) }
            }
            layout.addView(button)
            buttons[category] = button
        }

        progressBar = ProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }
            // GONE takes no layout space, so the spinner appears only while a request is in
            // flight.
            visibility = ProgressBar.GONE
        }
        layout.addView(progressBar)

        scrollView.addView(layout)
        setContentView(scrollView)

        // This must run after the buttons map is filled, because it styles those buttons from the
        // stored category.
        refreshCurrentState()
    }

    private fun refreshCurrentState() {
        val current = BlockCategoryManager.getLocalCategory(this)
        // With no stored category yet, every choice is open because nothing can be a downgrade.
        if (current == null) {
            currentLabel.text = "Choose your first protection level below"
            buttons.values.forEach {
                it.setBackgroundColor(Color.parseColor("#37474F"))
                it.isEnabled = true
                it.setTextColor(Color.WHITE)
            }
            return
        }

        currentLabel.text = "Currently blocking: ${current.label}"
        buttons.forEach { (category, button) ->
            val canMove = current.canMoveTo(category)
            // Example with current PORN: the PORN button turns green and stays enabled, and BOTH
            // passes canMoveTo and stays enabled. BETTING fails because {betting} lacks porn, so
            // it is darkened and disabled.
            when {
                category == current -> {
                    button.setBackgroundColor(Color.parseColor("#4CAF50"))
                    // The current category stays tappable, and tapping it sends the same category
                    // to setCategory again.
                    button.isEnabled = true
                }
                canMove -> {
                    button.setBackgroundColor(Color.parseColor("#37474F"))
                    button.isEnabled = true
                }
                else -> {
                    button.setBackgroundColor(Color.parseColor("#263238"))
                    button.isEnabled = false
                }
            }
            // Text is dimmed only for the disabled case handled by the else branch above.
            button.setTextColor(
                if (!canMove && category != current) Color.parseColor("#78909C")
                else Color.WHITE
            )
        }
    }

    private fun attemptSetCategory(category: BlockCategory) {
        // Buttons are locked first so that a second tap cannot start another request while this
        // one runs.
        setAllButtonsEnabled(false)
        progressBar.visibility = ProgressBar.VISIBLE

        // This runs on the main dispatcher, so the view updates after setCategory need no thread
        // switch. The scope is not tied to the activity's lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            when (val result = BlockCategoryManager.setCategory(this@BlockCategoryActivity, category)) {
                is BlockCategoryManager.CategoryUpdateResult.Success -> {
                    progressBar.visibility = ProgressBar.GONE
                    // Re-reading from storage instead of trusting the tapped category keeps the
                    // buttons in line with what was actually saved.
                    refreshCurrentState()
                    Toast.makeText(
                        this@BlockCategoryActivity,
                        "Updated to: ${category.label}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is BlockCategoryManager.CategoryUpdateResult.Failure -> {
                    progressBar.visibility = ProgressBar.GONE
                    // Refreshing also lifts the blanket lock from setAllButtonsEnabled,
                    // re-enabling only the buttons that canMoveTo permits.
                    refreshCurrentState()
                    Toast.makeText(
                        this@BlockCategoryActivity,
                        result.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * It is only ever called with false. Re-enabling is left to refreshCurrentState, so blocked
     * downgrades stay disabled.
     */
    private fun setAllButtonsEnabled(enabled: Boolean) {
        buttons.values.forEach { it.isEnabled = enabled }
    }
}
