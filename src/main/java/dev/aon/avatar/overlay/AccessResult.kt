/*
 * Pairs an access state with a detail text describing it.
 */
package dev.aon.avatar.overlay

internal data class AccessResult(
    val state: AccessState,
    val detail: String
)
