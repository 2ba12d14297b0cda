/*
 * Locates this app's notification listener component, checks whether the user has granted it
 * access, and opens the matching settings screen. From Android 8.1 the check asks
 * NotificationManager; on older versions it reads the secure settings list.
 */
package dev.aon.avatar.notifications

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

object KakaoNotificationAccess {
    fun component(context: Context): ComponentName = ComponentName(
        context,
        KakaoNotificationListener::class.java,
    )

    /**
     * Any exception thrown by either check is reported as not granted.
     */
    fun granted(context: Context): Boolean = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            context.getSystemService(NotificationManager::class.java)
                .isNotificationListenerAccessGranted(component(context))
        } else {
            // The setting holds flattened component names separated by colons.
            Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                ?.split(':')
                ?.mapNotNull { ComponentName.unflattenFromString(it) }
                ?.contains(component(context)) == true
        }
    }.getOrDefault(false)

    // Tries the detail screen for this listener first, then the general listener settings.
    fun open(context: Context): Boolean {
        val candidates = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                        .putExtra(
                            Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                            component(context).flattenToString(),
                        ),
                )
            }
            add(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }

        // Stops at the first intent that starts without throwing; returns false if none of them
        // start.
        return candidates.any { intent ->
            runCatching { context.startActivity(intent) }.isSuccess
        }
    }
}
