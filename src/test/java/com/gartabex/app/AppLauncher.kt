package com.gartabex.app

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): launches GartaBex as a phone's launcher does, under Robolectric with the
 * back-end stand-in running, follows the screens it hands on to, and prints the one it lands on.
 * It asserts nothing, and its name keeps it out of the normal test run.
 */
class AppLauncher : PhoneTestBase() {

    @Test
    fun start() {
        var activity: Activity = launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        )
        while (activity.isFinishing) {
            val started = shadowOf(app).nextStartedActivity ?: break
            activity = launchClass(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started)
        }
        println("GartaBex shows ${activity.javaClass.simpleName}:")
        activity.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
