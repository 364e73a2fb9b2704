package lxw.dtl.common.baseRx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app-wide event bus: post() sends an event to every subscriber of its class.
 */
class RxBus private constructor() {
    /**
     * Serialized, so post() calls from several threads are delivered one at a time. Subscribers
     * get only events posted after they subscribe.
     */
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun <T> toObservable(clazz: Class<T>): Observable<T> {
        // Only events that are instances of clazz pass, and they arrive already cast to T.
        return bus.ofType(clazz)
    }

    companion object {
        private val sInstance = RxBus()

        @JvmStatic
        fun getInstance(): RxBus {
            return sInstance
        }
    }
}
