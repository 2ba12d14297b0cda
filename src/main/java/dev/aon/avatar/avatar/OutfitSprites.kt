/*
 * Maps a character kind and clothing id to a pose sheet with its anchors, and a motion to one of
 * six frame cells. Ids not listed fall back to the kind's default sheet.
 */
package dev.aon.avatar.avatar

import dev.aon.avatar.R

object OutfitSprites {
    private fun resource(kind: CharacterKind, id: String) = when (kind) {
        CharacterKind.MALE -> when (id) {
            "tee-jeans" -> R.drawable.ggokdu_male_tee_jeans_poses
            "tuxedo" -> R.drawable.ggokdu_male_tuxedo_poses
            "tracksuit" -> R.drawable.ggokdu_male_tracksuit_poses
            "street-hoodie" -> R.drawable.ggokdu_male_street_hoodie_poses
            else -> R.drawable.ggokdu_male_poses
        }
        CharacterKind.FEMALE -> when (id) {
            "tee-jeans" -> R.drawable.ggokdu_female_tee_jeans_poses
            "wedding-dress" -> R.drawable.ggokdu_female_wedding_dress_poses
            "tracksuit" -> R.drawable.ggokdu_female_tracksuit_poses
            "street-hoodie" -> R.drawable.ggokdu_female_street_hoodie_poses
            else -> R.drawable.ggokdu_female_poses
        }
    }

    /**
     * Anchors use the key kind-id, such as male-tuxedo, falling back to kind-base; getValue throws
     * if even that key is absent.
     */
    fun select(kind: CharacterKind, id: String) = OutfitSprite(
        resource(kind, id),
        SpriteAnchors.byName["${kind.savedValue}-$id"]
            ?: SpriteAnchors.byName.getValue("${kind.savedValue}-base"),
    )

    /**
     * WALK alternates frames 1 and 2 every 0.2 of phase: phase 0.3 gives 1, which is odd, so frame
     * 2; motions not listed use frame 0.
     */
    fun frame(motion: Motion, phase: Float) = when (motion) {
        Motion.WALK -> if ((phase * 5f).toInt() % 2 == 0) 1 else 2
        Motion.SIT -> 3
        Motion.SLEEP -> 4
        Motion.WAVE -> 5
        Motion.DRAG -> 5
        else -> 0
    }
}
