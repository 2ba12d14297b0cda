/*
 * Immutable snapshot of update progress, defaulting to an idle phase with no release.
 */
package dev.aon.avatar.updates

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: UpdateRelease? = null,
    val progress: Int = 0,
    val message: String = "",
)
