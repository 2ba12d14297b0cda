/*
 * Foot anchor: position x, y plus rx, ry and an angle defaulting to zero.
 */
package dev.aon.avatar.avatar

data class FootAnchor(val x: Float, val y: Float, val rx: Float, val ry: Float, val angle: Float = 0f)
