/*
 * Runs one-second countdowns keyed by a string tag and pushes every tick to a shared list of
 * listeners on the main thread. countdown starts a countdown unless one under that tag is still
 * live, and stores its Disposable in countDownMap. The entry is removed when the count reaches 0.
 * cancel disposes it early. Listeners are not tied to a tag, so each listener receives ticks from
 * every running countdown. A process-wide instance is reached through the lazy instance property.
 */
package lxw.dtl.common.baseRx

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RxCountDown {
    /**
     * Maps a tag to the subscription of its countdown; an entry stays after cancel, but a disposed
     * entry no longer blocks a new countdown.
     */
    private val countDownMap: HashMap<String, Disposable> = HashMap()
    private val list: MutableList<RxCountDown.CountDownListener>

    interface CountDownListener {
        fun call(t: Int)
    }

    init {
        this.list = ArrayList()
    }

    /**
     * Removing first keeps a listener from being registered twice, so it is called once per tick.
     */
    fun addListener(listener: RxCountDown.CountDownListener) {
        list.remove(listener)
        list.add(listener)
    }

    fun removeListener(listener: RxCountDown.CountDownListener) {
        list.remove(listener)
    }

    /**
     * Returns true, and starts nothing, when the tag's countdown is still live; otherwise starts a
     * new one and returns false. A negative t is clamped to 0, which emits a single 0.
     */
    fun countdown(t: Int, tag: String): Boolean {
        val countTime: Int = if (t < 0) 0 else t
        if (countDownMap.containsKey(tag)) {
            val disposable = this.countDownMap[tag]
            if (disposable != null && !disposable.isDisposed) {
                return true
            }
        }

        // Emits countTime down to 0, then completes. For example, t = 3 emits 3, 2, 1, 0: four
        // ticks, hence take(countTime + 1). The ticks are one second apart.
        val observable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map { countTime - it.toInt() }
                .take((countTime + 1).toLong())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = observable.subscribe( { count ->
            if (count <= 0) {
                // Freeing the tag at 0 lets the next countdown call with the same tag start again
                // at once.
                countDownMap.remove(tag)
            }

            // Every listener receives the count; the tag is not passed, so listeners cannot tell
            // which countdown ticked.
            for (listener in list) {
                listener.call(count)
            }
        })

        this.countDownMap[tag] = disposable
        return false
    }

    /**
     * Disposing stops further ticks, so listeners never see 0 and the map entry is left in place,
     * though disposed.
     */
    fun cancel(tag: String) {
        val disposable = countDownMap[tag]
        if (disposable != null) {
            disposable.dispose()
        }
    }

    companion object {
        private var sInstance: RxCountDown? = null

        /**
         * Lazily creates the shared instance, checking again inside the lock so that two threads
         * racing here create only one.
         */
        @JvmStatic
        val instance: RxCountDown
            get() {
                if (sInstance == null) {
                    synchronized(this) { if (sInstance == null) sInstance = RxCountDown() }
                }

                return sInstance!!
            }
    }
}
