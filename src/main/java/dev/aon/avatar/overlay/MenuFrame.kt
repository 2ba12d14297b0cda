/*
 * Full-screen holder for the menu panel, which must be its first child. A touch down outside that
 * panel closes the menu and is consumed; the back key is always consumed and closes the menu on
 * release.
 */
package dev.aon.avatar.overlay

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
internal class MenuFrame(private val service: AvatarOverlayService) : FrameLayout(service) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && childCount > 0) {
            val panel = getChildAt(0)
            // Touch coordinates are in this frame's space, compared against the panel's bounds
            // with right and bottom excluded.
            val outside =
                event.x < panel.left || event.x >= panel.right || event.y < panel.top || event.y >= panel.bottom
            if (outside) {
                service.closeMenu()
                return true
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Both down and up are consumed, but closing only on up closes the menu once per
            // press.
            if (event.action == KeyEvent.ACTION_UP) {
                service.closeMenu()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
