/*
 * Robolectric tests of AvatarOverlayService and its windows: the avatar view, the long-press menu
 * and the speech bubble. Each test puts the host on the home screen and starts services through
 * start, which records each controller so stop can destroy it. Touches, key events and idle time
 * are then driven through Hosts. The private engine field is read by reflection, so motion and
 * pinned can be checked directly. Window layout params give the on-screen position. Visibility is
 * expected to follow the foreground app, the keyguard and overlay permission, each change checked
 * after about 1.1 seconds of idle.
 */
package dev.aon.avatar.overlay

import android.app.KeyguardManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import dev.aon.avatar.Hosts
import dev.aon.avatar.Hosts.settings
import dev.aon.avatar.Hosts.touch
import dev.aon.avatar.Hosts.window
import dev.aon.avatar.avatar.AvatarEngine
import dev.aon.avatar.avatar.Motion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AvatarOverlayServiceTest {
    /**
     * A test that destroys its service itself clears this list first, so stop does not destroy it
     * a second time.
     */
    private val services = mutableListOf<ServiceController<AvatarOverlayService>>()
    private fun start() = Robolectric.buildService(AvatarOverlayService::class.java).create().also { services += it }

    @After
    fun stop() = services.forEach { it.destroy() }
    private fun avatar() = window<AvatarOverlayView>()
    private fun engine(view: AvatarOverlayView) =
        AvatarOverlayView::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(view) as AvatarEngine
    private fun params(view: android.view.View) = view.layoutParams as WindowManager.LayoutParams
    private fun menu() = window<MenuFrame>()
    /**
     * The menu's first child is a ScrollView whose content is the panel; the panel's first child
     * is the title TextView and its buttons follow.
     */
    private fun panel() = (menu()!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
    /**
     * Buttons are matched by exact label, and first throws if none matches.
     */
    private fun press(label: String) = panel().let { panel ->
        (0 until panel.childCount).map(panel::getChildAt).filterIsInstance<Button>().first { it.text == label }.performClick()
    }
    private fun longPress(view: AvatarOverlayView) {
        touch(view, MotionEvent.ACTION_DOWN)
        // The press is held for the platform long-press timeout plus .1 s, so the long press fires
        // before the release.
        Hosts.idle(ViewConfiguration.getLongPressTimeout() / 1000.0 + .1)
        touch(view, MotionEvent.ACTION_UP)
    }

    @Test
    fun showsOnlyOnUnlockedHomeWithPermission() {
        Hosts.onHome()
        val service = start()
        assertTrue(AvatarOverlayService.visible)
        assertNotNull(avatar())

        // Another app in front hides the overlay, and the home screen brings it back.
        Hosts.resume("com.example.other"); Hosts.idle(1.1)
        assertFalse(AvatarOverlayService.visible)
        assertNull(avatar())

        Hosts.resume(); Hosts.idle(1.1)
        assertTrue(AvatarOverlayService.visible)
        shadowOf(Hosts.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true); Hosts.idle(1.1)
        assertFalse(AvatarOverlayService.visible)
        shadowOf(Hosts.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false); Hosts.idle(1.1)
        assertTrue(AvatarOverlayService.visible)
        // Revoking overlay permission hides it as well.
        ShadowSettings.setCanDrawOverlays(false); Hosts.idle(1.1)
        assertFalse(AvatarOverlayService.visible)

        services.clear(); service.destroy()
        // Destroying the service leaves no windows behind.
        assertTrue(Hosts.windows().isEmpty())
    }

    @Test
    fun tickingMovesItAndItsPlaceIsSavedAndRestored() {
        Hosts.onHome()
        settings.movement = 100
        val service = start()
        val view = avatar()!!
        val place = params(view).x to params(view).y
        // With movement 100, 30 seconds of ticks are expected to move the window.
        Hosts.idle(30.0)
        assertNotEquals(place, params(view).x to params(view).y)

        touch(view, MotionEvent.ACTION_DOWN)
        // A drag far past the top-left is clamped, so the saved nx and ny are 0 and a new service
        // restores x and y of 0.
        touch(view, MotionEvent.ACTION_MOVE, -1000f, -1000f)
        touch(view, MotionEvent.ACTION_UP, -1000f, -1000f)
        assertEquals(0f, settings.nx)
        assertEquals(0f, settings.ny)
        service.destroy()
        services.clear()

        start()
        assertEquals(0, params(avatar()!!).x)
        assertEquals(0, params(avatar()!!).y)
    }

    @Test
    fun tapDoubleTapDragAndLongPress() {
        Hosts.onHome()
        start()
        val view = avatar()!!
        // A single tap, followed by a wait of 1 s, stores SIT as the posture for avatar.
        touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP)
        Hosts.idle(1.0)
        assertEquals(Motion.SIT, settings.posture("avatar"))

        touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP)
        Hosts.idle(.05)
        // Two taps .05 s apart roll the character but leave the stored posture at SIT.
        touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP)
        Hosts.idle(1.0)
        assertEquals(Motion.ROLL, engine(view).motion)
        assertEquals(Motion.SIT, settings.posture("avatar"))

        val x = params(view).x
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_MOVE, -90f, 10f)
        assertEquals(Motion.DRAG, engine(view).motion)
        // The window moves by 100 for a move to -90, the distance from the DOWN point, so the
        // window follows the finger one to one.
        assertEquals(x - 100, params(view).x)
        touch(view, MotionEvent.ACTION_UP, -90f, 10f)
        // Releasing a drag returns to the stored posture and opens no menu.
        assertEquals(Motion.SIT, engine(view).motion)
        assertNull(menu())

        longPress(view)
        assertNotNull(menu())
    }

    @Test
    fun menuEmotionPinHideAndClosing() {
        Hosts.onHome()
        settings.nickname = "콩이"
        start()
        val view = avatar()!!
        longPress(view)
        val title = panel().getChildAt(0) as android.widget.TextView
        assertEquals("콩이", title.text)
        // Choosing an emotion plays it and closes the menu.
        press(Motion.HEART.label)
        assertEquals(Motion.HEART, engine(view).motion)
        assertNull(menu())

        longPress(view)
        // Pinning sets the engine's pinned flag and the stored pin for avatar.
        press("고정하기")
        assertTrue(engine(view).pinned)
        assertTrue(settings.pinned("avatar"))

        longPress(view)
        val frame = menu()!!
        // The frame is measured and laid out first so the touch at (1, 1) lands on it; that touch
        // closes the menu.
        frame.measure(1080, 1920); frame.layout(0, 0, 1080, 1920)
        touch(frame, MotionEvent.ACTION_DOWN, 1f, 1f)
        assertNull(menu())

        longPress(view)
        // Back closes the menu on its UP event, not on DOWN.
        menu()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertNotNull(menu())
        menu()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertNull(menu())

        longPress(view)
        // Hiding sets manuallyHidden and removes every window.
        press("숨기기")
        assertTrue(settings.manuallyHidden)
        assertFalse(AvatarOverlayService.visible)
        assertTrue(Hosts.windows().isEmpty())
    }

    @Test
    fun bubbleShowsTheLastMessageAroundTheCharacter() {
        Hosts.onHome()
        settings.lastMessage = "안녕하세요"
        // savePosition(.5f, 1f) places the avatar at the bottom. The bubble is then expected above
        // it, its tail not on top, its bottom edge (y plus height) at the avatar's y.
        settings.savePosition(.5f, 1f)
        start()
        val bubble = window<SpeechBubbleView>()!!
        val anchor = params(avatar()!!)
        assertEquals("안녕하세요", bubble.text.toString())
        assertFalse(bubble.tailOnTop)
        assertEquals(anchor.y, params(bubble).y + params(bubble).height)
        // The bubble is gone after six seconds.
        Hosts.idle(6.0)
        assertNull(window<SpeechBubbleView>())
    }

    @Test
    fun touchInProgressDelaysHidingWhileInputIsProtected() {
        Hosts.onHome()
        start()
        val view = avatar()!!
        // Under the initial protectInput setting, a touch held down postpones hiding until the UP.
        touch(view, MotionEvent.ACTION_DOWN)
        Hosts.resume("com.example.other"); Hosts.idle(1.1)
        assertTrue(AvatarOverlayService.visible)
        touch(view, MotionEvent.ACTION_UP)
        assertFalse(AvatarOverlayService.visible)

        // With protectInput off, the same change hides at once and clears the old view's touching
        // flag.
        settings.protectInput = false
        Hosts.resume(); Hosts.idle(1.1)
        touch(avatar()!!, MotionEvent.ACTION_DOWN)
        Hosts.resume("com.example.other"); Hosts.idle(1.1)
        assertFalse(AvatarOverlayService.visible)
        assertFalse(view.touching)
    }
}
