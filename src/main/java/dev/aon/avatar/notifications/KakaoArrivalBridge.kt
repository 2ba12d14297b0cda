/*
 * Shared switch through which the listener reports its connection and arrival events.
 */
package dev.aon.avatar.notifications

internal object KakaoArrivalBridge {
    var connected: Boolean = false
        internal set
    var arrive: (() -> Unit)? = null
    var dismiss: (() -> Unit)? = null
}
