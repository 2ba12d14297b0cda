package dev.aon.avatar.overlay

/**
 * 순수 결정부 — 프레임워크 없이 순수 함수로 두었다.
 *
 * 모든 조건이 맞을 때만 보인다: 켜져 있고, 수동으로 숨기지 않았고, 화면이 켜져 있고, 잠금이 아니며,
 * 오버레이·사용 정보 접근이 허용되고, [home] 이 true 일 때.
 */
object VisibilityPolicy {
    /**
     * Any single false condition hides the view; conditions have no precedence.
     */
    @Suppress("LongParameterList")
    fun visible(
        enabled: Boolean,
        manuallyHidden: Boolean,
        interactive: Boolean,
        locked: Boolean,
        overlayAllowed: Boolean,
        usageAllowed: Boolean,
        home: Boolean,
    ): Boolean = enabled && !manuallyHidden && interactive && !locked && overlayAllowed && usageAllowed && home
}
