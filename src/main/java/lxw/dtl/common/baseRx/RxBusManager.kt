/*
 * Gathers event-bus subscriptions for one owner into a single CompositeDisposable so one clear()
 * disposes all of them at once. Each instance is separate and made through newInstance;
 * BaseFragment keeps one per fragment and clears it in onDestroy.
 */
package lxw.dtl.common.baseRx

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class RxBusManager private constructor() {
    private val mCompositeSubscription: CompositeDisposable = CompositeDisposable()

    /**
     * With mainThread true the consumer runs on the Android main thread; with false it runs on
     * whatever thread the bus emits on.
     */
    fun <T> toObservable(clazz: Class<T>, c: Consumer<T>, mainThread: Boolean) {
        if (mainThread) {
            mCompositeSubscription.add(
                    RxBus.getInstance().toObservable(clazz)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(c))
        } else {
            mCompositeSubscription.add(
                    RxBus.getInstance().toObservable(clazz)
                            .subscribe(c))
        }
    }

    /**
     * Same as passing mainThread = false: no thread switch is applied.
     */
    fun <T> toObservable(clazz: Class<T>, c: Consumer<T>) {
        mCompositeSubscription.add(
                RxBus.getInstance().toObservable(clazz)
                        .subscribe(c))
    }

    /**
     * Disposes the current subscriptions but leaves the container usable, so later toObservable
     * calls still register.
     */
    fun clear() {
        mCompositeSubscription.clear()
    }

    companion object {
        fun newInstance(): RxBusManager {
            return RxBusManager()
        }
    }
}
