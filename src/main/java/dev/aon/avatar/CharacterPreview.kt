/*
 * A View that draws one character through AvatarPainter in the largest centred square, always in
 * idle motion. While active, it schedules its own redraw every 150 ms to animate. The painter gets
 * the seconds elapsed since the view was created, or 0 when staticPreview freezes the frame.
 */
package dev.aon.avatar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.min

import dev.aon.avatar.avatar.AvatarPainter
import dev.aon.avatar.avatar.CharacterKind
import dev.aon.avatar.avatar.Motion

class CharacterPreview @JvmOverloads constructor(
    context: Context, kind: CharacterKind = CharacterKind.MALE
) : View(context) {
    private var animate = false
    var staticPreview = false
    private val painter = AvatarPainter(context, kind)
    /**
     * Elapsed time is measured from here; 2,500 ms after creation the painter receives 2.5f.
     */
    private val origin = SystemClock.uptimeMillis()

    init {
        contentDescription = "내 꼭두 미리보기"
    }

    fun kind(value: CharacterKind) {
        painter.kind = value
        invalidate()
    }

    fun appearance(outfit: String, pet: String?) {
        painter.outfit = outfit
        painter.pet = pet
        invalidate()
    }

    fun active(value: Boolean) {
        animate = value
        // Only turning animation on needs a redraw, because onDraw then keeps re-posting itself.
        if (animate) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val side = min(width, height)
        canvas.save()
        // For a 300×200 view, side is 200 and the square shifts 50 px right.
        canvas.translate((width - side) / 2f, (height - side) / 2f)
        try {
            painter.draw(
                canvas, side, side, Motion.IDLE,
                if (staticPreview) 0f else (SystemClock.uptimeMillis() - origin) / 1_000f
            )
        } catch (exception: RuntimeException) {
            // A RuntimeException from the painter is replaced by fallback text, and restore below
            // still runs because the catch does not rethrow.
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.DKGRAY
                textSize = resources.displayMetrics.scaledDensity * 14f
                canvas.drawText("이미지를 불러오지 못했어요", 0f, side / 2f, this)
            }
        }
        canvas.restore()
        // This is the only place a redraw is scheduled, so the loop stops after active(false) or
        // once staticPreview is set.
        if (animate && !staticPreview) postInvalidateDelayed(150)
    }
}
