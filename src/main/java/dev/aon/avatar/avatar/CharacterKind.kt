/*
 * Character kinds with a stored string and label; fromSaved yields null for unknown values.
 */
package dev.aon.avatar.avatar

enum class CharacterKind(val savedValue: String, val label: String) {
    MALE("male", "남자 꼭두"),
    FEMALE("female", "여자 꼭두");

    companion object {
        fun fromSaved(value: String?) = entries.firstOrNull { it.savedValue == value }
    }
}
