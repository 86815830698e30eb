/*
 * Exercises ParentMainActivity, the tabbed parent home, against the stub server. Each test signs
 * in a new parent through signIn, which also keeps the token for direct API calls. It seeds
 * children or devices with the API client, then opens the activity and taps, swipes or types.
 * Views are found by id, by exact text, or inside the latest dialog. Asynchronous loads are
 * awaited with StubSession.idleUntil. Intents of started activities are popped one at a time from
 * the Robolectric shadow queue, so each started() call must follow the tap that launched it.
 */
package com.elnotra.parent

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParentMainActivityTest {
    /**
     * Token of the current test's parent, set by signIn and passed to every direct API call.
     */
    private var token = ""
    /**
     * Builds a new client on each access, aimed at the stub server's current base URL.
     */
    private val api get() = StubSession.api

    private fun signIn() = StubSession.signIn().also { token = it }
    /**
     * Binds a seeded device with this code, asserts success and returns the code.
     */
    private fun bindAny(childId: String) = "123456".also { assertTrue(api.bindDevice(token, it, childId).first) }
    private fun open(): ParentMainActivity = Robolectric.buildActivity(ParentMainActivity::class.java).setup().get()
    /**
     * Pre-order search: a matching ViewGroup is returned before its children are checked.
     */
    private fun View.find(pred: (View) -> Boolean): View? =
        if (pred(this)) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(pred) } }
    /**
     * Exact text equality, unlike the substring match in the other tests' helpers.
     */
    private fun View.text(s: String) = find { it is TextView && it.text.toString() == s }
    private fun ParentMainActivity.root() = window.decorView
    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Consumes the next queued intent; calling it twice for one launch finds nothing on the second
     * call.
     */
    private fun ParentMainActivity.started(): Intent = shadowOf(this).nextStartedActivity
    /**
     * Builds a raw event at (x, 10) with zero times and no pointer metadata. Dispatching it lets
     * the card's own touch handling see down, move and up, which performClick would skip.
     */
    private fun touch(v: View, action: Int, x: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
    /**
     * The view type is chosen at the call site, e.g. a.v<TextView>(id).
     */
    private fun <T : View> ParentMainActivity.v(id: Int): T = findViewById(id)

    @Test
    fun withoutTokenOpensLogin() {
        val a = open()
        // This test never signs in, so no token is stored and the activity hands over to login and
        // finishes itself.
        assertEquals(LoginActivity::class.java.name, a.started().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun navigationShowsOneTabWithItsTitle() {
        signIn()
        val a = open()
        val title = a.v<TextView>(R.id.tvTopBarTitle)
        // Selecting a bottom-navigation item both switches the visible tab and sets the top-bar
        // title.
        a.v<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_devices
        assertEquals(View.VISIBLE, a.v<View>(R.id.tabDevices).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.tabKids).visibility)
        assertEquals("设备管理", title.text.toString())
        // showTab is called directly with a tab container id; the rules tab also reveals its
        // sticky footer.
        a.showTab(R.id.tabRules)
        assertEquals(View.VISIBLE, a.v<View>(R.id.rulesStickyFooter).visibility)
        assertEquals("批量规则", title.text.toString())
        a.root().text("动态")!!.performClick()
        // Checks the grandparent of the filter row, which becomes visible together with the events
        // tab.
        assertEquals(View.VISIBLE, (a.v<View>(R.id.layoutEventFilters).parent.parent as View).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.rulesStickyFooter).visibility)
        assertEquals("事件动态", title.text.toString())
        a.v<View>(R.id.btnTopMenu).performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.tabMine).visibility)
    }

    @Test
    fun childCardTapOpensDetailAndSwipeDeletes() {
        signIn()
        val kid = api.createChildReturning(token, "小明", "7-9")!!
        val a = open()
        StubSession.idleUntil { a.root().text("小明") != null }
        // The card is the grandparent of the nickname text.
        val card = a.root().text("小明")!!.parent.parent as View
        // A down and up at the same x is taken as a tap and opens the child detail page.
        touch(card, MotionEvent.ACTION_DOWN, 10f); touch(card, MotionEvent.ACTION_UP, 10f)
        val i = a.started()
        assertEquals(ChildDetailActivity::class.java.name, i.component!!.className)
        assertEquals(kid.id, i.getStringExtra("childId")); assertEquals("小明", i.getStringExtra("nickname")); assertEquals("7-9", i.getStringExtra("ageBand"))
        a.root().text("开通会员")!!.performClick()  // the stub's billing answers unpaid, so the membership page opens
        // peekNextStartedActivity waits for the membership launch without consuming it.
        StubSession.idleUntil { shadowOf(a).peekNextStartedActivity()?.component?.className == MembershipActivity::class.java.name }
        // Moving from x=10 through 200 to 400 is taken as a horizontal swipe. The swipe asks for
        // delete confirmation instead of opening details.
        touch(card, MotionEvent.ACTION_DOWN, 10f); touch(card, MotionEvent.ACTION_MOVE, 200f); touch(card, MotionEvent.ACTION_UP, 400f)
        dialogRoot().text("删除")!!.performClick()
        // The empty-state guide replaces the list once the only child is deleted.
        StubSession.idleUntil { a.root().text(a.getString(R.string.kids_empty_guide)) != null }
        assertTrue(api.listChildren(token).isEmpty())
    }

    @Test
    fun addChildSheetRefusesBlankThenAsksToBindInWizard() {
        signIn()
        val a = open()
        a.v<View>(R.id.btnOpenAddChildDialog).performClick()
        val sheet = dialogRoot()
        // A blank nickname is refused with a toast, and nothing reaches the server.
        sheet.text("添加")!!.performClick()
        assertEquals("请填写孩子昵称", ShadowToast.getTextOfLatestToast())
        assertTrue(api.listChildren(token).isEmpty())
        (sheet.find { it is EditText } as EditText).setText("小明")
        sheet.text("7-9岁")!!.performClick()
        sheet.text("添加")!!.performClick()
        // After the add reply, a follow-up dialog asks whether to bind a device now.
        StubSession.idleUntil { dialogRoot().text(a.getString(R.string.ask_bind_yes)) != null }
        dialogRoot().text(a.getString(R.string.ask_bind_yes))!!.performClick()
        val i = a.started()
        assertEquals(AddSetupWizardActivity::class.java.name, i.component!!.className)
        val kid = api.listChildren(token).single()
        assertEquals(kid.id, i.getStringExtra("childId"))
        // The wizard is built from the exact intent the home screen started, carrying childId.
        val w = Robolectric.buildActivity(AddSetupWizardActivity::class.java, i).setup().get()
        assertTrue(w.root.findText("为「小明」绑定设备")!!.isShown)
        val code = w.root.editWithHint(w.getString(R.string.wizard_bind_code_hint))
        // Reads the bind code of the entry at index 1 in the seeded device list. The path is
        // relative to the test's working directory.
        code.setText(JSONArray(java.io.File("stubs/seed/devices.json").readText()).getJSONObject(1).getString("code"))
        w.root.clickText(w.getString(R.string.wizard_btn_bind_now))
        StubSession.idleUntil { w.root.findText("孩子：小明")?.isShown == true }
        // The first four visible fields, in view order, are questions per unlock, session minutes,
        // reward minutes and daily cap, as the final assertion maps them.
        val fields = w.root.allViews().filterIsInstance<EditText>().filter { it.isShown }.take(4)
        assertEquals(listOf("2", "20", "10", "60"), fields.map { it.text.toString() })
        fields[3].setText("70")
        w.root.clickText(w.getString(R.string.wizard_btn_finish))
        // Finishing saves the rule and closes the wizard, so once it is finishing the server holds
        // the new values.
        StubSession.idleUntil { w.isFinishing }
        val rule = api.getChildRule(token, kid.id)!!
        assertEquals(listOf(2, 20, 10, 70), listOf(rule.questionsPerUnlock, rule.sessionMinutes, rule.rewardMinutes, rule.dailyCapMinutes))
    }

    @Test
    fun deviceCardOpensDetailAndLockAllLocksEveryDevice() {
        signIn()
        val kid = api.createChildReturning(token, "小刚", "7-9")!!
        bindAny(kid.id)
        val d = api.listDevices(token).single()
        val a = open()
        // The device row is labelled "brand model", and its parent row takes the click.
        StubSession.idleUntil { a.root().text("${d.brand} ${d.model}") != null }
        (a.root().text("${d.brand} ${d.model}")!!.parent as View).performClick()
        val i = a.started()
        assertEquals(DeviceDetailActivity::class.java.name, i.component!!.className)
        assertEquals(d.id, i.getStringExtra("deviceId")); assertEquals("小刚", i.getStringExtra("childNickname"))
        assertEquals(d.todayScreenUseSec, i.getIntExtra("todayScreenUseSec", -1))
        // Installed apps travel as a JSON string extra; only the first package name is compared.
        assertEquals(d.installedApps.first().packageName, JSONArray(i.getStringExtra("installedAppsJson")).getJSONObject(0).getString("packageName"))
        a.v<View>(R.id.btnLockAllNow).performClick()
        StubSession.idleUntil { ShadowToast.getTextOfLatestToast() == "已锁定 1/1 台设备" }
        assertTrue(api.listDevices(token).single().lockedNow)
    }

    @Test
    fun batchRulesApplyOnlyToPickedChildren() {
        signIn()
        val kids = listOf("甲", "乙").map { api.createChildReturning(token, it, "10-12")!! }
        // The rule version before any apply; it is compared again to prove the refused applies
        // wrote nothing.
        val version = api.getChildRule(token, kids[0].id)!!.version
        val a = open()
        val list = a.v<LinearLayout>(R.id.layoutKidsChecklist)
        StubSession.idleUntil { list.childCount == 2 }
        a.showTab(R.id.tabRules)
        a.v<View>(R.id.btnBatchApply).performClick()
        assertEquals("请先选择要应用的孩子", ShadowToast.getTextOfLatestToast())
        a.v<View>(R.id.tvKidsSelectAll).performClick()
        // Two taps of toggle-all leave no subject selected, as the next apply's toast shows.
        a.v<View>(R.id.tvSubjectsToggleAll).performClick(); a.v<View>(R.id.tvSubjectsToggleAll).performClick()
        a.v<View>(R.id.btnBatchApply).performClick()
        assertEquals("请至少选择一个出题学科", ShadowToast.getTextOfLatestToast())
        assertEquals(version, api.getChildRule(token, kids[0].id)!!.version)
        // The junior preset restores a subject set that, as asserted below, includes politics. The
        // cap and question count are then overridden on top of it.
        a.v<View>(R.id.btnPresetJunior).performClick()
        a.v<EditText>(R.id.etTplCap).setText("75")
        a.v<View>(R.id.rbQ5).performClick()
        a.v<View>(R.id.btnBatchApply).performClick()
        StubSession.idleUntil { ShadowToast.getTextOfLatestToast() == "已将规则应用到 2 个孩子" }
        for (k in kids) api.getChildRule(token, k.id)!!.let {
            assertEquals(75, it.dailyCapMinutes); assertEquals(5, it.questionsPerUnlock); assertTrue("politics" in it.subjects)
        }
    }

    @Test
    fun reportSwitchesChildrenAndOpensShareAndWrongBook() {
        signIn()
        val busy = api.createChildReturning(token, "忙忙", "7-9")!!
        api.createChildReturning(token, "闲闲", "7-9")!!
        bindAny(busy.id)
        // Expected figures come straight from the API. Only 忙忙 has a bound seeded device and so
        // has records.
        val rep = api.fetchChildReport(token, busy.id)
        val a = open()
        a.v<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_report
        StubSession.idleUntil { a.v<LinearLayout>(R.id.layoutReportChildTabs).childCount == 2 }
        val labels = a.v<LinearLayout>(R.id.layoutReportChildTabs)
        labels.text("闲闲")!!.performClick()
        labels.text("忙忙")!!.performClick()
        // Only the selected tab carries a contentDescription, "<name> 已选中".
        assertEquals(listOf(null, "忙忙 已选中"), listOf(labels.text("闲闲")!!.contentDescription, labels.text("忙忙")!!.contentDescription?.toString()))
        labels.text("闲闲")!!.performClick()
        assertEquals("0 道", a.v<TextView>(R.id.tvReportQuizCount).text.toString())
        // A child with no records shows a zero count and no subject rows.
        assertEquals(0, a.v<LinearLayout>(R.id.layoutSubjectBreakdown).childCount)
        labels.text("忙忙")!!.performClick()
        assertEquals("${rep.answeredCount} 道", a.v<TextView>(R.id.tvReportQuizCount).text.toString())
        // One trend bar per day of the week.
        assertEquals(7, a.v<LinearLayout>(R.id.layoutWeekTrendBars).childCount)
        val subjects = a.v<LinearLayout>(R.id.layoutSubjectBreakdown)
        // Each subject takes two rows, so the first subject's bar is the first child of the row at
        // index 1.
        assertEquals(rep.subjectBreakdown.size * 2, subjects.childCount)
        // The bar's description is set by a later posted step, so the test waits for it before
        // reading scaleX.
        StubSession.idleUntil { (subjects.getChildAt(1) as ViewGroup).getChildAt(0).contentDescription != null }
        // The bar's horizontal scale equals the subject's accuracy as a fraction, within 0.001.
        assertEquals(rep.subjectBreakdown[0].accuracy.toFloat(), (subjects.getChildAt(1) as ViewGroup).getChildAt(0).scaleX, 0.001f)
        a.v<View>(R.id.btnShareWeeklyReport).performClick()
        val share = a.started()
        assertEquals("weekly_share", share.getStringExtra("tool")); assertEquals("忙忙", share.getStringExtra("nickname"))
        // The share extra sums the week's daily answered counts.
        assertEquals(rep.weekDays.sumOf { it.answeredCount }, share.getIntExtra("weekTotalAns", -1))
        // Matched by prefix because the wrong-book label carries more text after 错题本.
        a.root().find { it is TextView && it.text.startsWith("错题本") }!!.performClick()
        val book = a.started()
        assertEquals("wrong_book", book.getStringExtra("tool"))
        // The wrong records are passed to the tool as a JSON array of the same length.
        assertEquals(rep.wrongRecords.size, JSONArray(book.getStringExtra("wrongJson")).length())
    }

    @Test
    fun eventStreamFiltersByCategory() {
        signIn()
        api.createChildReturning(token, "小芳", "3-6")
        val a = open()
        a.showTab(ParentMainActivity.TAB_EVENTS)
        val filters = a.v<LinearLayout>(R.id.layoutEventFilters)
        val list = a.v<LinearLayout>(R.id.layoutEventsList)
        // Waits for three filter chips. Creating one child leaves two events, of which only one is
        // in the 家庭 category.
        StubSession.idleUntil { filters.childCount == 3 }
        assertEquals(2, list.childCount)
        filters.text("家庭")!!.performClick()
        assertEquals(1, list.childCount)
        assertTrue(list.text("已添加孩子：小芳（3-6 岁）") != null)
        // The today summary still counts both events while the filter shows one.
        assertTrue(a.v<TextView>(R.id.tvEventsSummaryToday).text.startsWith("今日 2 条"))
        filters.text("全部")!!.performClick()
        assertEquals(2, list.childCount)
        assertEquals(View.GONE, a.v<View>(R.id.layoutEventsEmpty).visibility)
    }
}
