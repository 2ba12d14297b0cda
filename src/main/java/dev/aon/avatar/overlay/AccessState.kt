/*
 * Three access outcomes, each carrying a Korean label for display.
 */
package dev.aon.avatar.overlay

internal enum class AccessState(val label: String) {
    ALLOWED("허용됨"),
    REQUIRED("설정 필요"),
    UNKNOWN("확인 불가")
}
