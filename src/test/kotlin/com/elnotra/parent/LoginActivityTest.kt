/*
 * Tests the login screen's checks, sign-in against the stub server with the remembered-account
 * prefs, a wrong password, and skipping the screen when a token is already stored. Screens built
 * with stubLogin() talk to the stub. The short-phone case is refused before any request, so it
 * needs no stub.
 */
package com.elnotra.parent

import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE)

    /**
     * Sets consent before typing and clicking, so the click sees all three inputs at once.
     */
    private fun fill(activity: LoginActivity, phone: String, password: String, agree: Boolean = true) {
        activity.findViewById<CheckBox>(R.id.cbAgreePrivacy).isChecked = agree
        activity.findViewById<EditText>(R.id.etLoginPhone).setText(phone)
        activity.findViewById<EditText>(R.id.etLoginPassword).setText(password)
        activity.findViewById<Button>(R.id.btnDoLogin).performClick()
    }

    /**
     * The base URL must be committed before the activity is built; the commit result is dropped.
     */
    private fun stubLogin() = prefs.edit().putString("api_base_url", StubSession.baseUrl).commit().let {
        Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @Test
    fun refusesShortPhoneBeforeAnyRequest() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Seven digits fail the 11-digit check, which shows as an error on the field with no
        // toast.
        fill(activity, "1380013", "secret1")
        assertEquals("请输入 11 位手机号", activity.findViewById<EditText>(R.id.etLoginPhone).error.toString())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun consentUncheckedToastsWithoutRequest() {
        val activity = stubLogin()
        fill(activity, "13912345678", "secret1", agree = false)
        assertEquals("请先勾选同意儿童信息保护与隐私政策", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<Button>(R.id.btnDoLogin).isEnabled)
        // The stub has no account for the phone afterwards, so no login reached it.
        assertNull(StubSession.server.accounts["13912345678"])
    }

    @Test
    fun newPhoneSignsInAndRemembers() {
        // A remembered phone and password from before; only the phone may be put back into the
        // form.
        prefs.edit().putString("saved_phone", "13912345678").putString("saved_password", "earlier1").commit()
        val activity = stubLogin()
        assertEquals("13912345678", activity.findViewById<EditText>(R.id.etLoginPhone).text.toString())
        assertEquals("", activity.findViewById<EditText>(R.id.etLoginPassword).text.toString())
        // A fresh 11-digit phone each run, e.g. remainder 12345678 gives 13712345678, so the stub
        // is unlikely to know it and the login registers it.
        val phone = (13700000000L + System.nanoTime() % 100000000L).toString()
        fill(activity, phone, "secret1")
        StubSession.idleUntil { activity.isFinishing }
        assertEquals(ParentMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(prefs.getString("jwt", null)!!.isNotBlank())
        assertEquals(phone, prefs.getString("phone", null))
        assertEquals(phone, prefs.getString("saved_phone", null))
        // Remembering the account keeps the phone but drops any stored password.
        assertNull(prefs.getString("saved_password", null))
    }

    @Test
    fun wrongPasswordForKnownPhoneToasts() {
        val phone = (13600000000L + System.nanoTime() % 100000000L).toString()
        // Logging in once through the API registers the phone with "secret1", so "wrong99" below
        // hits a known account.
        StubSession.api.loginWithPassword(phone, "secret1")
        val activity = stubLogin()
        activity.findViewById<CheckBox>(R.id.cbRememberAccount).isChecked = false
        fill(activity, phone, "wrong99")
        StubSession.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("密码错误，请重试", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("jwt", null))
        // After the failure the screen stays open with its button usable again.
        assertTrue(!activity.isFinishing && activity.findViewById<Button>(R.id.btnDoLogin).isEnabled)
    }

    @Test
    fun savedTokenSkipsTheScreen() {
        // Leaves a token in prefs, so the screen forwards to the main screen and finishes at once.
        StubSession.signIn()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(ParentMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
