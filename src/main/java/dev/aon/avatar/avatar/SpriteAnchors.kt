/*
 * Holds a fixed lookup table, built in code, that maps each sprite-sheet name to a list of
 * per-pose anchor records; each record holds six numbers and a list of foot records of five
 * numbers each. There is no logic or mutable state here. Callers read byName by sprite name and
 * then index the returned list by pose, so the keys and the list order are the contract this table
 * keeps.
 */
package dev.aon.avatar.avatar

// Head and foot anchor points for each of the six poses of every sprite sheet, keyed by sprite name.
object SpriteAnchors {

    /**
     * Read-only map with ten keys: four male outfits, four female outfits, and one base sheet for
     * each gender. It is built once, when SpriteAnchors is first accessed. Kotlin's mapOf keeps
     * insertion order, and if a key were added twice the later entry would silently replace the
     * earlier one. An unknown name gives null from get, so callers must handle a missing sheet.
     * Every list holds exactly six PoseAnchors, so any index outside 0..5 throws. Foot lists
     * usually hold two entries, but pose index 4 of both street-hoodie sheets holds one, so code
     * that reads feet must not assume a pair. Several sheets repeat the same numbers, yet each key
     * builds its own objects, so editing one sheet's values leaves the others unchanged.
     */
    val byName: Map<String, List<PoseAnchors>> = mapOf(

        "male-street-hoodie" to listOf(
            PoseAnchors(50.781f, 39.844f, 21.875f, 0f, 71.094f, 71.875f, listOf(
                FootAnchor(40.625f, 90.625f, 8.203f, 4.297f, 0f),
                FootAnchor(60.156f, 90.625f, 8.203f, 4.297f, 0f),
            )),
            PoseAnchors(42.969f, 40.234f, 20.313f, 11f, 71.875f, 71.875f, listOf(
                FootAnchor(36.328f, 86.719f, 9.375f, 6.25f, 40f),
                FootAnchor(62.891f, 89.844f, 8.203f, 4.688f, -22f),
            )),
            PoseAnchors(57.031f, 39.844f, 20.313f, -13f, 72.656f, 64.453f, listOf(
                FootAnchor(37.891f, 89.453f, 8.203f, 4.688f, 22f),
                FootAnchor(64.844f, 87.891f, 9.766f, 5.859f, -32f),
            )),
            PoseAnchors(50.391f, 52.734f, 21.875f, -4f, 56.25f, 86.328f, listOf(
                FootAnchor(32.813f, 86.328f, 8.594f, 10.156f, -30f),
                FootAnchor(69.141f, 85.938f, 8.594f, 10.156f, 30f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 38.672f, 89.844f, listOf(
                FootAnchor(85.938f, 86.719f, 5.859f, 7.813f, 8f),
            )),
            PoseAnchors(52.734f, 42.578f, 20.313f, 11f, 26.172f, 53.906f, listOf(
                FootAnchor(41.406f, 91.016f, 8.594f, 4.297f, 0f),
                FootAnchor(61.328f, 91.016f, 8.594f, 4.297f, 0f),
            )),
        ),

        "male-tee-jeans" to listOf(
            PoseAnchors(50.781f, 39.844f, 21.875f, 0f, 71.094f, 71.875f, listOf(
                FootAnchor(40.625f, 90.625f, 8.203f, 4.297f, 0f),
                FootAnchor(60.156f, 90.625f, 8.203f, 4.297f, 0f),
            )),
            PoseAnchors(42.969f, 40.234f, 20.313f, 11f, 71.875f, 71.875f, listOf(
                FootAnchor(36.328f, 86.719f, 9.375f, 6.25f, 40f),
                FootAnchor(62.891f, 89.844f, 8.203f, 4.688f, -22f),
            )),
            PoseAnchors(57.031f, 39.844f, 20.313f, -13f, 72.656f, 64.453f, listOf(
                FootAnchor(37.891f, 89.453f, 8.203f, 4.688f, 22f),
                FootAnchor(64.844f, 87.891f, 9.766f, 5.859f, -32f),
            )),
            PoseAnchors(50.391f, 52.734f, 21.875f, -4f, 56.25f, 86.328f, listOf(
                FootAnchor(32.813f, 86.328f, 8.594f, 10.156f, -30f),
                FootAnchor(69.141f, 85.938f, 8.594f, 10.156f, 30f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 38.672f, 89.844f, listOf(
                FootAnchor(80.078f, 87.5f, 6.641f, 7.813f, 18f),
                FootAnchor(86.719f, 88.281f, 4.688f, 5.859f, 12f),
            )),
            PoseAnchors(52.734f, 42.578f, 20.313f, 11f, 26.172f, 53.906f, listOf(
                FootAnchor(41.406f, 91.016f, 8.594f, 4.297f, 0f),
                FootAnchor(61.328f, 91.016f, 8.594f, 4.297f, 0f),
            )),
        ),

        "male-tracksuit" to listOf(
            PoseAnchors(50.781f, 39.844f, 21.875f, 0f, 71.094f, 71.875f, listOf(
                FootAnchor(40.625f, 90.625f, 8.203f, 4.297f, 0f),
                FootAnchor(60.156f, 90.625f, 8.203f, 4.297f, 0f),
            )),
            PoseAnchors(42.969f, 40.234f, 20.313f, 11f, 71.875f, 71.875f, listOf(
                FootAnchor(36.328f, 86.719f, 9.375f, 6.25f, 40f),
                FootAnchor(62.891f, 89.844f, 8.203f, 4.688f, -22f),
            )),
            PoseAnchors(57.031f, 39.844f, 20.313f, -13f, 72.656f, 64.453f, listOf(
                FootAnchor(37.891f, 89.453f, 8.203f, 4.688f, 22f),
                FootAnchor(64.844f, 87.891f, 9.766f, 5.859f, -32f),
            )),
            PoseAnchors(50.391f, 52.734f, 21.875f, -4f, 56.25f, 86.328f, listOf(
                FootAnchor(32.813f, 86.328f, 8.594f, 10.156f, -30f),
                FootAnchor(69.141f, 85.938f, 8.594f, 10.156f, 30f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 38.672f, 89.844f, listOf(
                FootAnchor(80.078f, 87.5f, 6.641f, 7.813f, 18f),
                FootAnchor(86.719f, 88.281f, 4.688f, 5.859f, 12f),
            )),
            PoseAnchors(52.734f, 42.578f, 20.313f, 11f, 26.172f, 53.906f, listOf(
                FootAnchor(41.406f, 91.016f, 8.594f, 4.297f, 0f),
                FootAnchor(61.328f, 91.016f, 8.594f, 4.297f, 0f),
            )),
        ),

        "male-tuxedo" to listOf(
            PoseAnchors(50.781f, 39.844f, 21.875f, 0f, 71.094f, 71.875f, listOf(
                FootAnchor(40.625f, 90.625f, 8.203f, 4.297f, 0f),
                FootAnchor(60.156f, 90.625f, 8.203f, 4.297f, 0f),
            )),
            PoseAnchors(42.969f, 40.234f, 20.313f, 11f, 71.875f, 71.875f, listOf(
                FootAnchor(36.328f, 86.719f, 9.375f, 6.25f, 40f),
                FootAnchor(62.891f, 89.844f, 8.203f, 4.688f, -22f),
            )),
            PoseAnchors(57.031f, 39.844f, 20.313f, -13f, 72.656f, 64.453f, listOf(
                FootAnchor(37.891f, 89.453f, 8.203f, 4.688f, 22f),
                FootAnchor(64.844f, 87.891f, 9.766f, 5.859f, -32f),
            )),
            PoseAnchors(50.391f, 52.734f, 21.875f, -4f, 56.25f, 86.328f, listOf(
                FootAnchor(32.813f, 86.328f, 8.594f, 10.156f, -30f),
                FootAnchor(69.141f, 85.938f, 8.594f, 10.156f, 30f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 38.672f, 89.844f, listOf(
                FootAnchor(80.078f, 87.5f, 6.641f, 7.813f, 18f),
                FootAnchor(86.719f, 88.281f, 4.688f, 5.859f, 12f),
            )),
            PoseAnchors(52.734f, 42.578f, 20.313f, 11f, 26.172f, 53.906f, listOf(
                FootAnchor(41.406f, 91.016f, 8.594f, 4.297f, 0f),
                FootAnchor(61.328f, 91.016f, 8.594f, 4.297f, 0f),
            )),
        ),

        "female-street-hoodie" to listOf(
            PoseAnchors(47.266f, 36.328f, 21.484f, 0f, 70.703f, 67.188f, listOf(
                FootAnchor(40.234f, 90.625f, 7.813f, 4.297f, 0f),
                FootAnchor(55.469f, 90.625f, 7.813f, 4.297f, 0f),
            )),
            PoseAnchors(43.75f, 37.5f, 20.703f, 9f, 69.922f, 70.703f, listOf(
                FootAnchor(32.422f, 87.109f, 9.375f, 7.031f, 40f),
                FootAnchor(59.766f, 90.234f, 7.813f, 4.688f, -24f),
            )),
            PoseAnchors(49.609f, 36.328f, 21.484f, 0f, 71.875f, 66.406f, listOf(
                FootAnchor(35.938f, 89.453f, 7.813f, 4.688f, 30f),
                FootAnchor(66.797f, 88.281f, 9.766f, 6.25f, -32f),
            )),
            PoseAnchors(46.875f, 50f, 21.875f, 5f, 52.734f, 85.938f, listOf(
                FootAnchor(28.906f, 86.328f, 9.375f, 10.156f, -35f),
                FootAnchor(64.844f, 86.328f, 9.375f, 10.156f, 35f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 40.234f, 89.844f, listOf(
                FootAnchor(89.063f, 85.156f, 5.859f, 8.203f, 5f),
            )),
            PoseAnchors(45.703f, 36.328f, 20.703f, 14f, 73.828f, 49.609f, listOf(
                FootAnchor(42.578f, 91.016f, 8.594f, 4.297f, 0f),
                FootAnchor(67.578f, 89.453f, 8.594f, 5.469f, -18f),
            )),
        ),

        "female-tee-jeans" to listOf(
            PoseAnchors(47.266f, 36.328f, 21.484f, 0f, 70.703f, 67.188f, listOf(
                FootAnchor(40.234f, 90.625f, 7.813f, 4.297f, 0f),
                FootAnchor(55.469f, 90.625f, 7.813f, 4.297f, 0f),
            )),
            PoseAnchors(43.75f, 37.5f, 20.703f, 9f, 69.922f, 70.703f, listOf(
                FootAnchor(32.422f, 87.109f, 9.375f, 7.031f, 40f),
                FootAnchor(59.766f, 90.234f, 7.813f, 4.688f, -24f),
            )),
            PoseAnchors(49.609f, 36.328f, 21.484f, 0f, 71.875f, 66.406f, listOf(
                FootAnchor(35.938f, 89.453f, 7.813f, 4.688f, 30f),
                FootAnchor(66.797f, 88.281f, 9.766f, 6.25f, -32f),
            )),
            PoseAnchors(46.875f, 50f, 21.875f, 5f, 52.734f, 85.938f, listOf(
                FootAnchor(30.078f, 86.719f, 8.984f, 9.766f, -25f),
                FootAnchor(63.672f, 86.719f, 8.984f, 9.766f, 25f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 40.234f, 89.844f, listOf(
                FootAnchor(83.984f, 87.891f, 6.25f, 7.422f, 12f),
                FootAnchor(89.453f, 83.594f, 5.078f, 6.641f, -10f),
            )),
            PoseAnchors(45.703f, 36.328f, 20.703f, 14f, 73.828f, 49.609f, listOf(
                FootAnchor(44.922f, 91.016f, 8.203f, 4.297f, 0f),
                FootAnchor(66.406f, 87.891f, 8.203f, 5.859f, -20f),
            )),
        ),

        "female-tracksuit" to listOf(
            PoseAnchors(47.266f, 36.328f, 21.484f, 0f, 70.703f, 67.188f, listOf(
                FootAnchor(40.234f, 90.625f, 7.813f, 4.297f, 0f),
                FootAnchor(55.469f, 90.625f, 7.813f, 4.297f, 0f),
            )),
            PoseAnchors(43.75f, 37.5f, 20.703f, 9f, 69.922f, 70.703f, listOf(
                FootAnchor(32.422f, 87.109f, 9.375f, 7.031f, 40f),
                FootAnchor(59.766f, 90.234f, 7.813f, 4.688f, -24f),
            )),
            PoseAnchors(49.609f, 36.328f, 21.484f, 0f, 71.875f, 66.406f, listOf(
                FootAnchor(35.938f, 89.453f, 7.813f, 4.688f, 30f),
                FootAnchor(66.797f, 88.281f, 9.766f, 6.25f, -32f),
            )),
            PoseAnchors(46.875f, 50f, 21.875f, 5f, 52.734f, 85.938f, listOf(
                FootAnchor(30.078f, 86.719f, 8.984f, 9.766f, -25f),
                FootAnchor(63.672f, 86.719f, 8.984f, 9.766f, 25f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 40.234f, 89.844f, listOf(
                FootAnchor(83.984f, 87.891f, 6.25f, 7.422f, 12f),
                FootAnchor(89.453f, 83.594f, 5.078f, 6.641f, -10f),
            )),
            PoseAnchors(45.703f, 36.328f, 20.703f, 14f, 73.828f, 49.609f, listOf(
                FootAnchor(44.922f, 91.016f, 8.203f, 4.297f, 0f),
                FootAnchor(66.406f, 87.891f, 8.203f, 5.859f, -20f),
            )),
        ),

        "female-wedding-dress" to listOf(
            PoseAnchors(47.266f, 38.281f, 21.484f, 0f, 70.703f, 67.188f, listOf(
                FootAnchor(40.625f, 90.234f, 7.422f, 5.078f, 0f),
                FootAnchor(54.688f, 90.234f, 7.422f, 5.078f, 0f),
            )),
            PoseAnchors(43.75f, 37.5f, 20.703f, 9f, 69.922f, 70.703f, listOf(
                FootAnchor(33.594f, 87.109f, 9.375f, 7.031f, 35f),
                FootAnchor(58.984f, 90.234f, 7.422f, 4.688f, -20f),
            )),
            PoseAnchors(49.609f, 36.328f, 21.484f, 0f, 71.875f, 66.406f, listOf(
                FootAnchor(37.109f, 89.453f, 7.422f, 5.078f, 25f),
                FootAnchor(64.453f, 87.891f, 9.766f, 6.641f, -30f),
            )),
            PoseAnchors(46.875f, 46.484f, 21.875f, 5f, 52.734f, 85.938f, listOf(
                FootAnchor(30.078f, 86.719f, 9.375f, 10.156f, -30f),
                FootAnchor(62.5f, 86.719f, 9.375f, 10.156f, 30f),
            )),
            PoseAnchors(35.156f, 70.313f, 23.047f, -32f, 40.234f, 89.844f, listOf(
                FootAnchor(84.375f, 87.109f, 7.031f, 7.813f, 25f),
                FootAnchor(89.844f, 82.422f, 5.859f, 7.813f, -15f),
            )),
            PoseAnchors(45.703f, 40.625f, 20.703f, 14f, 73.828f, 55.859f, listOf(
                FootAnchor(46.094f, 90.625f, 8.594f, 4.688f, 0f),
                FootAnchor(64.063f, 86.719f, 8.594f, 6.641f, -20f),
            )),
        ),

        "male-base" to listOf(
            PoseAnchors(51.172f, 42.969f, 21.094f, 0f, 70.313f, 73.438f, listOf(
                FootAnchor(41.797f, 91.406f, 8.203f, 5.078f, 0f),
                FootAnchor(60.156f, 91.406f, 8.203f, 5.078f, 0f),
            )),
            PoseAnchors(42.188f, 43.75f, 19.922f, 10f, 70.313f, 73.047f, listOf(
                FootAnchor(36.328f, 87.891f, 9.766f, 7.813f, 35f),
                FootAnchor(61.328f, 90.625f, 8.203f, 5.859f, -20f),
            )),
            PoseAnchors(55.469f, 42.969f, 20.313f, -11f, 67.188f, 67.578f, listOf(
                FootAnchor(37.5f, 91.016f, 8.203f, 5.469f, 20f),
                FootAnchor(60.156f, 88.672f, 10.156f, 7.422f, -30f),
            )),
            PoseAnchors(51.172f, 48.828f, 21.875f, -6f, 56.641f, 79.688f, listOf(
                FootAnchor(34.375f, 78.906f, 8.984f, 10.156f, -25f),
                FootAnchor(69.141f, 78.906f, 8.984f, 10.156f, 25f),
            )),
            PoseAnchors(39.844f, 59.375f, 23.047f, -30f, 42.188f, 77.734f, listOf(
                FootAnchor(76.172f, 74.609f, 8.203f, 8.203f, 18f),
                FootAnchor(85.938f, 76.172f, 5.859f, 7.031f, 0f),
            )),
            PoseAnchors(50f, 37.109f, 20.703f, 9f, 26.172f, 50.781f, listOf(
                FootAnchor(38.672f, 85.156f, 8.594f, 5.078f, 0f),
                FootAnchor(57.813f, 84.766f, 8.594f, 5.078f, 0f),
            )),
        ),

        "female-base" to listOf(
            PoseAnchors(49.219f, 39.453f, 21.484f, 0f, 70.703f, 69.141f, listOf(
                FootAnchor(43.75f, 91.797f, 8.203f, 5.469f, 0f),
                FootAnchor(57.813f, 91.797f, 8.203f, 5.469f, 0f),
            )),
            PoseAnchors(43.75f, 40.625f, 20.703f, 9f, 70.313f, 71.875f, listOf(
                FootAnchor(33.984f, 89.063f, 9.766f, 8.203f, 40f),
                FootAnchor(60.547f, 91.016f, 7.813f, 5.859f, -24f),
            )),
            PoseAnchors(49.609f, 39.844f, 21.484f, 0f, 71.484f, 70.313f, listOf(
                FootAnchor(36.328f, 90.234f, 8.203f, 6.641f, 25f),
                FootAnchor(63.672f, 89.063f, 10.156f, 7.813f, -32f),
            )),
            PoseAnchors(47.656f, 44.141f, 21.875f, 9f, 52.734f, 78.906f, listOf(
                FootAnchor(30.859f, 79.297f, 9.375f, 10.156f, -35f),
                FootAnchor(64.453f, 79.688f, 9.766f, 9.766f, 35f),
            )),
            PoseAnchors(35.156f, 58.594f, 23.047f, -32f, 40.234f, 76.953f, listOf(
                FootAnchor(82.422f, 74.609f, 8.594f, 8.203f, 8f),
                FootAnchor(89.063f, 73.047f, 5.078f, 7.031f, 0f),
            )),
            PoseAnchors(44.922f, 32.813f, 20.703f, 12f, 72.266f, 47.656f, listOf(
                FootAnchor(43.359f, 85.156f, 8.594f, 5.469f, 0f),
                FootAnchor(62.891f, 81.641f, 8.984f, 8.203f, -20f),
            )),
        ),
    )
}
