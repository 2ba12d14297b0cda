/*
 * Decides whether a newly posted notification from the package named by KakaoArrivalPolicy.PACKAGE
 * should trigger an arrival. posted() stops early unless the setting and notification access are
 * both on. It then checks whether the overlay is showing on an awake, unlocked screen with no
 * interruption filter, and hashes the notification key and post time into a fingerprint. It passes
 * these, with both clocks and several flags, to a single policy that is kept for the pipeline's
 * lifetime. It fires the bridge callback only when the policy accepts.
 */
package dev.aon.avatar.notifications

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import dev.aon.avatar.AvatarSettings
import dev.aon.avatar.overlay.AvatarOverlayService
import java.security.MessageDigest

internal class KakaoNotificationPipeline(
    private val context: Context,
    connectedAt: Long
) {
    /**
     * Built once per pipeline, so any state the policy keeps carries across every posted() call.
     */
    private val policy = KakaoArrivalPolicy(connectedAt)

    fun posted(sbn: StatusBarNotification) {
        if (sbn.packageName != KakaoArrivalPolicy.PACKAGE) return
        if (!AvatarSettings(context).kakaoArrivalEnabled || !KakaoNotificationAccess.granted(context)) return
        // All four checks must hold, so a do-not-disturb mode or a locked or dark screen makes
        // this false even while the overlay is visible.
        val foregroundHome = AvatarOverlayService.visible &&
            context.getSystemService(PowerManager::class.java).isInteractive &&
            !context.getSystemService(KeyguardManager::class.java).isKeyguardLocked &&
            context.getSystemService(NotificationManager::class.java).currentInterruptionFilter ==
                NotificationManager.INTERRUPTION_FILTER_ALL
        // The same key posted again with a new postTime gives a different fingerprint: 32 digest
        // bytes formatted as 64 lowercase hex characters.
        val fingerprint = "${sbn.key}:${sbn.postTime}".toByteArray(Charsets.UTF_8)
            .let(MessageDigest.getInstance("SHA-256")::digest)
            .joinToString("") { byte -> "%02x".format(byte) }
        val arriveNow = policy.accept(
            sbn.packageName,
            fingerprint,
            sbn.postTime,
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
            sbn.notification.category,
            sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0,
            sbn.isOngoing ||
                sbn.notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0,
            foregroundHome
        )
        // If no callback is registered, the accepted arrival is dropped without effect.
        if (arriveNow) KakaoArrivalBridge.arrive?.invoke()
    }

}
