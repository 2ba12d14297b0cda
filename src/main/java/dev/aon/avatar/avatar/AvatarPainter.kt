/*
 * Renders one avatar onto a canvas each frame: either a pet drawn in a 100-unit space, or a body
 * frame cut from a 3-by-2 pose sheet chosen by kind and the outfit's clothing entry. The outfit
 * JSON string is parsed once per change into items, which both picks the sheet and feeds the
 * wearable layer. Motion and phase decide the frame index, a transform around the view, and a
 * floating mark drawn after that transform is undone. Decoded sheets sit in a cache shared by
 * every painter.
 */
package dev.aon.avatar.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache
import dev.aon.avatar.R
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.sin

class AvatarPainter(private val context: Context, var kind: CharacterKind) {
    private val wearables = WearablePainter()

    /**
     * Parsed only when the string actually changes; text that is not valid JSON leaves items as an
     * empty object, so the default sheet and no wearables are used.
     */
    var outfit: String = "{}"
        set(value) {
            if (value != field) {
                field = value
                items = runCatching { JSONObject(value) }.getOrElse { JSONObject() }
            }
        }
    /**
     * When set, draw paints only the pet and returns before any body, wearables or motion mark.
     */
    var pet: String? = null
    private var items = JSONObject()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val source = Rect()
    private val target = RectF()

    fun draw(canvas: Canvas, width: Int, height: Int, motion: Motion, phase: Float, facing: Float = 1f) {
        pet?.let {
            canvas.save()
            canvas.scale(width / 100f, height / 100f)
            wearables.pet(canvas, it, phase)
            canvas.restore()
            return
        }

        val look = OutfitSprites.select(kind, items.optString("clothing"))
        val sheet = sheet(look.resource)
        // Integer division drops remainder pixels; a 300x200 sheet gives 100x100 cells, and frame
        // 4 maps to left 100, top 100, the middle cell of the lower row.
        val frameWidth = sheet.width / 3
        val frameHeight = sheet.height / 2
        val index = OutfitSprites.frame(motion, phase)
        // 시트는 3열 2행 격자: 프레임 번호를 셀 위치로 바꾼다.
        val left = (index % 3) * frameWidth
        val top = (index / 3) * frameHeight
        source.set(left, top, left + frameWidth, top + frameHeight)
        target.set(0f, 0f, width.toFloat(), height.toFloat())

        canvas.save()
        val cx = width / 2f
        val cy = height / 2f
        when (motion) {
            Motion.ROLL -> canvas.rotate(sin(phase * 15f) * 9f, cx, cy)
            Motion.LIE -> {
                canvas.scale(0.83f, 0.83f, cx, cy)
                canvas.rotate(-80f, cx, cy)
            }
            // 좌우 흔들기 + 위아래 바운스.
            Motion.DANCE -> {
                canvas.rotate(sin(phase * 12f) * 12f, cx, cy)
                canvas.translate(0f, -abs(sin(phase * 8f)) * height * 0.07f)
            }
            // 걷기: 위아래 살랑.
            Motion.WALK -> canvas.translate(0f, -abs(sin(phase * 10f)) * height * 0.018f)
            // Pivot sits at 85% of the height rather than the centre, so the body sways from near
            // the bottom.
            Motion.WAVE -> canvas.rotate(sin(phase * 6f) * 3f, cx, height * 0.85f)
            // 호흡: 미세한 스케일 펄스(시트 그대로).
            Motion.SLEEP -> {
                val g = 1f + sin(phase * 2f) * 0.008f
                canvas.scale(g, g, cx, cy)
            }
            // 달랑달랑: 매달려 좌우 스윙.
            Motion.DRAG -> canvas.rotate(sin(phase * 5f) * 5f, cx, cy)
            else -> Unit
        }
        // 걷는 중 왼쪽을 향하면 좌우 반전.
        if (motion == Motion.WALK && facing < 0f) canvas.scale(-1f, 1f, cx, cy)
        // Wearables are drawn after the body inside the same transform, using the current frame's
        // anchors, so they follow rotation and the walking flip.
        canvas.drawBitmap(sheet, source, target, paint)
        // 액세서리는 100 단위 설계 좌표계로 그린다.
        canvas.save()
        canvas.scale(width / 100f, height / 100f)
        wearables.draw(canvas, items, look.anchors[index], sheet, source)
        canvas.restore()

        // Restoring before the mark keeps it upright and unflipped whatever the motion.
        canvas.restore()
        drawMotionMark(canvas, width, height, motion, phase)
    }

    private fun drawMotionMark(canvas: Canvas, width: Int, height: Int, motion: Motion, phase: Float) {
        val text = when (motion) {
            Motion.HEART -> "\u2665"
            Motion.ROLL -> "\u2726 \u2727 \u2726"
            Motion.WINK -> "\ud83d\ude09"
            Motion.LAUGH -> "\u266a"
            Motion.SHY -> "\u263a"
            Motion.SULK -> "\ud765!"
            Motion.ANNOYED -> "\u2026"
            else -> ""
        }
        if (text.isNotEmpty()) {
            // The shared paint keeps this colour, size and typeface for later calls, including the
            // next bitmap draw.
            paint.color = context.getColor(R.color.brand_coral)
            paint.textSize = height * 0.16f
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText(text, width * 0.30f, height * 0.18f - sin(phase * 3) * height * 0.03f, paint)
        }
        // SLEEP has no entry in the text table, so this smaller mark is the only one it gets.
        if (motion == Motion.SLEEP) {
            paint.color = context.getColor(R.color.brand_teal)
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textSize = height * 0.09f
            canvas.drawText("z", width * 0.78f, height * 0.30f - sin(phase) * height * 0.02f, paint)
        }
    }

    /**
     * Lookup and decode run under the cache's lock, so two painters never decode the same missing
     * sheet at once; inScaled false keeps stored pixel size so the 3-by-2 split matches.
     */
    private fun sheet(resource: Int): Bitmap = synchronized(sheets) {
        sheets[resource] ?: run {
            BitmapFactory.decodeResource(
                context.resources,
                resource,
                BitmapFactory.Options().apply { inScaled = false },
            ).also { sheets.put(resource, it) }
        }
    }

    companion object {
        /**
         * Budget is 24 MiB counted in allocated bitmap bytes; least recently used sheets are
         * evicted past it.
         */
        private val sheets = object : LruCache<Int, Bitmap>(24 * 1024 * 1024) {
            override fun sizeOf(key: Int, value: Bitmap): Int = value.allocationByteCount
        }
    }
}
