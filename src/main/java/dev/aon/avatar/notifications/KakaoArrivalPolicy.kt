/*
 * Decides whether a posted notification counts as a new message arrival. It filters by package,
 * kind and post time, drops repeated fingerprints, and spaces out accepted arrivals. The post time
 * is checked against nowWall, while dedupe and cooldown use now.
 */
package dev.aon.avatar.notifications

import android.app.Notification

internal class KakaoArrivalPolicy(
    private val connectedAt: Long,
) {
    private val seen = mutableMapOf<String, Long>()
    private var lastArrival: Long? = null

    fun accept(
        packageName: String,
        fingerprint: String,
        postedAt: Long,
        nowWall: Long,
        now: Long,
        category: String?,
        summary: Boolean,
        ongoing: Boolean,
        eligible: Boolean,
    ): Boolean {
        if (packageName != PACKAGE) return false
        if (summary || ongoing || (category != null && category != Notification.CATEGORY_MESSAGE)) return false
        // Only notifications posted after connecting and close to the current wall time count.
        if (postedAt < connectedAt || postedAt < nowWall - 15_000L || postedAt > nowWall + 2_000L) return false
        // Remember fingerprints for five minutes, keeping at most 256 of them.
        seen.entries.removeAll { now - it.value > 300_000L }
        if (seen.containsKey(fingerprint)) return false
        // The fingerprint is recorded before the eligibility check, so an ineligible notification
        // still blocks its own repeats.
        seen[fingerprint] = now
        // mutableMapOf keeps insertion order, so the first key is the oldest entry.
        while (seen.size > 256) seen.remove(seen.keys.first())
        if (!eligible) return false
        val last = lastArrival
        // For example, an arrival at now = 10000 blocks further arrivals until 18000.
        if (last != null && now - last < COOLDOWN_MS) return false
        lastArrival = now
        return true
    }

    companion object {
        const val PACKAGE = "com.kakao.talk"
        const val MESSAGE = "메시지가 도착했습니다."
        const val COOLDOWN_MS = 8_000L
    }
}
