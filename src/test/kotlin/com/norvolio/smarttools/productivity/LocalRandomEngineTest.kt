/*
 * Checks LocalRandomEngine with a seeded Random(7), so the draws repeat from run to run. A range
 * works in either order, lottery draws are distinct and ascending within 1 to the given top, and
 * specs that cannot be met throw IllegalArgumentException. Results are also stored, so a new
 * engine reads them back newest first.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.pd.LocalRandomEngine
import com.norvolio.smarttools.pd.RandomSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LocalRandomEngineTest {

    private val engine = LocalRandomEngine(RuntimeEnvironment.getApplication(), Random(7))

    @Test
    fun aRangeGivenBackwardsIsDrawnBetweenItsEndsBothIncluded() {
        // With this seed, 300 draws from Number(3, 1) reach each of 1, 2 and 3 and nothing else.
        val seen = (1..300).map { engine.generate(RandomSpec.Number(3, 1)).values.single() }.toSet()
        assertEquals(setOf(1, 2, 3), seen)
    }

    @Test
    fun lotteryNumbersAreDistinctAndAscending() {
        val draw = engine.generate(RandomSpec.Lottery(6, 7)).values
        assertEquals(6, draw.toSet().size)
        assertEquals(draw.sorted(), draw)
        assertTrue(draw.all { it in 1..7 })
    }

    @Test
    fun impossibleDrawsAreRefused() {
        // A list of only blank entries leaves nothing to pick, and 8 distinct numbers cannot be
        // drawn from 1 to 7.
        assertThrows(IllegalArgumentException::class.java) { engine.generate(RandomSpec.ListPick(listOf(" ", ""))) }
        assertThrows(IllegalArgumentException::class.java) { engine.generate(RandomSpec.Lottery(8, 7)) }
    }

    @Test
    fun recentResultsOutliveTheEngineNewestFirst() {
        engine.generate(RandomSpec.Coin)
        val pick = engine.generate(RandomSpec.ListPick(listOf("a", "b")))
        val reread = LocalRandomEngine(RuntimeEnvironment.getApplication()).recent()
        // A fresh engine made without a Random reads the same history, with the latest pick first
        // and the coin toss after it.
        assertEquals(listOf(pick, reread[1]), reread)
        assertTrue(reread[1].spec == RandomSpec.Coin)
    }
}
