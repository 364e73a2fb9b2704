/*
 * Subscriber base that ignores completion, so subclasses need only supply onNext and onError.
 */
package lxw.dtl.common.baseRx

import io.reactivex.subscribers.DisposableSubscriber

abstract class HSubscriber<T> : DisposableSubscriber<T>() {
    override fun onComplete() {}
}
