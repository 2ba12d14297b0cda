/*
 * Draws the avatar from the engine's motion, phase, facing and pin state, and turns touches into
 * avatar actions. A GestureDetector handles taps: single tap cycles posture, double tap plays a
 * roll reaction, long press opens the menu. onTouchEvent runs drag detection itself; once movement
 * passes touch slop, the detector is cancelled and sees no further events, so a drag never also
 * counts as a tap or long press. The owner hears about changes through changed, released and menu,
 * and can read touching to know whether a finger is down.
 */
package dev.aon.avatar.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import dev.aon.avatar.AvatarSettings
import dev.aon.avatar.R
import dev.aon.avatar.avatar.AvatarEngine
import dev.aon.avatar.avatar.AvatarPainter
import dev.aon.avatar.avatar.CharacterKind
import dev.aon.avatar.avatar.Motion
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
internal class AvatarOverlayView @JvmOverloads constructor(
    context: Context,
    private val engine: AvatarEngine = AvatarEngine(),
    private val changed: () -> Unit = {},
    private val released: () -> Unit = {},
    private val menu: () -> Unit = {}
) : View(context) {
    // Falls back to MALE when no character kind is saved.
    private val painter = AvatarPainter(context, AvatarSettings(context).characterKind ?: CharacterKind.MALE)
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.brand_coral)
    }
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    // Raw screen coordinates, so the drag delta stays correct even as the view itself is moved by
    // the drag.
    private var downX = 0f
    private var downY = 0f

    // Engine position at touch down; each drag step places the avatar at this start plus the
    // finger delta.
    private var startX = 0f
    private var startY = 0f
    private var dragging = false

    // True from ACTION_DOWN until the matching up or cancel, or until cancelInput().
    var touching = false
        private set
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true keeps the detector tracking the gesture so it can later report taps and
        // long presses.
        override fun onDown(e: MotionEvent): Boolean = true
        // Confirmed only after the double-tap timeout passes, so a double tap does not also cycle
        // posture.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (!dragging) {
                performClick()
            }
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            engine.react(Motion.ROLL)
            changed()
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            if (!dragging) performLongClick()
        }
    })

    init {
        contentDescription = "내 꼭두. 짧게 눌러 자세 변경, 연속 터치는 장난, 길게 눌러 감정과 고정 메뉴. 끌어서 이동해요."
        isClickable = true
        isLongClickable = true
    }

    fun updateCharacter(kind: CharacterKind) {
        painter.kind = kind
        invalidate()
    }

    fun updateAppearance(kind: CharacterKind, outfit: String, pet: String?) {
        painter.kind = kind; painter.outfit = outfit; painter.pet = pet; invalidate()
    }

    // Sends a synthetic cancel so pending tap or long-press callbacks never fire, then clears
    // flags; unlike a real up it neither releases the engine nor calls released.
    fun cancelInput() {
        val cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        gestures.onTouchEvent(cancel)
        cancel.recycle()
        touching = false; dragging = false
    }

    override fun onDraw(canvas: Canvas) {
        painter.draw(canvas, width, height, engine.motion, engine.phase, engine.facing)
        // Pin marker near the lower right: for a 200 px tall view it is centred at (0.9 × width,
        // 176) with radius 8.
        if (engine.pinned) canvas.drawCircle(width * 0.90f, height * 0.88f, height * 0.04f, pinPaint)
    }

    // A tap cycles posture and then notifies both changed and released.
    override fun performClick(): Boolean {
        super.performClick()
        engine.cyclePosture()
        changed(); released()
        return true
    }

    override fun performLongClick(): Boolean {
        super.performLongClick()
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        menu()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touching = true
            downX = event.rawX; downY = event.rawY; startX = engine.x; startY = engine.y; dragging = false
        }
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            val dx = event.rawX - downX; val dy = event.rawY - downY
            // Once dragging starts, every later move is followed; for example with slop 24, a move
            // of dx 20, dy 15 gives 25 and starts a drag.
            if (dragging || hypot(dx, dy) > slop) {
                if (!dragging) {
                    // A cancelled copy of the current event clears the detector's pending long
                    // press and tap before it stops receiving events.
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    gestures.onTouchEvent(cancel)
                    cancel.recycle()
                }
                dragging = true
                engine.dragTo(startX + dx, startY + dy)
                changed()
            }
        }
        // While dragging, the detector gets nothing, including the final up.
        if (!dragging) gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            touching = false
            // Release runs only after a drag, but released() is called on every up or cancel.
            if (dragging) { engine.release(); changed() }
            released()
        }
        return true
    }

}
