/*
 * Pairs a pose-sheet drawable resource with anchors indexed by frame number.
 */
package dev.aon.avatar.avatar

data class OutfitSprite(val resource: Int, val anchors: List<PoseAnchors>)
