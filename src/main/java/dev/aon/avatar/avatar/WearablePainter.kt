/*
 * Draws clothing and props over a posed avatar and a bobbing pet onto a Canvas, working in design
 * units placed onto the detected pose. draw reads the "shoes", "hat", "accessory" and "hand" keys
 * from the JSON, in that order. It draws tinted shoes clipped to each foot, then head items in a
 * frame built from the eye anchors, then a held item in a frame built from the hand anchor. Every
 * drawing step shares one Paint and one Path, so each step first resets colour, shader and style
 * through color(). Stroke width and cap carry over from one step to the next.
 */
package dev.aon.avatar.avatar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.sin
import org.json.JSONObject

class WearablePainter {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val shoePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shoePath = Path()
    private val shoeMatrix = Matrix()
    private val spriteTarget = RectF(0f, 0f, 100f, 100f)
    /**
     * Scales red to 0.96 and blue to 1.08 and leaves green and alpha as they are, giving the
     * sprite a slight cool shift.
     */
    private val sneakerTint = ColorMatrixColorFilter(floatArrayOf(
        0.96f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1.08f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    ))
    /**
     * Darkens the sprite heavily; a white pixel (255, 255, 255) comes out near (48, 77, 71).
     */
    private val dressTint = ColorMatrixColorFilter(floatArrayOf(
        0.19f, 0f, 0f, 0f, 0f,
        0f, 0.30f, 0f, 0f, 0f,
        0f, 0f, 0.28f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    ))

    fun draw(
        c: Canvas,
        json: JSONObject,
        anchors: PoseAnchors,
        bitmap: Bitmap,
        source: Rect,
    ) {
        val shoe = json.optString("shoes")
        if (shoe == "sneakers" || shoe == "dress-shoes") {
            // Each foot gets its own save/restore, so the clip and rotation of one foot never
            // reach the next foot or the head frame.
            anchors.feet.forEach { foot ->
                // Clip the tinted sprite to the rotated foot ellipse.
                shoePath.reset()
                shoePath.addOval(
                    foot.x - foot.rx, foot.y - foot.ry,
                    foot.x + foot.rx, foot.y + foot.ry,
                    Path.Direction.CW,
                )
                shoeMatrix.setRotate(foot.angle, foot.x, foot.y)
                shoePath.transform(shoeMatrix)
                c.save()
                c.clipPath(shoePath)
                shoePaint.colorFilter = if (shoe == "sneakers") sneakerTint else dressTint
                // The whole sprite is mapped into the fixed 0–100 box, and the clip shows only the
                // part of it under this foot's ellipse.
                c.drawBitmap(bitmap, source, spriteTarget, shoePaint)
                // The rotation is applied after the bitmap, so only the stitching arc and laces
                // below turn with the foot angle.
                c.rotate(foot.angle, foot.x, foot.y)
                color(if (shoe == "sneakers") "#C8AD91" else "#688277")
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 0.45f
                paint.strokeCap = Paint.Cap.ROUND
                c.drawArc(RectF(
                    foot.x - foot.rx * 0.65f, foot.y - foot.ry * 0.4f,
                    foot.x + foot.rx * 0.65f, foot.y + foot.ry * 0.65f,
                ), 15f, 150f, false, paint)
                if (shoe == "sneakers") {
                    paint.strokeWidth = 0.65f
                    listOf(-0.8f, 0.8f).forEach { offset ->
                        c.drawLine(
                            foot.x - 1.5f, foot.y + offset - 0.6f,
                            foot.x + 1.5f, foot.y + offset - 0.6f,
                            paint,
                        )
                    }
                }
                // Only the style is reset here; the round cap stays on the shared paint.
                paint.style = Paint.Style.FILL
                c.restore()
            }
        }

        // Map head-local design coordinates onto the detected eye position, angle and span.
        c.save()
        c.translate(anchors.eyesX, anchors.eyesY)
        c.rotate(anchors.headAngle)
        // The head design has its eyes 22 units apart, so an eyeSpan of 44 gives a scale of 2.
        val headScale = anchors.eyeSpan / 22f
        c.scale(headScale, headScale)
        // This puts design point (50.5, 43.5), midway between the eyes, onto the eye anchor; the
        // glasses below are centred at x 39.5 and 61.5, which are 22 apart.
        c.translate(-50.5f, -43.5f)
        when (json.optString("hat")) {
            "cap" -> {
                color("#527D71")
                // color() sets a solid colour first, and then this gradient overrides it for the
                // crown only; the next color() call clears the shader, so the brim is flat.
                paint.shader = LinearGradient(
                    31f, 15f, 65f, 37f,
                    Color.parseColor("#719B87"),
                    Color.parseColor("#315B50"),
                    Shader.TileMode.CLAMP,
                )
                c.drawArc(RectF(27f, 13f, 74f, 43f), 180f, 180f, true, paint)
                color("#416D5D")
                c.drawRoundRect(43f, 27f, 78f, 32f, 2.5f, 2.5f, paint)
                color("#ABC2A5")
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 0.5f
                c.drawArc(RectF(38f, 14f, 62f, 43f), 190f, 150f, false, paint)
                paint.style = Paint.Style.FILL
            }
        }
        // Glasses are checked on their own, so they can be drawn together with a cap.
        if (json.optString("accessory") == "glasses") {
            color("#466358")
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            c.drawOval(32f, 38f, 47f, 50f, paint)
            c.drawOval(54f, 38f, 69f, 50f, paint)
            c.drawLine(47f, 43f, 54f, 43f, paint)
            paint.style = Paint.Style.FILL
        }
        c.restore()

        val hand = json.optString("hand")
        // An empty or missing "hand" value draws nothing.
        if (hand.isNotEmpty()) {
            c.save()
            // Design point (72, 73) lands on the hand anchor, and the item is then tilted 15
            // degrees about (72, 72).
            c.translate(anchors.handX - 72f, anchors.handY - 73f)
            c.rotate(-15f, 72f, 72f)
            when (hand) {
                "shovel" -> {
                    color("#AD7C54")
                    c.drawRoundRect(71f, 54f, 74f, 87f, 1.5f, 1.5f, paint)
                    color("#8DADA7")
                    poly(c, 67f, 78f, 79f, 78f, 78f, 89f, 73f, 93f, 68f, 89f)
                }
                "flower", "bouquet" -> {
                    color("#3F8062")
                    c.drawRect(71f, 59f, 73f, 79f, paint)
                    // A bouquet draws three blooms around the stem, while a single flower draws
                    // one bloom near its top.
                    val blooms = if (hand == "bouquet") {
                        listOf(68f to 60f, 76f to 60f, 72f to 54f)
                    } else {
                        listOf(72f to 58f)
                    }
                    blooms.forEach { (x, y) ->
                        color("#F49D8E")
                        c.drawCircle(x, y, 4.5f, paint)
                        color("#FFDB85")
                        c.drawCircle(x, y, 1.8f, paint)
                    }
                    if (hand == "bouquet") {
                        color("#FFF0D7")
                        poly(c, 66f, 65f, 78f, 65f, 74f, 75f, 70f, 75f)
                    }
                }
                "money" -> {
                    color("#71A78C")
                    c.drawRoundRect(65f, 66f, 83f, 78f, 2f, 2f, paint)
                    color("#FFF4DD")
                    c.drawRect(72f, 66f, 75f, 78f, paint)
                }
                else -> {
                    color("#AD7C54")
                    c.drawRoundRect(71f, 54f, 74f, 87f, 1.5f, 1.5f, paint)
                    color("#8DADA7")
                    poly(c, 60f, 60f, 66f, 51f, 81f, 51f, 88f, 60f, 77f, 56f, 69f, 56f)
                }
            }
            c.restore()
        }
    }

    fun pet(c: Canvas, type: String, phase: Float) {
        c.save()
        // Bobs up and down by at most 2 units; for example, phase π/8 gives sin(π/2) = 1, which
        // moves the pet 2 units down.
        c.translate(0f, sin(phase * 4) * 2f)
        color(if (type == "cat") "#FFF0CF" else "#EDAA91")
        c.drawOval(20f, 40f, 78f, 85f, paint)
        c.drawCircle(50f, 40f, 28f, paint)
        // Both pets share the body and head, and only the ears differ: triangles for "cat", long
        // ovals for any other type.
        if (type == "cat") {
            poly(c, 24f, 28f, 24f, 7f, 41f, 18f)
            poly(c, 58f, 18f, 76f, 7f, 77f, 32f)
        } else {
            c.drawOval(16f, 15f, 35f, 56f, paint)
            c.drawOval(65f, 15f, 84f, 56f, paint)
        }
        c.drawRoundRect(28f, 73f, 42f, 92f, 5f, 5f, paint)
        c.drawRoundRect(58f, 73f, 72f, 92f, 5f, 5f, paint)
        color("#3B302B")
        c.drawOval(36f, 33f, 42f, 43f, paint)
        c.drawOval(58f, 33f, 64f, 43f, paint)
        c.drawCircle(50f, 46f, 3f, paint)
        color("#F3A08C")
        c.drawCircle(29f, 46f, 5f, paint)
        c.drawCircle(71f, 46f, 5f, paint)
        c.restore()
    }

    /**
     * Resets the shader and style but leaves stroke width and cap as the previous step set them.
     */
    private fun color(value: String) {
        paint.shader = null
        paint.color = Color.parseColor(value)
        paint.style = Paint.Style.FILL
    }

    /**
     * Takes flat x, y pairs and closes the shape back to the first point; it needs an even count
     * of at least two values.
     */
    private fun poly(c: Canvas, vararg values: Float) {
        path.reset()
        path.moveTo(values[0], values[1])
        for (index in 2 until values.size step 2) {
            path.lineTo(values[index], values[index + 1])
        }
        path.close()
        c.drawPath(path, paint)
    }

    private fun limb(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, width: Float, value: String) {
        color(value)
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.ROUND
        c.drawLine(x1, y1, x2, y2, paint)
    }
}
