/*
 * Tests RxBus delivery through RxBusManager and through a fragment's own subscriptions. Events are
 * posted from a worker thread so the test can tell whether a subscriber runs on the poster's
 * thread or on the main looper.
 */
package lxw.dtl.common.baseRx

import android.os.Looper
import io.reactivex.functions.Consumer
import lxw.dtl.common.baseUI.StackFragment
import lxw.dtl.common.event.DownloadEvent
import lxw.dtl.common.hostFragment
import lxw.dtl.common.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RxBusTest {
    /**
     * Starts the thread and joins it, so post has returned before the test goes on; main-thread
     * deliveries still wait for idleMain.
     */
    private fun postFromBackground(event: Any) = Thread { RxBus.getInstance().post(event) }.run {
        start()
        join()
    }

    @Test
    fun postReachesSubscribersOfItsClassOnlyUntilClear() {
        val manager = RxBusManager.newInstance()
        val onPoster = mutableListOf<Pair<DownloadEvent, Boolean>>()
        val onMain = mutableListOf<Pair<DownloadEvent, Boolean>>()
        val others = mutableListOf<String>()
        val isMain = { Looper.myLooper() == Looper.getMainLooper() }
        manager.toObservable(DownloadEvent::class.java, Consumer { onPoster += it to isMain() })
        // The third argument true asks for delivery on the main thread; each consumer records
        // which thread it ran on.
        manager.toObservable(DownloadEvent::class.java, Consumer { onMain += it to isMain() }, true)
        manager.toObservable(String::class.java, Consumer { others += it })
        val event = DownloadEvent().apply { status = DownloadEvent.DOWNLOAD_COMPLETE }

        postFromBackground(event)
        idleMain()
        assertEquals(listOf(event to false), onPoster)
        assertEquals(listOf(event to true), onMain)
        assertTrue(others.isEmpty())

        // After clear no subscription made through this manager receives anything, so both lists
        // stay at one entry.
        manager.clear()
        postFromBackground(DownloadEvent())
        idleMain()
        assertEquals(1, onPoster.size)
        assertEquals(1, onMain.size)
    }

    @Test
    fun fragmentSubscriptionsEndWithItsOnDestroy() {
        val fragment = StackFragment()
        val activity = hostFragment(fragment)
        val received = mutableListOf<DownloadEvent>()
        fragment.toObservable(DownloadEvent::class.java, Consumer { received += it })

        RxBus.getInstance().post(DownloadEvent())
        // Removing the fragment runs its onDestroy, so the second post must not reach the
        // consumer.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        RxBus.getInstance().post(DownloadEvent())

        assertEquals(1, received.size)
    }
}
