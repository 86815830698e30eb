package com.elnotra.parent

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.elnotra.parent.stub.ParentApiStub
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Starts the stub server once per sandbox, signs a parent in, and waits for posted results. */
object StubSession {
    val server: ParentApiStub by lazy { ParentApiStub() }
    val baseUrl: String by lazy { "http://127.0.0.1:${server.start(0)}" }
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
}
