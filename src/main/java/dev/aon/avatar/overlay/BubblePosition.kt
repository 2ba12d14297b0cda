/*
 * Computed bubble top-left, tail side, and tail offset from the bubble's left edge.
 */
package dev.aon.avatar.overlay

internal data class BubblePosition(
    val x: Int,
    val y: Int,
    val tailOnTop: Boolean,
    val tailX: Float
)
