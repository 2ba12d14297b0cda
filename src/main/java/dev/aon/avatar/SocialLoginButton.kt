/*
 * Builds a rounded, clickable, horizontal login button for a provider. "kakao" gets its own
 * colour, image resource and dark text, and any other provider string takes the second colour, the
 * bitmap symbol view and white text. The icon and label are hidden from accessibility, so the
 * whole row is read once through its title; a click calls activate. The symbol view crops its
 * bitmap to the bounds of its light, opaque pixels and scales that area to fit.
 */
package dev.aon.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class SocialLoginButton(
    context: Context,
    provider: String,
    title: String,
    activate: () -> Unit
) : LinearLayout(context) {
    /**
     * The result is truncated: at density 2.75, dp(14f) is 38.5, which becomes 38 px.
     */
    private fun dp(value: Float) = (resources.displayMetrics.density * value).toInt()

    init {
        // Font scale is floored at 1, so larger text sizes grow the height and icon, while smaller
        // ones never shrink them. At fontScale 1.3 the minimum height is 83.2 dp.
        val scale = resources.configuration.fontScale.coerceAtLeast(1f)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = dp(64f * scale)
        setPadding(dp(20f), dp(14f), dp(20f), dp(14f))
        background = GradientDrawable().apply {
            setColor(Color.parseColor(if (provider == "kakao") "#FEE500" else "#03A94D"))
            cornerRadius = dp(12f).toFloat()
        }
        isClickable = true
        isFocusable = true
        contentDescription = title
        setOnClickListener { activate() }

        val icon = if (provider == "kakao") {
            ImageView(context).apply {
                setImageResource(R.drawable.login_kakao_symbol)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        } else {
            NaverSymbol(context)
        }
        // The row's contentDescription already carries the title, so the icon and label are not
        // announced separately.
        icon.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(icon, LayoutParams(dp(24f * scale), dp(24f * scale)))

        val label = TextView(context).apply {
            text = title
            textSize = 16f
            setTextColor(
                if (provider == "kakao") Color.argb(217, 0, 0, 0)
                else Color.WHITE
            )
            gravity = Gravity.CENTER
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(
            label,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(8f) }
        )
    }

    private class NaverSymbol(context: Context) : View(context) {
        private val bitmap = BitmapFactory.decodeResource(
            resources, R.drawable.login_naver_symbol
        )
        private val paint = Paint(
            Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )

        /** Bounds of the opaque, light pixels of the symbol bitmap. */
        private val source: Rect = run {
            // The bounds start inverted (left at width, right at 0), so the first matching pixel
            // sets all four edges.
            var left = bitmap.width
            var top = bitmap.height
            var right = 0
            var bottom = 0
            // Every pixel is read once, through getPixel, when the view is constructed.
            for (y in 0 until bitmap.height) {
                for (x in 0 until bitmap.width) {
                    val pixel = bitmap.getPixel(x, y)
                    // A pixel counts when alpha is over 128 and red and blue are both over 120;
                    // green is not checked.
                    if (Color.alpha(pixel) > 128 &&
                        Color.red(pixel) > 120 &&
                        Color.blue(pixel) > 120
                    ) {
                        left = minOf(left, x)
                        top = minOf(top, y)
                        // Adding 1 makes right and bottom exclusive, as Rect expects.
                        right = maxOf(right, x + 1)
                        bottom = maxOf(bottom, y + 1)
                    }
                }
            }
            Rect(left, top, right, bottom)
        }

        override fun onDraw(canvas: Canvas) {
            // Taking the smaller ratio keeps the aspect ratio. For example, a 40×20 source in a
            // 24×24 view scales by 0.6 to 24×12, centred with top at 6.
            val scale = minOf(
                width.toFloat() / source.width(),
                height.toFloat() / source.height()
            )
            val targetWidth = source.width() * scale
            val targetHeight = source.height() * scale
            val left = (width - targetWidth) / 2f
            val top = (height - targetHeight) / 2f
            canvas.drawBitmap(
                bitmap,
                source,
                RectF(
                    left,
                    top,
                    left + targetWidth,
                    top + targetHeight
                ),
                paint
            )
        }
    }

}
