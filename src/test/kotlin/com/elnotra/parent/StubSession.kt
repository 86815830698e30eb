package com.elnotra.parent

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.elnotra.parent.stub.ParentApiStub
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Starts a fresh stub server for each test (each new application), signs a parent in, and waits for posted results. */
object StubSession {
    private var owner: Any? = null
    private var running: ParentApiStub? = null
    private var port = 0
    val server: ParentApiStub
        get() {
            val app = RuntimeEnvironment.getApplication()
            if (owner !== app) {
                running?.stop()
                running = ParentApiStub().also { port = it.start(0) }
                owner = app
            }
            return running!!
        }
    val baseUrl: String get() = server.let { "http://127.0.0.1:$port" }
    private var nextPhone = 13800000000L + (System.nanoTime() % 1000000L)

    /** Points the app at the stub and signs in a new parent; gives the token, also saved as "jwt". */
    fun signIn(phone: String = (++nextPhone).toString(), password: String = "secret1"): String {
        val context = RuntimeEnvironment.getApplication()
        val token = ParentApiClient(baseUrl).loginWithPassword(phone, password).first!!
        context.getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", baseUrl).putString("jwt", token).putString("phone", phone).commit()
        return token
    }

    val api: ParentApiClient get() = ParentApiClient(baseUrl)

    /** Idles the main looper until the condition holds, failing after the time limit. */
    fun idleUntil(timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Runs the taps while the stub holds every request, so the requests they start wait together and
     * a later one may be answered first; then idles the main looper until the replies are drawn.
     */
    fun tapWhileServerHeld(vararg taps: () -> Unit) {
        synchronized(server.lock) { taps.forEach { it(); Thread.sleep(300) } }
        val end = System.currentTimeMillis() + 800
        idleUntil { System.currentTimeMillis() > end }
    }
}
