/*
 * A new pipeline is created on each connection, stamped with the wall time of that connection, and
 * posted notifications are forwarded to it. On disconnect or destroy the listener drops the
 * pipeline, clears the bridge flag and calls the dismiss callback.
 */
package dev.aon.avatar.notifications

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class KakaoNotificationListener : NotificationListenerService() {
    private var pipeline: KakaoNotificationPipeline? = null

    override fun onListenerConnected() {
        super.onListenerConnected()
        pipeline = KakaoNotificationPipeline(this, System.currentTimeMillis())
        KakaoArrivalBridge.connected = true
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Notifications posted while no pipeline exists are ignored.
        pipeline?.posted(sbn)
    }

    override fun onListenerDisconnected() {
        disconnected()
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        disconnected()
        super.onDestroy()
    }

    /**
     * Runs on both disconnect and destroy, so dismiss can be invoked twice.
     */
    private fun disconnected() {
        pipeline = null
        KakaoArrivalBridge.connected = false
        KakaoArrivalBridge.dismiss?.invoke()
    }
}
