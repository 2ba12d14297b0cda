/*
 * A rectangle that rejects non-finite or inverted bounds and clamps coordinates inside itself.
 */
package dev.aon.avatar.avatar

data class Area(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    init { require(listOf(left, top, right, bottom).all(Float::isFinite) && right >= left && bottom >= top) }
    fun x(value: Float) = value.coerceIn(left, right)
    fun y(value: Float) = value.coerceIn(top, bottom)
}
