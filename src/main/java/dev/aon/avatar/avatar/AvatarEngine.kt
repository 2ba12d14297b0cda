/*
 * Runs an avatar that moves inside an Area. tick advances time, counts down each motion's duration
 * and then picks the next motion at random, and during WALK it moves toward a target point.
 * Touches go through react, dragTo and release. selectPosture sets a resting motion that tick
 * keeps and returns to after other motions run out. The starting area has zero size, so resize has
 * to be called before any movement means something.
 */
package dev.aon.avatar.avatar

import kotlin.math.hypot
import kotlin.random.Random

/**
 * density scales the walking speed, and random is passed in so a seeded generator gives a
 * repeatable sequence.
 */
class AvatarEngine(private val random: Random = Random.Default, private val density: Float = 1f) {
    var motion = Motion.IDLE; private set
    var posture: Motion? = null; private set
    var x = 0f; private set
    var y = 0f; private set
    var phase = 0f; private set
    var interactions = 0; private set
    var facing = 1f; private set
    var area = Area(0f, 0f, 0f, 0f); private set
    var pinned = false
    /**
     * Values are clamped to 0..1, NaN or infinity resets to .55, and 0 stops walking.
     */
    var movement = .55f
        set(value) { field = if (value.isFinite()) value.coerceIn(0f,1f) else .55f }
    /**
     * Seconds left in the current motion; when this reaches zero, tick picks the next motion.
     */
    private var remaining = 2f
    private var targetX = 0f
    private var targetY = 0f
    /**
     * Seconds spent not walking; after more than 10, the next WALK heads for the nearer edge.
     */
    private var stationary = 0f

    fun resize(next: Area, nx: Float = normalizedX(), ny: Float = normalizedY()) {
        area = next
        // Keeps the same relative position, so nx .25 in an area from 0 to 400 gives x 100, and a
        // bad value falls back to the centre or to .45 down.
        x = area.left + (area.right - area.left) * (if (nx.isFinite()) nx else .5f).coerceIn(0f, 1f)
        y = area.top + (area.bottom - area.top) * (if (ny.isFinite()) ny else .45f).coerceIn(0f, 1f)
        // Clamps the old walk target so it stays inside the new area.
        targetX = area.x(targetX)
        targetY = area.y(targetY)
    }
    /**
     * A zero-width area reports .5 instead of dividing by zero.
     */
    fun normalizedX() = if (area.right == area.left) .5f else (x - area.left) / (area.right - area.left)
    fun normalizedY() = if (area.bottom == area.top) .45f else (y - area.top) / (area.bottom - area.top)
    fun react(next: Motion) { interactions++; enter(next) }
    fun selectPosture(next: Motion) { require(next in listOf(Motion.IDLE, Motion.SIT, Motion.LIE, Motion.SLEEP)); posture = next; enter(next) }
    /**
     * Steps IDLE, SIT, LIE, SLEEP and back to IDLE, and with no posture chosen yet the next one is
     * SIT.
     */
    fun cyclePosture() { val poses = listOf(Motion.IDLE, Motion.SIT, Motion.LIE, Motion.SLEEP); selectPosture(poses[(poses.indexOf(posture ?: Motion.IDLE)+1)%poses.size]); interactions++ }
    private fun enter(next: Motion) {
        motion = next; phase = 0f
        // WALK lasts 5 to 10 seconds and IDLE 2 to 4, while DRAG never runs out and ends only
        // through release.
        remaining = when (next) { Motion.WALK -> 5f + random.nextFloat() * 5f; Motion.IDLE -> 2f + random.nextFloat() * 2f; Motion.SIT, Motion.LIE -> 4f; Motion.SLEEP -> 12f; Motion.ROLL -> 1.2f; Motion.WAVE -> 1.6f; Motion.DRAG -> Float.POSITIVE_INFINITY; else -> 2.4f }
        if (next == Motion.WALK) {
            // 오래 멈춰 있었으면 가까운 가장자리로 걸어가요.
            targetX = if (stationary > 10f) {
                if (x < (area.left + area.right) / 2f) area.left else area.right
            } else area.left + random.nextFloat() * (area.right - area.left)
            targetY = area.top + random.nextFloat() * (area.bottom - area.top)
            facing = if (targetX >= x) 1f else -1f
            stationary = 0f
        }
    }
    fun dragTo(px: Float, py: Float) { if (px.isFinite() && py.isFinite()) { if (motion != Motion.DRAG) { interactions++; enter(Motion.DRAG) }; x = area.x(px); y = area.y(py) } }
    fun release() { if (motion == Motion.DRAG) { stationary = 0f; enter(posture ?: Motion.IDLE) } }
    fun tick(elapsedSeconds: Float, powerSave: Boolean = false) {
        // Time stops while dragging, so the avatar stays where the drag put it.
        if (!elapsedSeconds.isFinite() || elapsedSeconds <= 0f || motion == Motion.DRAG) return
        // Caps a long frame at .25 seconds so that one late tick cannot make a large jump.
        val dt = elapsedSeconds.coerceAtMost(.25f)
        phase += dt
        // 고른 자세를 유지하는 동안에는 다음 움직임으로 넘어가지 않아요.
        if (posture == motion) return
        remaining -= dt
        if (motion == Motion.WALK && movement > 0f && !pinned) {
            val dx = targetX - x; val dy = targetY - y; val distance = hypot(dx, dy)
            // For example, density 2, movement .5 and dt .1 give a step of 4.2 pixels, and power
            // save halves it.
            val step = density * 42f * movement * (if (powerSave) .5f else 1f) * dt
            // When the target is within one step or under 1 pixel away, the avatar switches to
            // IDLE instead of stepping past it.
            if (distance <= step || distance < 1f) enter(Motion.IDLE) else { x = area.x(x + dx / distance * step); y = area.y(y + dy / distance * step) }
        } else stationary += dt
        if (remaining <= 0f) {
            // A chosen posture is entered again whenever another motion runs out.
            posture?.let { enter(it); return }
            enter(when {
                stationary > 10f && movement > 0f -> Motion.WALK
                else -> when (random.nextInt(10)) { in 0..4 -> if (movement > 0f) Motion.WALK else Motion.IDLE; 5 -> Motion.SIT; 6 -> Motion.SLEEP; 7 -> Motion.ROLL; else -> Motion.IDLE }
            })
        }
    }
}
