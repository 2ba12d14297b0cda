/*
 * Reports whether the default home app is currently in the foreground by replaying usage events.
 * The first call after a reset scans the past day; later calls read only from just before the last
 * cursor, so the foreground package is tracked incrementally between calls. The home package is
 * re-resolved at most every 10 seconds. Missing usage access, a null query or any runtime
 * exception resets tracking and returns false.
 */
package dev.aon.avatar.overlay

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal class HomeDetector(private val context: Context) {
    private val usage = context.getSystemService(UsageStatsManager::class.java)
    private var foreground: String? = null
    private var cursor = 0L
    private var homePackage: String? = null
    private var homeChecked = 0L

    fun invalidate() { foreground = null; cursor = 0L }

    fun isHome(): Boolean {
        if (!allowed(context)) { invalidate(); return false }
        val now = System.currentTimeMillis()
        // Re-resolves when the clock has moved backwards, after 10 seconds, or while unknown; a
        // result of "android" counts as no home.
        if (now < cursor || now - homeChecked > 10_000L || homePackage == null) {
            homePackage = context.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo?.packageName?.takeIf { it != "android" }
            homeChecked = now
        }
        // Incremental reads go 10 seconds before the cursor so events near the previous boundary
        // are read again.
        val start = if (cursor == 0L || now < cursor) now - DAY else now - MARGIN
        try {
            val events = usage.queryEvents(start, now + 1) ?: run { invalidate(); return false }
            val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                when (event.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> foreground = event.packageName
                    // A pause clears the foreground only when it matches the app last resumed, so
                    // a late pause from an older app is ignored.
                    UsageEvents.Event.ACTIVITY_PAUSED ->
                        if (foreground == event.packageName) foreground = null
                }
            }
            cursor = now + 1
        } catch (e: RuntimeException) {
            invalidate(); return false
        }
        return foreground != null && foreground == homePackage
    }

    companion object {
        private const val DAY = 24L * 60L * 60L * 1_000L
        private const val MARGIN = 10_000L
        fun allowed(context: Context) = UsageAccess.read(context).state == AccessState.ALLOWED
    }
}
