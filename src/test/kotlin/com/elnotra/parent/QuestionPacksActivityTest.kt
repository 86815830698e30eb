package com.elnotra.parent

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class QuestionPacksActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * child_id preselects which child the store installs to.
     */
    private fun open(childId: String) = Robolectric.buildActivity(QuestionPacksActivity::class.java,
        Intent(ctx, QuestionPacksActivity::class.java).putExtra("child_id", childId)).setup().get()

    /**
     * Climbs three parents from the title to the card row and takes the row's last child as the
     * pill. Gives null if the title is missing or that ancestor is not a ViewGroup.
     */
    private fun QuestionPacksActivity.pill(title: String): TextView? =
        (root.findText(title)?.parent?.parent?.parent as? ViewGroup)?.let { it.getChildAt(it.childCount - 1) as TextView }

    private fun QuestionPacksActivity.started(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun installUpdateAllNoticeAndPages() {
        val token = StubSession.signIn()
        val ming = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        val hong = StubSession.api.createChildReturning(token, "小红", "10-12")!!
        val a = open(hong.id)
        StubSession.idleUntil { a.pill("入门免费题包")?.text == "+ 安装" }
        // The selected child's chip has white text; the other child's chip uses 0xFF0F172A.
        assertEquals(Color.WHITE, a.root.findText("小红 (10-12岁)")!!.currentTextColor)
        assertEquals(0xFF0F172A.toInt(), a.root.findText("小明 (7-9岁)")!!.currentTextColor)
        assertNotNull(a.root.findText("共 6 套分级包 · 已装 1 套"))
        assertEquals("✓ 已装", a.pill("高年级免费入门包")!!.text)
        assertEquals("🔒 解锁", a.pill("小学数学提高包")!!.text)

        expectToast("已为 小红 推送「入门免费题包」") { a.pill("入门免费题包")!!.performClick() }
        StubSession.idleUntil { a.pill("入门免费题包")?.text == "✓ 已装" }
        // Installing the 7-9 starter for the 10-12 child gives version 2, while that child's own
        // starter stays at version 1.
        assertEquals(mapOf("starter-10-12" to 1, "starter-7-9" to 2), StubSession.api.getChildPackState(token, hong.id)!!.installedVersions)

        a.root.clickText("小明 (7-9岁)")
        // A new child holds version 1 of the starter, so switching to 小明 shows one pending update.
        StubSession.idleUntil { a.root.findText("共 6 套分级包 · 已装 1 套 · 待更新 1") != null }
        assertEquals("↑ 更新", a.pill("入门免费题包")!!.text)
        // expectToast clears earlier toasts, so only the toast from this tap can match.
        expectToast("已推送更新 1 个题包，孩子端联网后自动加密更新") { a.root.clickText("全部更新 (1)") }
        StubSession.idleUntil { a.root.findText("已最新") != null }

        a.root.clickText("版权")
        assertNotNull(sheetRoot().findText("• 入门免费题包 · CC BY 4.0 · 示例题库编写组"))
        sheetRoot().clickText("我知道了")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        a.root.clickText("已屏蔽")
        // The blocked and mastery links carry the currently selected child, now 小明.
        a.started().let { assertEquals(listOf("blocked", ming.id), listOf(it.getStringExtra("mode"), it.getStringExtra("child_id"))) }
        a.root.clickText("已毕业")
        a.started().let { assertEquals(listOf("mastery", ming.id), listOf(it.getStringExtra("mode"), it.getStringExtra("child_id"))) }
        (a.pill("入门免费题包")!!.parent as ViewGroup).performClick()
        a.started().let {
            assertEquals(PackPreviewActivity::class.java.name, it.component!!.className)
            assertEquals(listOf("preview", "starter-7-9", ming.id), listOf(it.getStringExtra("mode"), it.getStringExtra("pack_id"), it.getStringExtra("child_id")))
        }
        a.root.clickText("3–6岁幼儿")
        // The 3–6 filter narrows the list to one pack.
        StubSession.idleUntil { a.root.findText("共 1 套分级包 · 已装 1 套") != null }
        assertEquals("+ 安装", a.pill("幼儿免费启蒙包")!!.text)
    }

    @Test
    fun paidPackRefusedOpensMembershipSheet() {
        val token = StubSession.signIn()
        // Looks up the signed-in account in the stub by the phone number that signIn saved to
        // prefs.
        val hh = StubSession.server.accounts[ctx.getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE).getString("phone", null)]!!.hh
        val ming = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        // Written under the server's lock so the change does not race a request being served. With
        // the flag set, the store lists the paid pack as installable.
        synchronized(StubSession.server.lock) { hh.familyPaidUntil = OffsetDateTime.now().plusDays(1) }
        val a = open(ming.id)
        StubSession.idleUntil { a.pill("小学数学提高包")?.text == "+ 安装" }
        // The membership lapses between listing and tapping, so the server refuses the install.
        synchronized(StubSession.server.lock) { hh.familyPaidUntil = null }
        a.pill("小学数学提高包")!!.performClick()
        StubSession.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(sheetRoot().findText("会员专享题包"))
        // After the refusal, the pill goes back to the locked state.
        assertEquals("🔒 解锁", a.pill("小学数学提高包")!!.text)
        sheetRoot().clickText("去开通会员")
        assertEquals(MembershipActivity::class.java.name, a.started().component!!.className)

        a.root.clickText("小明 (7-9岁)")
        // Reselecting the child reloads the packs with the lapsed membership.
        StubSession.idleUntil { a.pill("小学数学提高包")?.text == "🔒 解锁" }
        a.pill("小学数学提高包")!!.performClick()
        // A pill that is already locked opens the membership page directly, with no sheet.
        assertEquals(MembershipActivity::class.java.name, a.started().component!!.className)
    }

    @Test
    fun lateReplyOfAnEarlierFilterIsDropped() {
        StubSession.signIn()
        val a = Robolectric.buildActivity(QuestionPacksActivity::class.java).setup().get()
        // Waits for the no-child notice and for the loading text to be gone, so the default
        // listing is settled before filtering.
        StubSession.idleUntil { a.root.findText("未添加孩子档案（仍可浏览题库）") != null && a.root.findText("正在加载题包...") == null }
        // The 7-9 reply can come back after the 13-15 one.
        StubSession.tapWhileServerHeld({ a.root.clickText("7–9岁小学低") }, { a.root.clickText("13–15岁初中") })
        // Only the 13–15 result is drawn; the 7-9 reply, even if it arrives later, does not
        // replace it.
        assertNotNull(a.root.findText("共 1 套分级包"))
        assertNotNull(a.pill("初中免费入门包"))
        assertNull(a.root.findText("入门免费题包"))
    }
}
