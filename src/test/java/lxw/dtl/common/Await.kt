package lxw.dtl.common

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs what was posted to the main thread until done() holds; work on other threads gets time to finish.
 */
fun awaitOnMain(timeoutMillis: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
