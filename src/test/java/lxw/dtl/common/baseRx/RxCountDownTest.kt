/*
 * Tests the shared RxCountDown instance: listeners receive the remaining count on the main thread,
 * one value per tick from the start value down to zero, and a running tag can be cancelled. Ticks
 * records the values and whether every call came on the main looper.
 */
package lxw.dtl.common.baseRx

import android.os.Looper
import lxw.dtl.common.awaitOnMain
import lxw.dtl.common.idleMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class Ticks : RxCountDown.CountDownListener {
    val values = mutableListOf<Int>()
    var onMainThread = true

    override fun call(t: Int) {
        // Stays false once any tick arrives off the main thread.
        onMainThread = onMainThread && Looper.myLooper() == Looper.getMainLooper()
        values += t
    }
}

@RunWith(RobolectricTestRunner::class)
class RxCountDownTest {
    private val countDown = RxCountDown.instance
    private val ticks = Ticks()

    /**
     * The instance is shared across tests, so the listener is removed after each one.
     */
    @After
    fun tearDown() = countDown.removeListener(ticks)

    @Test
    fun countdownTicksToZeroOnMainThenTheTagStartsAgain() {
        countDown.addListener(ticks)

        assertFalse(countDown.countdown(3, "ticks"))
        // Calling again with a tag that is still running returns true and starts no second
        // sequence, as the final list has no duplicates.
        assertTrue(countDown.countdown(3, "ticks"))
        awaitOnMain { ticks.values.isNotEmpty() }
        // Waiting before idling shows the ticks are spaced in time: after 300 ms only 3 has
        // arrived.
        Thread.sleep(300)
        idleMain()
        assertEquals(listOf(3), ticks.values)
        awaitOnMain { ticks.values.lastOrNull() == 0 }
        assertEquals(listOf(3, 2, 1, 0), ticks.values)
        assertTrue(ticks.onMainThread)

        // A negative start delivers a single 0 and returns false.
        assertFalse(countDown.countdown(-2, "ticks"))
        awaitOnMain { ticks.values.size == 5 }
        assertEquals(listOf(3, 2, 1, 0, 0), ticks.values)
    }

    @Test
    fun cancelStopsTheTicksAndARemovedListenerGetsNone() {
        val removed = Ticks()
        countDown.addListener(ticks)
        countDown.addListener(removed)
        countDown.removeListener(removed)

        assertFalse(countDown.countdown(1000, "cancel"))
        countDown.cancel("cancel")
        Thread.sleep(50)
        idleMain()
        assertTrue(ticks.values.isEmpty())

        assertFalse(countDown.countdown(1, "cancel"))
        awaitOnMain { ticks.values == listOf(1, 0) }
        assertTrue(removed.values.isEmpty())
    }
}
