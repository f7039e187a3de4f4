/*
 * Drives the block-category, chat and feedback screens against BackendStub, checking both what
 * each screen shows and what the server stored under the test's device id. Successful calls are
 * awaited with waitUntil, since each result appears only after the server answers. Failures are
 * forced in two ways. Stopping the server makes it unreachable, and an empty device_id in
 * preferences makes BackendStub answer 400 before it routes the path. Each failure check then
 * waits for a toast or for the re-enabled button.
 */
package com.gartabex.app

import android.graphics.Color
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import com.gartabex.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Block category, companion chat and feedback, each from the screen that opens it. */
class ScreensTest : PhoneTestBase() {

    @Test
    fun blockCategoriesOnlyMoveUp() {
        launch<SettingsActivity>().click("What Should Be Blocked?")
        val screen = next<BlockCategoryActivity>()
        assertTrue(screen.texts().contains("Choose your first protection level below"))
        // With nothing chosen yet, every level is offered.
        BlockCategory.entries.forEach { assertTrue(screen.button(it.label).isEnabled) }

        screen.click("Betting Only")
        // BackendStub stores the category's wire name, here "betting", only after it checks that
        // the new coverage contains the current one.
        waitUntil("the server stores it") { screen.texts().contains("Currently blocking: Betting Only") }
        assertEquals("betting", BackendStub.categories[deviceId])
        val adult = screen.button("Adult Content Only")
        // BETTING cannot move to PORN, so that button is disabled and drawn in the disabled text
        // colour.
        assertFalse(adult.isEnabled)
        assertEquals(Color.parseColor("#78909C"), adult.currentTextColor)
        screen.click("Betting + Adult Content")
        waitUntil("the upgrade") { screen.texts().contains("Currently blocking: Betting + Adult Content") }
        assertEquals("both", BackendStub.categories[deviceId])
    }

    @Test
    fun categoryRefusalsFailuresAndRules() {
        prefs.edit().putString("block_category", "betting").apply()
        // Local preferences say "betting" but the server already holds "both", so the server
        // refuses a downgrade that the local state would allow.
        BackendStub.categories[deviceId] = "both"
        val screen = launch<BlockCategoryActivity>()
        screen.click("Betting Only")
        waitUntil("the refusal") { lastToast() == "Protection can only be increased, not reduced." }
        // A refused change leaves the local category as it was.
        assertEquals(BlockCategory.BETTING, BlockCategoryManager.getLocalCategory(app))

        BackendStub.stop()
        try {
            screen.click("Betting + Adult Content")
            // The finally block restarts the server even if the wait fails, so later tests still
            // reach it.
            waitUntil("the failure") { lastToast()?.startsWith("Could not reach the server.") == true }
        } finally {
            BackendStub.start()
        }
        // The local category is only updated after the server accepts the change.
        assertEquals(BlockCategory.BETTING, BlockCategoryManager.getLocalCategory(app))
        prefs.edit().putString("block_category", "gambling").apply()
        // An unrecognised stored name reads as null, not as a default level.
        assertNull(BlockCategoryManager.getLocalCategory(app))

        // 5 of the 9 ordered pairs are allowed: staying put, or moving to BOTH; for example
        // BETTING>PORN and BOTH>BETTING are refused.
        val upgrades = setOf("BETTING>BETTING", "BETTING>BOTH", "PORN>PORN", "PORN>BOTH", "BOTH>BOTH")
        for (from in BlockCategory.entries) for (to in BlockCategory.entries) {
            assertEquals("$from>$to", "$from>$to" in upgrades, from.canMoveTo(to))
        }
    }

    @Test
    fun companionChatAppendsEachReply() {
        prefs.edit().putBoolean("consent_given", true).apply()
        launch<MainActivity>().findViewById<Button>(R.id.companionButton).performClick()
        val chat = next<CompanionChatActivity>()
        val transcript = chat.findViewById<TextView>(R.id.transcriptView)
        val send = chat.findViewById<Button>(R.id.sendButton)
        for (message in listOf("I want to place a bet", "It's been a long day")) {
            chat.type(message)
            send.performClick()
            // Send is disabled while a request runs, so the test waits for it to be enabled again
            // and for BackendStub's echo of the trimmed message.
            waitUntil("the reply") { send.isEnabled && transcript.text.contains("Companion: You said \"$message\"") }
        }
        chat.type("   ")
        send.performClick()
        // A blank message never reaches the server, so only the two real messages were counted.
        assertEquals(2, calls("companion_chat.php"))

        // An empty device_id makes BackendStub refuse with 400, which the screen has to turn into
        // a toast.
        prefs.edit().putString("device_id", "").apply()
        chat.type("Are you there?")
        send.performClick()
        waitUntil("the failure") { send.isEnabled }
        assertEquals("Couldn't reach support right now. Please try again.", lastToast())
    }

    @Test
    fun feedbackIsSentWithItsKind() {
        prefs.edit().putBoolean("consent_given", true).apply()
        launch<MainActivity>().findViewById<Button>(R.id.feedbackButton).performClick()
        val blank = next<FeedbackActivity>()
        blank.click("Submit Feedback")
        // A blank form is rejected on the phone, before any request is made.
        assertEquals("Please add some details", lastToast())

        // BackendStub stores each entry as "type: message", so the last entry shows which
        // feedback_type each radio id produced.
        for ((id, kind) in listOf(1 to "wrongly_blocked", 2 to "missed_content", 3 to "bug_or_suggestion")) {
            // A new form is opened on each pass, because a successful submission finishes the
            // activity.
            val form = launch<FeedbackActivity>()
            form.views().filterIsInstance<RadioGroup>().single().check(id)
            form.type("example.com ($kind)")
            form.click("Submit Feedback")
            waitUntil("the server stores it") { form.isFinishing }
            assertEquals("$kind: example.com ($kind)", BackendStub.feedback[deviceId]?.last())
        }
        assertEquals(3, calls("user_feedback.php"))

        prefs.edit().putString("device_id", "").apply()
        // The first, still open form is reused; the button is kept so the test can wait until it
        // is enabled again after the refusal.
        val submit = blank.button("Submit Feedback")
        blank.type("refused")
        blank.click("Submit Feedback")
        waitUntil("the failure") { submit.isEnabled }
        assertEquals("Submission failed. Please try again.", lastToast())
    }
}
