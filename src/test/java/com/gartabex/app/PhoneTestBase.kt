package com.gartabex.app

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.gartabex.stubs.BackendStub
import com.gartabex.stubs.ShadowGoBackend
import com.wireguard.config.Config
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** A fresh install on a phone whose back-end and VPN device are the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
    protected val deviceId get() = DeviceIdentity.getDeviceId(app)
    protected val alerts get() = BackendStub.alerts[deviceId].orEmpty()

    @Before
    fun startPhone() {
        BackendStub.start()
        ShadowGoBackend.reset()
        ReflectionHelpers.setStaticField(RedeemVpnManager::class.java, "backend", null)
        ReflectionHelpers.setStaticField(RedeemVpnManager::class.java, "tunnel", null)
        ReflectionHelpers.setStaticField(RedeemVpnManager::class.java, "isStarting", false)
        // As at a phone's app start, androidx.startup's provider initialises WorkManager.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
    }

    /** Ends any VPN retry loop a test leaves running: RedeemVpnManager stops retrying once expired. */
    @After
    fun endRetries() {
        prefs.edit().putString("cached_status", "trial_expired").commit()
    }

    /** A phone on which the user consented, activated device admin and enabled the accessibility service. */
    protected fun protectFully() {
        prefs.edit().putBoolean("consent_given", true).apply()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, DeviceAdminReceiver::class.java))
        enableAccessibility()
    }

    protected fun enableAccessibility() = Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "${app.packageName}/${RedeemAccessibilityService::class.java.name}"
    )

    /** How many requests this device sent to [path] of the back-end stand-in. */
    protected fun calls(path: String) = BackendStub.requests.count { it == "$path $deviceId" }

    protected fun isStarting(): Boolean = ReflectionHelpers.getStaticField(RedeemVpnManager::class.java, "isStarting")

    /** The config the VPN device runs now (GoBackend's own field), or null. */
    protected fun runningConfig(): Config? =
        ReflectionHelpers.getStaticField<Any?>(RedeemVpnManager::class.java, "backend")
            ?.let { ReflectionHelpers.getField(it, "currentConfig") }

    /** Runs the main looper, with background threads going on, until [done] holds. */
    protected fun waitUntil(what: String, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Starts an activity as the system does: one that finishes in onCreate is not resumed. */
    protected inline fun <reified T : Activity> launch(intent: Intent? = null): T = launchClass(T::class.java, intent)

    protected fun <T : Activity> launchClass(type: Class<T>, intent: Intent?): T {
        val controller = Robolectric.buildActivity(type, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        controllers[controller.get()] = controller
        return controller.get()
    }

    private val controllers = mutableMapOf<Activity, ActivityController<*>>()

    /** The user comes back to [activity] from a system screen. */
    protected fun returnTo(activity: Activity) {
        controllers.getValue(activity).pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Brings up the activity that was started last, as the system would, after checking its class. */
    protected inline fun <reified T : Activity> next(): T {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, started?.component?.className)
        return launch(started)
    }

    protected fun Activity.views(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
        return walk(window.decorView)
    }

    protected fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

    protected fun Activity.button(text: String): Button =
        views().filterIsInstance<Button>().single { it.text.toString() == text }

    protected fun Activity.click(text: String) {
        val button = button(text)
        assertTrue("$text is enabled", button.isEnabled)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun Activity.type(vararg values: String) =
        views().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
