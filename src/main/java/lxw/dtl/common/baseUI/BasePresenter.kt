/*
 * Runs RxJava Flowable requests for a model/view pair. Each toSubscribe first checks connectivity,
 * may add retry handling, subscribes on the IO scheduler with delivery on the main thread, and
 * then registers the subscriber with an RxManager that onDestroy clears. setMV and setContext must
 * be called before toSubscribe, because the connectivity check reads mContext and the first
 * overload refreshes the model's api. When offline, the error goes straight to the observer and
 * nothing is subscribed.
 */
package lxw.dtl.common.baseUI

import android.accounts.NetworkErrorException
import android.annotation.SuppressLint
import android.content.Context
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import lxw.dtl.common.baseApi.BaseApiConstants
import lxw.dtl.common.baseRx.HFlatMap
import lxw.dtl.common.baseRx.HSubscriber
import lxw.dtl.common.baseRx.RxManager
import lxw.dtl.common.exception.NetworkNotAvailableException
import lxw.dtl.common.utils.NetUtils
import org.reactivestreams.Publisher

abstract class BasePresenter<M: BaseModel<*>, V: BaseView> {
    protected var mRxManage: RxManager = RxManager()
    protected var mContext: Context? = null
    protected var mModel: M? = null
    protected var mView: V? = null
    /**
     * 是否需要重试
     */
    protected var isReTry: Boolean = false

    fun setMV(m: M?, v: V?) {
        mModel = m
        mView = v
    }

    fun setContext(context: Context?) {
        // Keeps the application context so that an activity is not held; it falls back to the
        // given context when that is null.
        mContext = context?.applicationContext ?: context
    }

    open fun onDestroy() {
        mRxManage.clear()
    }

    @SuppressLint("CheckResult")
    fun <T, R> toSubscribe(observable: Flowable<T>?, flatMap: HFlatMap<T, R>, observer: HSubscriber<R>?) {
        // If the observer is null, an offline call simply returns with no signal.
        if (!NetUtils.isNetworkAvailable(mContext)) {
            observer?.onError(NetworkNotAvailableException("network is not available"))
            return
        }

        // A no-op subscriber stands in for a missing observer, so the stream still runs and is
        // tracked.
        val mObserver = observer ?: object : HSubscriber<R>() {
            override fun onNext(t: R) {
            }

            override fun onError(t: Throwable?) {
            }

        }

        // Looks up the model's api service again before every request.
        mModel?.initApi()
        val source = if (isReTry && observable != null) {
            // Each attempt gets its own timeout of DEFAULT_TIME seconds; retryWhen subscribes
            // again whenever the mapped publisher emits.
            observable.timeout(BaseApiConstants.DEFAULT_TIME, TimeUnit.SECONDS)?.retryWhen(object : Function<Flowable<Throwable>, Flowable<*>> {
                // The counter lives in a function object created once per call, so it counts every
                // failed attempt of this one request.
                var mRetryCount = 0

                override fun apply(throwableObservable: Flowable<Throwable>) = throwableObservable.flatMap(object : Function<Throwable, Publisher<*>> {
                    override fun apply(t: Throwable): Publisher<*> {
                        if (t !is NetworkErrorException && t !is ConnectException && t !is SocketTimeoutException) {
                            if (t is TimeoutException) {

                            }
                        }
                        ++mRetryCount
                        // The limit here is fixed at three: failures 1 to 3 each trigger a new
                        // attempt after 3 seconds, and the 4th failure reaches onError, so there
                        // are at most four attempts.
                        return if (mRetryCount <= 3) {
                            Flowable.timer(3000, TimeUnit.MILLISECONDS)
                        } else Flowable.error<Long>(t)
                    }

                })

            })
        } else observable

        source?.flatMap(object : Function<T, Publisher<out R>> {
            // Runs the caller's HFlatMap synchronously on each item and wraps the result as a
            // one-item Flowable.
            override fun apply(t: T & Any) = Flowable.just(flatMap.apply(t))
        })?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(mObserver)

        // Registered so that clearing the manager in onDestroy also covers this request.
        mRxManage.add(mObserver)
    }

    /**
     * The retry limit read only by the second overload; subclasses may override it.
     */
    open fun getRetryCount() = 3

    /**
     * Same flow as the overload above, without the item transform, the per-attempt timeout or the
     * api refresh.
     */
    fun <T> toSubscribe(observable: Flowable<T>?, observer: HSubscriber<T>?) {
        if (!NetUtils.isNetworkAvailable(mContext)) {
            observer?.onError(NetworkNotAvailableException("network is not available"))
            return
        }

        val mObserver = observer ?: object : HSubscriber<T>() {
            override fun onNext(t: T) {
            }

            override fun onError(t: Throwable?) {
            }

        }

        val source = if (isReTry && observable != null) {
            observable.retryWhen(object : Function<Flowable<Throwable>, Flowable<*>>{
                var mRetryCount = 0

                override fun apply(throwableObservable: Flowable<Throwable>)
                    = throwableObservable.flatMap(object : Function<Throwable, Publisher<*>> {
                        override fun apply(t: Throwable): Publisher<*> {
                            if (t !is NetworkErrorException && t !is ConnectException && t !is SocketTimeoutException && t is TimeoutException) {
                                //todo 根据错误类型做出对应的处理
                            }
                            ++mRetryCount
                            // With the default of 3, the 4th failure passes through to onError;
                            // returning 0 turns retries off even when isReTry is true.
                            return if (mRetryCount <= getRetryCount()) {
                                Flowable.timer(3000, TimeUnit.MILLISECONDS)
                            } else Flowable.error<Long>(t)
                        }
                    })

            })
        } else observable

        source?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(mObserver)

        mRxManage.add(mObserver)
    }
}
