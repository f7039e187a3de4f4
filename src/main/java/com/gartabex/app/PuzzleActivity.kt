/*
 * The short final step of the disable flow, opened by DisableProtectionActivity once both waiting
 * periods are over. It shows a multiplication of two two-digit numbers made anew each time; a wrong
 * or empty answer gets a new problem, and the right one marks the puzzle complete and closes.
 */
package com.gartabex.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.random.Random

/**
 * Builds its whole view tree in code in onCreate, then calls newProblem, which writes the shared
 * state that the Submit button reads: expectedAnswer holds the product, problemText shows its
 * factors, and answerInput is cleared each time. checkAnswer compares the typed value against that
 * field, so newProblem must have run before any click, and it runs again after every miss. Nothing
 * is saved across recreation, so a recreated screen starts with a fresh problem.
 */
class PuzzleActivity : AppCompatActivity() {

    private lateinit var problemText: TextView
    private lateinit var answerInput: EditText
    private var expectedAnswer = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val scrollView = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        root.addView(TextView(this).apply {
            text = "One Last Step"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        })

        root.addView(TextView(this).apply {
            text = "Solve this to confirm you're making this decision with a clear head."
            setTextColor(Color.parseColor("#E0E0E0"))
            textSize = 15f
            setPadding(0, 0, 0, 20)
        })

        problemText = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 24)
        }
        root.addView(problemText)

        answerInput = EditText(this).apply {
            hint = "Your answer"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        root.addView(answerInput)

        root.addView(Button(this).apply {
            text = "Submit"
            setBackgroundColor(Color.parseColor("#FF7043"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
            setOnClickListener { checkAnswer() }
        })

        scrollView.addView(root)
        setContentView(scrollView)
        newProblem()
    }

    private fun newProblem() {
        // nextInt's upper bound is exclusive, so each factor is 10 to 99 and the product ranges
        // from 100 (10 × 10) to 9801 (99 × 99); for 23 and 47 the expected answer is 1081.
        val a = Random.nextInt(10, 100)
        val b = Random.nextInt(10, 100)
        expectedAnswer = a * b
        problemText.text = "$a × $b = ?"
        answerInput.text.clear()
    }

    private fun checkAnswer() {
        // Trimming lets " 1081 " count as 1081. Empty, non-numeric or too-large text parses to
        // null, which never equals an Int, so it takes the wrong-answer path.
        if (answerInput.text.toString().trim().toIntOrNull() != expectedAnswer) {
            Toast.makeText(this, "That's not right. Here's a new one.", Toast.LENGTH_SHORT).show()
            newProblem()
            return
        }
        // Completion is recorded before finish, so DisableProtectionActivity can see it when it
        // resumes.
        CooldownManager.markPuzzleComplete(this)
        finish()
    }
}
