package lxw.dtl.common

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs what was posted to the main thread until done() holds; work on other threads gets time to finish.
 */
fun awaitOnMain(timeoutMillis: Long = 15000, done: () -> Boolean) {
    // The deadline uses wall-clock time, so background threads keep running while this loop
    // sleeps.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives background threads time to post. idle() then runs whatever has reached
        // the main looper.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Adds the fragment to a started FragmentActivity, as an app's screen would. */
fun hostFragment(fragment: Fragment): FragmentActivity {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return activity
}
