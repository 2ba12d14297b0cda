/*
 * Holds one update release's metadata and decides whether updating is mandatory.
 */
package dev.aon.avatar.updates

data class UpdateRelease(
    val versionCode: Int,
    val versionName: String,
    val packageName: String,
    val channel: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val minSupported: Int,
    val notes: List<String>,
) {
    /**
     * Strict comparison: a minSupported of 40 makes version 39 required, but not version 40.
     */
    fun required(current: Int): Boolean = current < minSupported
}
