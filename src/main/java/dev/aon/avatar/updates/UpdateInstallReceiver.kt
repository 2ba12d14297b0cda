package dev.aon.avatar.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the install session's result that DirectUpdates.install asks PackageInstaller to send. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = DirectUpdates.installResult(context, intent)
}
