/*
 * Builds a settings screen entirely in code, with no layout resource. A ScrollView wraps a
 * vertical LinearLayout holding a bold title and two buttons. One button opens
 * BlockCategoryActivity and the other opens DisableProtectionActivity; the screen itself keeps no
 * state and only routes the user onward.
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
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ScrollView takes exactly one child, the vertical layout, and lets it scroll when its
        // content is taller than the screen.
        val root = ScrollView(this)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding and margin values here are raw pixels, not dp, so spacing varies with screen
            // density.
            setPadding(64, 96, 64, 64)
            setBackgroundColor(Color.parseColor("#1A237E"))
        }

        layout.addView(TextView(this).apply {
            text = "Settings"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 32)
        })

        layout.addView(Button(this).apply {
            text = "What Should Be Blocked?"
            setBackgroundColor(Color.parseColor("#37474F"))
            setTextColor(Color.WHITE)
            // Full width and wrap-content height, with a bottom margin of 16 px that separates
            // this button from the one below.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 16 }
            setOnClickListener {
                startActivity(
                    Intent(this@SettingsActivity, BlockCategoryActivity::class.java)
                )
            }
        })

        // No layoutParams are set here, so this button takes the LinearLayout's default params
        // from addView.
        layout.addView(Button(this).apply {
            text = "Disable Protection"
            setBackgroundColor(Color.parseColor("#455A64"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                startActivity(
                    Intent(this@SettingsActivity, DisableProtectionActivity::class.java)
                )
            }
        })

        // The layout is attached to the ScrollView before setContentView, so the whole tree is in
        // place when the screen is first drawn.
        root.addView(layout)
        setContentView(root)
    }
}
