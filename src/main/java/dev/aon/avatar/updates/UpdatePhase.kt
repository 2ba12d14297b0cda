/*
 * Lists the stages an update moves through, rendered by AppUpdates.
 */
package dev.aon.avatar.updates

enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, INSTALLING, CONFIRMATION, FAILED }
