/*
 * Fetches a greeting over ExampleApi and shows it in a TextView through the MVP base classes. The
 * activity's base builds ExamplePresenter and ExampleModel from its type arguments; onCreate asks
 * the presenter to load, which maps the reply to its text and calls back showGreeting or onError.
 */
package lxw.dtl.common.example

import android.os.Bundle
import android.widget.TextView
import io.reactivex.Flowable
import lxw.dtl.common.R
import lxw.dtl.common.baseApi.BaseApiConstants
import lxw.dtl.common.baseRx.HFlatMap
import lxw.dtl.common.baseRx.HSubscriber
import lxw.dtl.common.baseUI.BaseMVPActivity
import lxw.dtl.common.baseUI.BaseModel
import lxw.dtl.common.baseUI.BasePresenter
import lxw.dtl.common.baseUI.BaseView
import retrofit2.http.GET

/**
 * The library's one short example: an MVP screen that fetches a greeting and shows it.
 */
class Greeting(val text: String)

interface ExampleApi {
    @GET("greeting")
    fun greeting(): Flowable<Greeting>
}

class ExampleConstants(private val host: String) : BaseApiConstants() {
    override fun getDefaultHost() = host

    /**
     * No header key maps to another host, so every request stays on the default host.
     */
    override fun getHost(headInfo: String): String? = null
}

class ExampleModel : BaseModel<ExampleApi>()

interface ExampleView : BaseView {
    fun showGreeting(text: String)
}

class ExamplePresenter : BasePresenter<ExampleModel, ExampleView>() {
    fun loadGreeting() {
        toSubscribe(mModel?.api?.greeting(), object : HFlatMap<Greeting, String> {
            // A null Greeting becomes an empty string instead of failing.
            override fun apply(result: Greeting?) = result?.text ?: ""
        }, object : HSubscriber<String>() {
            override fun onNext(t: String) {
                mView?.showGreeting(t)
            }

            override fun onError(t: Throwable?) {
                mView?.onError(t?.message)
            }
        })
    }
}

class ExampleActivity : BaseMVPActivity<ExampleModel, ExampleView, ExamplePresenter>(), ExampleView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before loadGreeting so the greeting TextView exists when the
        // result or error arrives.
        setContentView(R.layout.example_activity)
        mPresenter?.loadGreeting()
    }

    override fun showGreeting(text: String) {
        findViewById<TextView>(R.id.greeting)?.text = text
    }

    override fun onError(error: String?) {
        findViewById<TextView>(R.id.greeting)?.text = error
    }
}
