package co.valmera.app

import android.content.Context
import android.os.Looper
import co.valmera.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the server stand-in for one test and points the app's settings at it, signing in as [user]. */
class StubServerRule(private val user: String = "tutor") : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        // Port 0 lets the server pick a free port, so port() is read only after start().
        server = StubServer(0).start()
        // commit() rather than apply(), so the settings are on disk before any activity built in
        // the test reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("server_base_url", "http://127.0.0.1:${server.port()}/")
            .putString("signin_user", user)
            .commit()
        // the survey SDK's stand-in fetches its pages from the server stand-in too
        System.setProperty("surveymonkey.base_url", "http://127.0.0.1:${server.port()}/surveymonkey/")
    }

    /**
     * Stops the server after each test, even one that stopped it already.
     */
    override fun after() = server.stop()
}

/** Runs the main looper until [condition] holds: server answers arrive from other threads. */
fun waitFor(what: String = "condition", condition: () -> Boolean) {
    // Every wait gives up after 10 seconds, so a condition that never holds fails the test instead
    // of hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Answers arrive from other threads and are posted to the main looper. Idling runs them,
        // and the short sleep gives those threads time to post.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // One more idle after the condition holds, so callbacks posted together with the awaited
    // change run before the test goes on.
    shadowOf(Looper.getMainLooper()).idle()
}
