/*
 * Tests BaseMVPActivity, BaseMVPFragment and BasePresenter with the example model and view against
 * a MockWebServer. The MVP hosts are expected to build presenter and model from their type
 * arguments, give the presenter the view and application context, and dispose pending requests on
 * destroy. Direct presenter tests cover the network check made before a request, mapping with
 * HFlatMap, retries, and delivery on the main thread.
 */
package lxw.dtl.common.baseUI

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import lxw.dtl.common.R
import lxw.dtl.common.awaitOnMain
import lxw.dtl.common.baseApi.ApiRetrofit
import lxw.dtl.common.baseRx.HFlatMap
import lxw.dtl.common.baseRx.HSubscriber
import lxw.dtl.common.example.ExampleApi
import lxw.dtl.common.example.ExampleConstants
import lxw.dtl.common.example.ExampleModel
import lxw.dtl.common.example.ExampleView
import lxw.dtl.common.example.Greeting
import lxw.dtl.common.exception.NetworkNotAvailableException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records what a presenter's request delivers, and on which thread. */
class Recorder<T> : HSubscriber<T>() {
    val values = mutableListOf<T>()
    var error: Throwable? = null
    /**
     * Each callback ANDs in whether it ran on the main looper, so onMainThread ends false if any
     * call came from another thread.
     */
    var onMainThread = true

    override fun onNext(t: T) {
        onMainThread = onMainThread && Looper.myLooper() == Looper.getMainLooper()
        values += t
    }

    override fun onError(t: Throwable?) {
        onMainThread = onMainThread && Looper.myLooper() == Looper.getMainLooper()
        error = t
    }
}

class TestPresenter : BasePresenter<ExampleModel, ExampleView>() {
    val pending = Recorder<Greeting>()
    /**
     * These getters expose the protected mModel, mView and mContext so tests can check how the
     * host wired the presenter.
     */
    val api get() = mModel?.api
    val view get() = mView
    val context get() = mContext

    /**
     * Subscribes the shared pending recorder, so a test can later check whether its host disposed
     * it.
     */
    fun load() = toSubscribe(api!!.greeting(), pending)

    private var retryCount = 3

    override fun getRetryCount() = retryCount

    /**
     * Sets isReTry and the count that getRetryCount returns; presenter() calls this only when a
     * test passes retryCount.
     */
    fun retrying(count: Int) {
        isReTry = true
        retryCount = count
    }
}

class TestMvpActivity : BaseMVPActivity<ExampleModel, ExampleView, TestPresenter>(), ExampleView {
    val presenter get() = mPresenter!!
    override fun showGreeting(text: String) {}
}

class TestMvpFragment : BaseMVPFragment<ExampleModel, ExampleView, TestPresenter>(), ExampleView {
    val presenter get() = mPresenter!!
    override fun getLayoutUI() = R.layout.test_stack
    override fun initView(context: Context?) {}
    override fun showGreeting(text: String) {}
}

@RunWith(RobolectricTestRunner::class)
class MvpTest {
    private val server = MockWebServer()
    /**
     * Lazy so the service is built only after setUp has reset ApiRetrofit and set the constants
     * for this test's server.
     */
    private val api: ExampleApi by lazy { ApiRetrofit.getApi(ExampleApi::class.java)!!.getService(ExampleApi::class.java) }
    private val upperCase = object : HFlatMap<Greeting, String> {
        // Upper-cases the text so the result proves HFlatMap was applied: {"text":"again"} arrives
        // as AGAIN.
        override fun apply(result: Greeting?) = result!!.text.uppercase()
    }

    @Before
    fun setUp() {
        ApiRetrofit.resetApi()
        ApiRetrofit.setHostConstants(ExampleConstants(server.url("/").toString()))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun presenter(retryCount: Int? = null) = TestPresenter().apply {
        setContext(RuntimeEnvironment.getApplication())
        if (retryCount != null) retrying(retryCount)
    }

    @Test
    fun mvpActivityAndFragmentAreWiredFromTypeArgumentsAndDisposeOnDestroy() {
        // Two requests that never get a reply keep both subscriptions pending until their host is
        // destroyed.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val controller = Robolectric.buildActivity(TestMvpActivity::class.java).setup()
        val activity = controller.get()
        val fragment = TestMvpFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        for ((presenter, view) in listOf(activity.presenter to activity, fragment.presenter to fragment)) {
            assertNotNull(presenter.api)
            assertSame(view, presenter.view)
            assertSame(activity.application, presenter.context)
            presenter.load()
        }
        // Removing only the fragment disposes the fragment presenter's request and leaves the
        // activity's pending; destroying the activity then disposes that one too.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertTrue(fragment.presenter.pending.isDisposed)
        assertFalse(activity.presenter.pending.isDisposed)
        controller.destroy()
        assertTrue(activity.presenter.pending.isDisposed)
    }

    @Test
    fun noNetworkFailsAtOnceWithoutRequesting() {
        val context = RuntimeEnvironment.getApplication()
        // A null active network makes the connectivity check report no network.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)!!).setActiveNetworkInfo(null)
        val recorder = Recorder<String>()

        presenter().toSubscribe(api.greeting(), upperCase, recorder)

        // The error is reported at once, before any request reaches the server.
        assertTrue(recorder.error is NetworkNotAvailableException)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun retryingRequestThatFailsThenSucceedsReachesOnNextMapped() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"text":"again"}"""))
        val recorder = Recorder<String>()

        // With retryCount 1 the 500 reply causes one retry and the second reply succeeds, so the
        // server sees two requests and the recorder gets AGAIN on the main thread.
        presenter(retryCount = 1).toSubscribe(api.greeting(), upperCase, recorder)
        awaitOnMain { recorder.values.isNotEmpty() || recorder.error != null }

        assertEquals(listOf("AGAIN"), recorder.values)
        assertTrue(recorder.onMainThread)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun retryingRequestThatKeepsFailingEndsInOnErrorAfterRetryCount() {
        // Three failures are queued but retryCount 1 allows one retry: the first attempt plus one
        // retry makes two requests, then onError fires and the third response is never used.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(500)) }
        val recorder = Recorder<Greeting>()

        presenter(retryCount = 1).toSubscribe(api.greeting(), recorder)
        awaitOnMain { recorder.error != null }

        assertTrue(recorder.values.isEmpty())
        assertTrue(recorder.onMainThread)
        assertEquals(2, server.requestCount)
    }
}
