/*
 * Renders the same score board twice at width 1920, with only the right score changed, and checks
 * a fixed 691x98 bitmap and that the two differ in pixels.
 */
package com.zalsanix.rec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScoreBurnerTest {
    @Test
    fun drawsTheScoreItIsGiven() {
        val d = ScoreBurner.ScoreData("Red", "A/B", 11, "Blue", "C/D", 9, leftServing = true)
        val burner = ScoreBurner()
        val a = burner.render(d, 1920)
        val b = burner.render(d.copy(rightScore = 10), 1920)
        assertEquals(691 to 98, a.width to a.height)
        assertFalse(a.sameAs(b))
    }
}
