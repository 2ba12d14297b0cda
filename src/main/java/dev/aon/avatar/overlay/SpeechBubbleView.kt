package dev.aon.avatar.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView
import dev.aon.avatar.R

/**
 * 말풍선. 캔버스에서 **직접** 그려 꼬리 모양·색·테두리를 제어한다([BubbleDrawable]).
 *
 * 기본은 **꼬리가 아래로 달린 말풍선**이다. [tailOnTop] 이 true 면 **꼬리가 위로 뻗은 말풍선**이 된다.
 * 꼬리가 가리키는 가로 위치는 [pointTo] 로 잡는다.
 */
class SpeechBubbleView(context: Context) : TextView(context) {

    /**
     * Display density multiplies every dp size below into pixels.
     */
    private val d = resources.displayMetrics.density
    private val bubble: BubbleDrawable = BubbleDrawable(d, context.getColor(R.color.brand_cream))

    var tailOnTop: Boolean = false
        set(value) {
            // Skip padding and redraw when the value is unchanged.
            if (field != value) {
                field = value
                bubble.top = value
                padding() // 꼬리가 위/아래 어디로 가느냐에 따라 여백이 달라진다
                bubble.invalidateSelf()
            }
        }

    init {
        textSize = 14f
        setTextColor(context.getColor(R.color.brand_teal))
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 4
        ellipsize = TextUtils.TruncateAt.END
        background = bubble
        padding()
    }

    /** 꼬리가 가리킬 가로 위치(뷰 기준 x). */
    fun pointTo(x: Float) {
        bubble.tip = x
        bubble.invalidateSelf()
    }

    private fun padding() {
        val side = (14 * d).toInt()
        // 위아래 기본 여백은 같고, 꼬리가 있는 쪽만 꼬리 깊이만큼 더 둔다
        val top = (if (tailOnTop) 8 + 11 else 11) * d
        val bottom = (if (tailOnTop) 11 else 8 + 11) * d
        setPadding(side, top.toInt(), side, bottom.toInt())
    }

    /** 둥근 본체 + 아래/위로 뻗은 꼬리를 한 개의 패스로 합쳐, 채움과 테두리를 같은 윤곽에 그린다. */
    private class BubbleDrawable(private val d: Float, private val fill: Int) : Drawable() {

        var tip: Float = Float.NaN
        var top: Boolean = false
        /** Set through [setAlpha]; draw applies it after each colour, which would reset it. */
        private var alpha = 255

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val shape = Path()
        private val tail = Path()

        override fun draw(canvas: Canvas) {
            val b = bounds
            val tailH = 8f * d            // 꼬리 깊이
            val body = d                  // 본체 가장자리 여백
            val bodyTop = if (top) tailH else body
            val bodyBottom = if (top) b.height() - body else b.height() - tailH
            // The tip stays NaN until pointTo is called, so the tail is centered by default.
            val cx = if (tip.isFinite()) tip else b.width() / 2f
            // Keeps the tail 18dp from each edge; maxOf keeps the range valid when the width is
            // under 36dp. E.g. width 300px at density 2 gives 36..264.
            val x = cx.coerceIn(18f * d, maxOf(18f * d, b.width() - 18f * d))

            shape.reset()
            shape.addRoundRect(body, bodyTop, b.width() - body, bodyBottom, 16f * d, 16f * d, Path.Direction.CW)

            // 꼬리 삼각형 — 본체 가장자리에 걸치게(본체 안쪽으로 2dp 겹쳐) 두어 이음새가 안 보이게 한다.
            tail.reset()
            // The neck sits 2dp inside the body so the union leaves no seam.
            val neck = if (top) bodyTop + 2f * d else bodyBottom - 2f * d
            tail.moveTo(x - 7f * d, neck)
            tail.lineTo(x, if (top) body else b.height() - body)
            tail.lineTo(x + 7f * d, neck)
            tail.close()
            // Filling and stroking one merged outline means no stroke line crosses the tail base.
            shape.op(tail, Path.Op.UNION)

            // 채움
            paint.color = fill
            paint.alpha = Color.alpha(fill) * alpha / 255
            paint.style = Paint.Style.FILL
            canvas.drawPath(shape, paint)
            // 테두리 — 가는 선 한 겹.
            paint.color = Color.rgb(0xCA, 0xDA, 0xCA)
            paint.alpha = alpha
            paint.style = Paint.Style.STROKE
            // The stroke is centered on the outline, and the body is inset by the same 1dp, so the
            // line stays within bounds.
            paint.strokeWidth = d
            canvas.drawPath(shape, paint)
        }

        override fun setAlpha(alpha: Int) {
            this.alpha = alpha; invalidateSelf()
        }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter; invalidateSelf()
        }
        @Deprecated("Deprecated by Drawable")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
