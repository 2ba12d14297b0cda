/*
 * Positions a speech bubble of a given size next to an anchor inside bounds. The bubble is centred
 * on anchorX and clamped horizontally, and placed above the anchor unless that would cross the
 * top, in which case it goes below with its tail on top. The tail's x offset is kept at least
 * tailInset, at most half the width, away from either edge.
 */
package dev.aon.avatar.overlay

internal object BubblePlacement {
    fun place(
        anchorX: Int,
        anchorTop: Int,
        anchorBottom: Int,
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        tailInset: Int
    ): BubblePosition {
        // maxOf keeps the range valid when the bubble is wider than the bounds; then x pins to
        // left.
        val x = (anchorX - width / 2).coerceIn(left, maxOf(left, right - width))
        val tailOnTop = anchorTop - height < top
        val y = (if (tailOnTop) anchorBottom else anchorTop - height)
            .coerceIn(top, maxOf(top, bottom - height))
        val inset = minOf(tailInset, width / 2).toFloat()
        return BubblePosition(
            x = x,
            y = y,
            tailOnTop = tailOnTop,
            tailX = (anchorX - x).toFloat().coerceIn(inset, maxOf(inset, width - inset))
        )
    }
}
