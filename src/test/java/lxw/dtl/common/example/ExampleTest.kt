/*
 * Runs ExampleActivity against a MockWebServer that returns one greeting, waits for the TextView
 * to fill, and checks both the shown text and the path requested.
 */
package lxw.dtl.common.example

import android.widget.TextView
import lxw.dtl.common.R
import lxw.dtl.common.awaitOnMain
import lxw.dtl.common.baseApi.ApiRetrofit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example: `mvn -B test -Dtest=ExampleTest` prints what the activity shows.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    @Test
    fun activityShowsTheGreetingFromTheServer() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"text":"Hello from MockWebServer"}"""))
            // Reset before setting constants so the activity's presenter uses this server rather
            // than an api cached by another test.
            ApiRetrofit.resetApi()
            ApiRetrofit.setHostConstants(ExampleConstants(server.url("/").toString()))

            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val greeting = activity.findViewById<TextView>(R.id.greeting)!!
            // The reply is delivered on the main looper, so the test must keep running main-thread
            // work until the text appears.
            awaitOnMain { greeting.text.isNotEmpty() }

            println("ExampleActivity shows: ${greeting.text}")
            assertEquals("Hello from MockWebServer", greeting.text.toString())
            assertEquals("/greeting", server.takeRequest().path)
        }
    }
}
