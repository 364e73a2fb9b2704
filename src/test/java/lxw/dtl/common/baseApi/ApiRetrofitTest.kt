/*
 * Exercises ApiRetrofit against local MockWebServer instances: each test resets the cached api,
 * installs a TestConstants and builds a UserApi service, then checks what the server received. The
 * tests cover JSON decoding, plain-text bodies, interceptors taken from the constants, the guard
 * against missing constants, caching between resets, and rerouting requests by the hostUrl header.
 */
package lxw.dtl.common.baseApi

import io.reactivex.Flowable
import okhttp3.Interceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Response type for user(); the test expects the body {"name":"lxw"} to arrive here with name set.
 */
class User(val name: String)

interface UserApi {
    @GET("user")
    fun user(): Flowable<User>

    @POST("echo")
    fun echo(@Body text: String): Flowable<String>

    /**
     * The header value is ApiRetrofit.hostUrl followed by a key; the tests expect the request to
     * go to whatever host getHost maps that key to, with the header itself removed.
     */
    @Headers(ApiRetrofit.hostUrl + "second")
    @GET("path/to?q=1")
    fun onSecond(): Flowable<String>
}

/**
 * Answers the host questions from constructor values: hosts maps header keys to base URLs, and a
 * null value stands for a key with no host.
 */
class TestConstants(
    private val defaultHost: String,
    private val hosts: Map<String, String?> = emptyMap(),
    private val interceptors: List<Interceptor>? = null
) : BaseApiConstants() {
    override fun getDefaultHost() = defaultHost

    override fun getHost(headInfo: String) = hosts[headInfo]

    override fun getInterceptors() = interceptors
}

@RunWith(RobolectricTestRunner::class)
class ApiRetrofitTest {
    private val server = MockWebServer()
    private val second = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        second.shutdown()
    }

    /**
     * resetApi must come before setHostConstants so that getApi builds a fresh instance with these
     * constants rather than returning one cached by an earlier test.
     */
    private fun api(constants: BaseApiConstants): UserApi {
        ApiRetrofit.resetApi()
        ApiRetrofit.setHostConstants(constants)
        return ApiRetrofit.getApi(UserApi::class.java)!!.getService(UserApi::class.java)
    }

    @Test
    fun serviceOnDefaultHostReadsJsonThroughGsonAndAppliesInterceptors() {
        server.enqueue(MockResponse().setBody("""{"name":"lxw"}"""))
        // Adds X-Tag: on to every request; seeing it at the server shows that getInterceptors was
        // applied.
        val tagging = Interceptor { it.proceed(it.request().newBuilder().header("X-Tag", "on").build()) }
        val api = api(TestConstants(server.url("/").toString(), interceptors = listOf(tagging)))

        assertEquals("lxw", api.user().blockingFirst().name)
        val request = server.takeRequest()
        assertEquals("/user", request.path)
        assertEquals("on", request.getHeader("X-Tag"))
    }

    @Test
    fun stringBodyAndResultTravelAsPlainText() {
        server.enqueue(MockResponse().setBody("plain reply"))
        val api = api(TestConstants(server.url("/").toString()))

        assertEquals("plain reply", api.echo("plain body").blockingFirst())
        val request = server.takeRequest()
        assertEquals("plain body", request.body.readUtf8())
        // A String body is expected to go out as UTF-8 text/plain, exactly as given.
        assertEquals("text/plain; charset=utf-8", request.getHeader("Content-Type"))
    }

    @Test
    fun getApiNeedsConstantsAndResetApiBuildsAnew() {
        // Clears the private static sApiConstants by reflection so getApi runs as if
        // setHostConstants had never been called.
        ApiRetrofit::class.java.getDeclaredField("sApiConstants").apply { isAccessible = true }.set(null, null)
        try {
            ApiRetrofit.getApi(UserApi::class.java)
            fail("getApi before setHostConstants must throw")
        } catch (e: NullPointerException) {
            assertEquals("Please call method setHostConstants", e.message)
        }
        ApiRetrofit.setHostConstants(TestConstants(server.url("/").toString()))
        val first = ApiRetrofit.getApi(UserApi::class.java)
        // Without a reset getApi returns the same instance; after resetApi it builds another.
        assertSame(first, ApiRetrofit.getApi(UserApi::class.java))
        ApiRetrofit.resetApi()
        assertNotSame(first, ApiRetrofit.getApi(UserApi::class.java))
    }

    @Test
    fun hostUrlHeaderSwitchesHostKeepingPathAndQuery() {
        second.enqueue(MockResponse().setBody("from second"))
        val api = api(TestConstants(server.url("/").toString(), mapOf("second" to second.url("/").toString())))

        assertEquals("from second", api.onSecond().blockingFirst())
        val request = second.takeRequest()
        assertEquals("/path/to?q=1", request.path)
        // The routing header must be stripped before sending, and the default server must see no
        // request.
        assertNull(request.getHeader("hostUrl"))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun unknownOrUnparsableHostLeavesRequestOnDefaultHost() {
        // null models a key getHost does not know; "not a url" models a value that cannot be
        // parsed as a URL. Both must fall back to the default host with path and query unchanged.
        for (host in listOf(null, "not a url")) {
            server.enqueue(MockResponse().setBody("from default"))
            val api = api(TestConstants(server.url("/").toString(), mapOf("second" to host)))

            assertEquals("from default", api.onSecond().blockingFirst())
            assertEquals("/path/to?q=1", server.takeRequest().path)
        }
        assertEquals(0, second.requestCount)
    }
}
