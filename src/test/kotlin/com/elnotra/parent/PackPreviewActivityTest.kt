/*
 * Drives PackPreviewActivity against the stub server and checks both the screen and the server
 * state read back through the API client. Each test signs in a fresh parent and creates a child.
 * It then opens the activity either with hand-built extras or with the exact intent that the store
 * screen started. Views are found by their visible text and tapped. Replies come back
 * asynchronously, so after each tap the test waits with waitFor until the expected text appears,
 * and only then reads the server.
 */
package com.elnotra.parent

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PackPreviewActivityTest {
    /**
     * Used both as the pack_id extra and as the key into installedVersions.
     */
    private val starter = "starter-7-9"

    /**
     * Depth-first search that visits children in index order and returns the first TextView whose
     * text contains s. Because this is a substring match, a short label can match a longer text.
     */
    private fun find(v: View, s: String): TextView? = when (v) {
        is TextView -> v.takeIf { it.text.toString().contains(s) }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), s) }
        else -> null
    }
    /**
     * Searches only the activity's own window; dialogs have their own windows, which dialogText
     * searches instead.
     */
    private fun Activity.find(s: String) = find(window.decorView, s)
    /**
     * Idles until find succeeds, failing after idleUntil's default 8000 ms. The second find is
     * then non-null because the condition has just held.
     */
    private fun Activity.waitFor(s: String): TextView { StubSession.idleUntil { find(s) != null }; return find(s)!! }
    /**
     * Requires that a dialog has already been created. Otherwise getLatestDialog gives nothing and
     * the call throws.
     */
    private fun dialogText(s: String) = find(ShadowDialog.getLatestDialog().window!!.decorView, s)

    /**
     * setup() runs create, start and resume, so the activity has laid out and started its loads
     * before the test looks at it.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(PackPreviewActivity::class.java, intent).setup().get()
    private fun childPage(mode: String, childId: String) =
        Intent().putExtra("mode", mode).putExtra("child_id", childId).putExtra("child_name", "小明")
    /**
     * pack_accessible defaults to true; the paid-pack test passes false to show the members-only
     * badge.
     */
    private fun packPage(packId: String, childId: String, accessible: Boolean = true) = childPage("preview", childId)
        .putExtra("pack_id", packId).putExtra("pack_title", packId).putExtra("pack_accessible", accessible)

    @Test
    @Config(qualifiers = "zh-rCN")  // the store lists the packs of the app's language
    fun previewInstallUninstallBlockThenUnblockOnBlockedPage() {
        val token = StubSession.signIn()
        val child = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        // Fetches fresh state on each call, so an assertion sees the effect of the latest tap
        // rather than a snapshot.
        fun state() = StubSession.api.getChildPackState(token, child.id)!!
        // The preview is opened from the store card, with the extras the store puts.
        val store = Robolectric.buildActivity(QuestionPacksActivity::class.java).setup().get()
        var card: View = store.waitFor("入门免费题包")
        // Climbs from the title text to its nearest clickable ancestor, which is the card that
        // launches the preview.
        while (!card.isClickable) card = card.parent as View
        card.performClick()
        // nextStartedActivity consumes the intent the card started, so the preview gets exactly
        // the store's extras.
        val preview = open(shadowOf(store).nextStartedActivity)
        assertNotNull(preview.find("↑ 更新"))  // new children get version 1 of the starter pack

        preview.waitFor("卸载").performClick()
        // Waiting for the install label makes sure the uninstall reply has landed before the
        // server is read.
        preview.waitFor("+ 安装")
        assertTrue(starter !in state().installedVersions)
        preview.find("+ 安装")!!.performClick()
        preview.waitFor("卸载")
        // Reinstalling gives version 2, while a new child starts at version 1.
        assertEquals(2, state().installedVersions[starter])

        preview.waitFor("8 + 7 = ?")
        assertNotNull(preview.find("15  ✓"))
        preview.find("屏蔽此题")!!.performClick()
        preview.waitFor("取消屏蔽")
        // single() also asserts that exactly one question is blocked.
        val blocked = state().blockedQuestions.single()
        assertEquals(listOf("q1", "8 + 7 = ?", starter), listOf(blocked.id, blocked.stem, blocked.packId))

        // The store activity is still alive; its blocked entry opens the blocked-list page for the
        // same child.
        store.find("已屏蔽")!!.performClick()
        val page = open(shadowOf(store).nextStartedActivity)
        page.waitFor("8 + 7 = ?")
        page.find("取消屏蔽")!!.performClick()
        page.waitFor("暂无屏蔽的题目")
        assertTrue(state().blockedQuestions.isEmpty())
    }

    @Test
    fun installAndLoadFailures() {
        val token = StubSession.signIn()
        val child = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        // No child selected: toasts and sends nothing (the pill would read 同步中 while a request runs).
        val noChild = open(packPage(starter, ""))
        noChild.find("+ 安装")!!.performClick()
        assertEquals("请先添加孩子档案后再安装到孩子手机", ShadowToast.getTextOfLatestToast())
        assertNotNull(noChild.find("+ 安装"))
        // Needs waitFor because the question list loads after the activity is created, unlike the
        // install pill.
        noChild.waitFor("屏蔽此题").performClick()
        assertEquals("请先选择孩子", ShadowToast.getTextOfLatestToast())
        assertNotNull(noChild.find("屏蔽此题"))

        val paid = open(packPage("math-7-9", child.id, accessible = false))
        // Checked right after setup without waiting, so the badge comes from the
        // pack_accessible=false extra and not from a reply.
        assertNotNull(paid.find("会员专享"))
        paid.find("+ 安装")!!.performClick()
        // The paywall dialog is not shown synchronously by the tap, so the looper is idled until
        // it is showing.
        StubSession.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(dialogText("会员专享题包"))
        dialogText("去开通会员")!!.performClick()
        assertEquals(MembershipActivity::class.java.name, shadowOf(paid).nextStartedActivity.component!!.className)
        assertTrue("math-7-9" !in StubSession.api.getChildPackState(token, child.id)!!.installedVersions)

        open(packPage("no-such-pack", child.id)).waitFor("题包加载失败")
    }

    @Test
    fun masteryResetAllAfterConfirm() {
        val token = StubSession.signIn()
        val child = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        val api = StubSession.api
        // Binding a seeded device to the child credits its correct quiz records as mastery.
        assertTrue(api.bindDevice(token, "123456", child.id).first)
        // This count is reused below to check the page's total text.
        val tracked = api.getChildMastery(token, child.id)!!.totalTracked
        assertTrue(tracked > 0)

        val page = open(childPage("mastery", child.id))
        page.waitFor("8 + 7 = ?")
        assertNotNull(page.find("/ 共 $tracked 题"))
        assertNotNull(page.find("同一道题答对 3 次即视为已掌握"))
        page.find("全部重置")!!.performClick()
        assertNotNull(dialogText("重置全部掌握记录"))
        (dialogText("取消")!!.parent as ViewGroup).getChildAt(1).performClick()  // the confirm pill beside 取消
        page.waitFor("暂无答题记录")
        assertEquals(0, api.getChildMastery(token, child.id)!!.totalTracked)
    }
}
