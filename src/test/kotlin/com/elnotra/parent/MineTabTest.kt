/*
 * Drives the "mine" tab of the main screen. The tests check that each row opens its screen and
 * cover feedback with history, language switching, logout and account deletion. Its helpers find
 * views by exact text in the tab or in the latest dialog. They click the nearest view with a click
 * listener, starting at the text itself.
 */
package com.elnotra.parent

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    /**
     * Lists a view and all its descendants in pre-order.
     */
    private fun View.all(): List<View> =
        if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)
    /**
     * Field contents are excluded so typed input is not taken for rendered text; otherwise the
     * feedback typed into the field would match the history check at once.
     */
    private fun View.hasText(t: String) = all().any { it is TextView && it !is EditText && it.text.toString() == t }
    /**
     * Walks up from the matched text to the first view with a click listener, so texts inside
     * clickable rows work; the first match in tree order is used.
     */
    private fun View.click(t: String) {
        var v: View = all().first { it is TextView && it.text.toString() == t }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }
    /**
     * The newest dialog is the sheet the last click opened.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView
    private fun tab(a: ParentMainActivity): View = a.findViewById(R.id.tabMine)
    private fun prefs(a: ParentMainActivity) = a.getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE)
    private fun start() = Robolectric.buildActivity(ParentMainActivity::class.java).setup().get()

    @Test
    fun rowsOpenTheirScreens() {
        StubSession.signIn()
        val a = start()
        assertEquals(prefs(a).getString("phone", null), a.findViewById<TextView>(R.id.tvMinePhone).text.toString())
        // Targets containing a dot are activity class names; the rest are "tool" extras for
        // HouseholdToolsActivity.
        listOf(
            "双家长协同管理" to "household", "被控端家长密码" to "pin", "OTG 免电脑深度激活" to "otg",
            "会员守护与订阅" to MembershipActivity::class.java.name, "自家题库" to CustomQuestionsActivity::class.java.name,
        ).forEach { (title, target) ->
            tab(a).click(title)
            val intent = shadowOf(a).nextStartedActivity
            // The title is the failure message, naming the row that opened the wrong screen.
            if ('.' in target) assertEquals(title, target, intent.component!!.className)
            else {
                assertEquals(HouseholdToolsActivity::class.java.name, intent.component!!.className)
                assertEquals(target, intent.getStringExtra("tool"))
            }
        }
    }

    @Test
    fun feedbackRefusesShortThenShowsInHistory() {
        val token = StubSession.signIn()
        val a = start()
        tab(a).click("意见反馈")
        // Waits until the sheet's history has loaded and shows its empty state.
        StubSession.idleUntil { sheet().hasText("暂无历史反馈") }
        val content = sheet().all().filterIsInstance<EditText>().first()
        // Four characters plus spaces fall below the five-character minimum, and nothing reaches
        // the server.
        content.setText(" 四个字啊 ")
        sheet().click("提交反馈")
        assertEquals("反馈内容太短，请至少填写 5 个字", ShadowToast.getTextOfLatestToast())
        assertTrue(StubSession.api.listFeedbacks(token).isEmpty())
        content.setText("首页加载有点慢")
        sheet().click("提交反馈")
        StubSession.idleUntil { sheet().hasText("首页加载有点慢") }
        assertEquals("反馈已提交，感谢您的支持", ShadowToast.getTextOfLatestToast())
        assertTrue(sheet().hasText("待处理"))
        assertEquals(listOf("首页加载有点慢"), StubSession.api.listFeedbacks(token).map { it.content })
    }

    @Test
    fun languageSwitchChangesResourceTexts() {
        StubSession.signIn()
        val a = start()
        tab(a).click("语言")
        sheet().click("English")
        // The app locale is stored as a language tag; "English" gives "en".
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("语言已切换", ShadowToast.getTextOfLatestToast())
        val en = startInAppLocale()
        assertEquals("My kids", en.findViewById<TextView>(R.id.tvTopBarTitle).text.toString())
        assertEquals("Kids", en.findViewById<BottomNavigationView>(R.id.bottomNav).menu.findItem(R.id.nav_kids).title.toString())
        assertTrue(tab(en).hasText("Log out") && tab(en).hasText("Co-parenting"))
        tab(en).click("Language")
        // The current language is marked with a check in the sheet.
        assertTrue(sheet().hasText("English  ✓"))
        sheet().click("简体中文")
        val zh = startInAppLocale()
        assertEquals("我的孩子", zh.findViewById<TextView>(R.id.tvTopBarTitle).text.toString())
        assertTrue(tab(zh).hasText("退出登录") && tab(zh).hasText("双家长协同管理"))
        tab(zh).click("语言")
        sheet().click("跟随系统")
        // "跟随系统" clears the app locales to an empty list.
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    /** Robolectric does not apply the app locale by itself: gives it as qualifiers ("en", "zh-rCN"), then opens the screen. */
    private fun startInAppLocale(): ParentMainActivity {
        // "zh-CN" becomes "zh-rCN", the resource qualifier form; "en" stays as it is.
        RuntimeEnvironment.setQualifiers(AppCompatDelegate.getApplicationLocales().toLanguageTags().replace("-", "-r"))
        return start()
    }

    @Test
    fun logoutClearsTokenButKeepsRememberedAccount() {
        StubSession.signIn()
        val a = start()
        // Set so the test can check that logout keeps it.
        prefs(a).edit().putString("saved_phone", "13900000000").commit()
        tab(a).click("退出登录")
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertNull(prefs(a).getString("jwt", null))
        // Logout clears only the token; the remembered phone stays.
        assertEquals("13900000000", prefs(a).getString("saved_phone", null))
    }

    @Test
    fun deleteAccountThenSameSignInRegistersAnew() {
        StubSession.signIn()
        val a = start()
        val phone = prefs(a).getString("phone", null)!!
        prefs(a).edit().putString("saved_phone", phone).putString("saved_password", "secret1").commit()
        tab(a).click("注销账号")
        sheet().click("确认注销")
        StubSession.idleUntil { prefs(a).getString("jwt", null) == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Deletion also clears the remembered account.
        assertNull(prefs(a).getString("saved_phone", null))
        // Signing in with the same phone and another password works, so the stub no longer had the
        // account and registered it again.
        assertNotNull(StubSession.api.loginWithPassword(phone, "other99").first)
    }
}
