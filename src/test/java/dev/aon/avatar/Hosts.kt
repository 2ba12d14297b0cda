package dev.aon.avatar

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The host's part in tests: the launcher, usage events, permissions, windows and touches. */
object Hosts {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val settings get() = AvatarSettings(app)
    private const val LAUNCHER = "test.launcher"

    /** Installs a default home app and brings [packageName] to the front. */
    fun resume(packageName: String = LAUNCHER) {
        val home = ComponentName(LAUNCHER, "$LAUNCHER.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
    }

    /** The character is on, allowed to draw and the home screen is in front. */
    fun onHome() {
        ShadowSettings.setCanDrawOverlays(true)
        settings.enabled = true
        resume()
    }

    fun idle(seconds: Double = 0.0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /** Lets the main looper and the app's worker threads run until [done] holds. */
    fun until(done: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    inline fun <reified T : View> window(): T? = windows().filterIsInstance<T>().firstOrNull()

    fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    /** The view showing exactly [text], or whose content description is [text]. */
    fun View.named(text: String): View =
        all(this).first { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }

    fun View.texts(): List<String> = all(this).mapNotNull { (it as? TextView)?.text?.toString() }

    fun touch(view: View, action: Int, x: Float = 10f, y: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }
}
