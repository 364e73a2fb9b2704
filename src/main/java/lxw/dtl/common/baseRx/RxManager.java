/*
 * Gathers HSubscriber subscriptions in one CompositeDisposable so callers can cancel them all
 * together.
 */
package lxw.dtl.common.baseRx;

import io.reactivex.disposables.CompositeDisposable;

// 创建一个RxManager，方便管理回收
public class RxManager{

    private CompositeDisposable mCompositeSubscription;

    public RxManager() {
       mCompositeSubscription = new CompositeDisposable();
    }

    public void add(HSubscriber subscriber) {

        mCompositeSubscription.add(subscriber);
    }

    /**
     * CompositeDisposable.clear disposes current entries but stays usable, so add works
     * afterwards.
     */
    public void clear() {
        mCompositeSubscription.clear();// 取消所有订阅
    }

}
