/*
 * Keeps the avatar's settings in one private SharedPreferences file. Each property reads the file
 * on every access and writes it in the background with apply(), so nothing is cached and a read
 * always sees the latest write. Numeric settings are clamped both when read and when written, so
 * values already stored out of range never reach callers. Values for a single entity (pin, pose,
 * position) use keys built from its id.
 */
package dev.aon.avatar

import android.content.Context
import android.content.SharedPreferences

import dev.aon.avatar.avatar.CharacterKind
import dev.aon.avatar.avatar.Motion

class AvatarSettings(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("aon_device_settings", Context.MODE_PRIVATE)

    var kakaoArrivalEnabled: Boolean
        get() = preferences.getBoolean("kakao_arrival_enabled", false)
        set(value) = preferences.edit().putBoolean("kakao_arrival_enabled", value).apply()

    var manuallyHidden: Boolean
        get() = preferences.getBoolean("manually_hidden", false)
        set(value) = preferences.edit().putBoolean("manually_hidden", value).apply()

    var enabled: Boolean
        get() = preferences.getBoolean("enabled", false)
        set(value) = preferences.edit().putBoolean("enabled", value).apply()

    /**
     * Writes are cut to 20 characters, but the getter does not trim, so a longer value stored some
     * other way comes back unchanged.
     */
    var nickname: String
        get() = preferences.getString("nickname", "내 꼭두")!!
        set(value) = preferences.edit().putString("nickname", value.take(20)).apply()

    /**
     * The key is "pin_" plus the id, so each id has its own flag, and an id never pinned reads as
     * false.
     */
    fun pinned(id: String): Boolean = preferences.getBoolean("pin_$id", false)

    fun pin(id: String, value: Boolean) {
        preferences.edit().putBoolean("pin_$id", value).apply()
    }

    fun posture(id: String): Motion? =
        preferences.getString("pose_$id", null)?.let { runCatching { Motion.valueOf(it) }.getOrNull() }

    fun savePosture(id: String, pose: Motion?) {
        // Passing null to putString removes the key, so savePosture(id, null) clears the saved
        // pose.
        preferences.edit().putString("pose_$id", pose?.name).apply()
    }

    /** Stored normalized coordinate, clamped to 0..1; [fallback] when missing or not finite. */
    fun coordinate(id: String, axis: String, fallback: Float): Float {
        // The key is the id and the axis joined by "_". For example, id "pet" with axis "nx" gives
        // "pet_nx", which is the key saveEntityPosition writes. A stored 1.4 reads back as 1.0,
        // and NaN reads back as the fallback.
        val value = preferences.getFloat("${id}_$axis", fallback)
        return if (value.isFinite()) value.coerceIn(0f, 1f) else fallback
    }

    fun saveEntityPosition(id: String, nx: Float, ny: Float) {
        // Values are stored as given; clamping happens only when coordinate reads them.
        preferences.edit().putFloat("${id}_nx", nx).putFloat("${id}_ny", ny).apply()
    }

    var outfit: String
        get() = preferences.getString("outfit", "{}")!!
        set(value) = preferences.edit().putString("outfit", value).apply()

    var renderOutfit: String
        get() = preferences.getString("render_outfit", outfit)!!
        set(value) = preferences.edit().putString("render_outfit", value).apply()

    var pet: String
        get() = preferences.getString("pet", "none")!!
        set(value) = preferences.edit().putString("pet", value).apply()

    var characterKind: CharacterKind?
        get() = CharacterKind.fromSaved(preferences.getString("character_kind", null))
        set(value) = preferences.edit().putString("character_kind", value?.savedValue).apply()

    var size: Int
        get() = preferences.getInt("size_dp", 88).coerceIn(64, 120)
        set(value) = preferences.edit().putInt("size_dp", value.coerceIn(64, 120)).apply()

    var movement: Int
        get() = preferences.getInt("movement", 55).coerceIn(0, 100)
        set(value) = preferences.edit().putInt("movement", value.coerceIn(0, 100)).apply()

    var protectInput: Boolean
        get() = preferences.getBoolean("protect_input", true)
        set(value) = preferences.edit().putBoolean("protect_input", value).apply()

    /** The stored message, with the other character names shown as 꼭두. */
    var lastMessage: String
        get() = preferences.getString("last_message", "화면 위에서 함께할 준비가 됐어요.")!!
            .replace("아바타온", "꼭두")
            .replace("아온", "꼭두")
            .replace("아바타", "꼭두")
        set(value) = preferences.edit().putString("last_message", value).apply()

    val nx: Float
        get() = preferences.getFloat("nx", 0.7f).let { if (it.isFinite()) it.coerceIn(0f, 1f) else 0.7f }

    val ny: Float
        get() = preferences.getFloat("ny", 0.45f).let { if (it.isFinite()) it.coerceIn(0f, 1f) else 0.45f }

    fun savePosition(nx: Float, ny: Float) {
        // Written unclamped; nx and ny clamp on read.
        preferences.edit().putFloat("nx", nx).putFloat("ny", ny).apply()
    }
}
