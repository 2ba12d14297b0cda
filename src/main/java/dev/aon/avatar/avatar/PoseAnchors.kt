/*
 * Per-frame eye, head, hand and feet anchors passed to the wearable layer.
 */
package dev.aon.avatar.avatar

data class PoseAnchors(
    val eyesX: Float, val eyesY: Float, val eyeSpan: Float, val headAngle: Float,
    val handX: Float, val handY: Float, val feet: List<FootAnchor>,
)
