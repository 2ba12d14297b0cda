/*
 * Unit tests for AvatarEngine on a 200 by 100 area with a seeded Random, so each run with the same
 * seed takes the same walks. They cover the posture cycle, clamped dragging, walking speed and
 * direction, and the pinned and zero-movement cases. Each test reads x, y, motion and facing after
 * calls to tick.
 */
package dev.aon.avatar.avatar

import kotlin.math.abs
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AvatarEngineTest {
    /**
     * The pinned test expects resize with .5f, .5f to start the engine at (100, 50), the middle of
     * the area.
     */
    private fun engine(seed: Int = 7) = AvatarEngine(Random(seed)).apply { resize(Area(0f, 0f, 200f, 100f), .5f, .5f) }

    /** Ticks until the engine walks, and returns the x it walked from. */
    private fun AvatarEngine.untilWalking(): Float {
        // x is read before each tick, so the value returned is where the walk began; 1,000 ticks
        // of .1 is the limit before the helper gives up.
        repeat(1_000) { val from = x; tick(.1f); if (motion == Motion.WALK) return from }
        throw AssertionError("never walked")
    }

    @Test
    fun postureCyclesAndHolds() {
        val engine = engine()
        // Five cycles give SIT, LIE, SLEEP, IDLE, SIT, so the cycle wraps after four postures.
        val seen = List(5) { engine.cyclePosture(); engine.posture }
        assertEquals(listOf(Motion.SIT, Motion.LIE, Motion.SLEEP, Motion.IDLE, Motion.SIT), seen)
        // 200 ticks of .25 must not leave the chosen posture.
        repeat(200) { engine.tick(.25f) }
        assertEquals(Motion.SIT, engine.motion)
        // WALK is a motion but not a posture, so selecting it is refused.
        assertThrows(IllegalArgumentException::class.java) { engine.selectPosture(Motion.WALK) }
    }

    @Test
    fun dragIsClampedFrozenAndReleasedToThePosture() {
        val engine = engine()
        // (-50, 500) is clamped to the area's edges, giving (0, 100).
        engine.dragTo(-50f, 500f)
        assertEquals(Motion.DRAG, engine.motion)
        assertEquals(0f to 100f, engine.x to engine.y)
        // Even a long tick does not end a drag; only release does.
        engine.tick(10f)
        assertEquals(Motion.DRAG, engine.motion)
        engine.release()
        assertEquals(Motion.IDLE, engine.motion)
        engine.selectPosture(Motion.SLEEP)
        engine.dragTo(10f, 10f); engine.release()
        assertEquals(Motion.SLEEP, engine.motion)
        // 10 / 200 = .05 and 10 / 100 = .1, so the normalized values divide by the area's width
        // and height.
        assertEquals(.05f to .1f, engine.normalizedX() to engine.normalizedY())
    }

    @Test
    fun walksTowardsItsTargetAtItsSpeedAndStops() {
        val engine = engine().apply { movement = 1f }
        engine.untilWalking()
        var steps = 0
        while (engine.motion == Motion.WALK) {
            val (x, y) = engine.x to engine.y
            engine.tick(.1f)
            if (engine.motion == Motion.WALK) {
                // At movement 1 each .1 tick covers 4.2, that is 42 per unit of time; with
                // powerSave the same tick covers 2.1.
                assertEquals(4.2f, kotlin.math.hypot(engine.x - x, engine.y - y), .01f)
                // The sign of facing matches the horizontal step, or the step is zero.
                assertTrue((engine.x - x) * engine.facing >= 0f)
            }
            steps++
        }
        assertTrue(steps > 1)
        assertEquals(Motion.IDLE, engine.motion)

        val slow = engine(3).apply { movement = 1f }
        slow.untilWalking()
        val (x, y) = slow.x to slow.y
        slow.tick(.1f, powerSave = true)
        assertEquals(2.1f, kotlin.math.hypot(slow.x - x, slow.y - y), .01f)
    }

    @Test
    fun aPinnedOrStillEngineDoesNotMove() {
        val pinned = engine().apply { movement = 1f; pinned = true }
        pinned.untilWalking()
        repeat(20) { pinned.tick(.1f) }
        // A pinned engine stays at its start of (100, 50) even while its motion is WALK.
        assertEquals(100f to 50f, pinned.x to pinned.y)

        val still = engine().apply { movement = 0f }
        // With movement 0 the engine never enters WALK across 600 ticks.
        repeat(600) { still.tick(.1f); assertTrue(still.motion != Motion.WALK) }
        assertTrue(abs(still.x - 100f) < .001f)
    }
}
