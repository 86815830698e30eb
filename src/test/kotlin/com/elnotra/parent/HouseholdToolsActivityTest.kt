/*
 * Drives the household tool screen, picked by its "tool" extra, against the stub server. The tests
 * cover the parent PIN, co-parent invites and permissions, practice pushes, and the wrong-book and
 * weekly-share views. Each test signs in through StubSession and opens the screen with open(). It
 * then acts on the screen by visible text and checks both the toasts and the stub's stored state.
 * Screens that load from the server are polled with idleUntil before their texts are read.
 */
package com.elnotra.parent

import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HouseholdToolsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Same preferences file the app reads; the tests read the signed-in phone from it and swap the
     * stored token to act as another account.
     */
    private val prefs = ctx.getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE)

    /**
     * Builds the activity with the "tool" extra plus whatever the extras block adds, and runs it
     * through setup() so it is created and resumed before use.
     */
    private fun open(tool: String, extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(HouseholdToolsActivity::class.java,
        Intent(ctx, HouseholdToolsActivity::class.java).putExtra("tool", tool).apply(extras)).setup().get()

    /**
     * Takes the first text field in the screen's tree; the pin and household tools are each driven
     * through that one field.
     */
    private fun HouseholdToolsActivity.edit() = root.allViews().filterIsInstance<EditText>().first()

    @Test
    fun pinNeedsSixDigitsThenSaves() {
        StubSession.signIn()
        val a = open("pin")
        // Five digits must be refused with a toast.
        a.edit().setText("12345")
        expectToast("请输入 6 位纯数字密码") { a.root.clickText("保存密码并下发所有孩子设备") }
        // Spaces around six digits are accepted; the PIN checked on the server at the end is the
        // trimmed "654321".
        a.edit().setText(" 654321 ")
        expectToast("已修改并下发，15 秒内同步生效") { a.root.clickText("保存密码并下发所有孩子设备") }
        assertTrue(a.isFinishing)
        assertEquals("654321", StubSession.server.accounts[prefs.getString("phone", null)]!!.hh.parentPin)
    }

    @Test
    fun inviteJoinPermissionsAndRemove() {
        val tokenA = StubSession.signIn()
        val a = open("household")
        // Waits until the household load has rendered the empty invite state, so the click below
        // does not land on a screen still loading.
        StubSession.idleUntil { a.root.findText("当前邀请码：未生成") != null }
        a.root.clickText("生成 6 位家庭邀请码")
        StubSession.idleUntil { a.root.findText("（24小时有效）") != null }
        // Pulls the six digits out of the label, e.g. "当前邀请码：123456" gives "123456".
        val code = Regex("当前邀请码：(\\d{6})").find(a.root.findText("当前邀请码")!!.text)!!.groupValues[1]

        // The second sign-in leaves account B's phone in prefs, which is why it is read right
        // after.
        StubSession.signIn()
        val phoneB = prefs.getString("phone", null)!!
        val b = open("household")
        b.edit().setText("123")
        expectToast("请输入 6 位邀请码") { b.root.clickText("加入家庭协同管理") }
        b.edit().setText(code)
        expectToast("已加入家庭协同管理") { b.root.clickText("加入家庭协同管理") }
        assertTrue(b.isFinishing)

        // Putting A's token back makes the next screen load A's household.
        prefs.edit().putString("jwt", tokenA).commit()
        val a2 = open("household")
        StubSession.idleUntil { a2.root.findText("家庭成员（2 人）") != null }
        assertNotNull(a2.root.findText("协同家长 · 改规则"))
        // A lambda so the row is looked up again on each use, since the member list is re-rendered
        // after each change; the row is the grandparent of the text showing B's phone.
        val row = { a2.root.findText(phoneB)!!.parent.parent as android.view.View }
        row().performClick()
        // Ticking the payment permission is what later turns B's role label into "改规则/可付费" and
        // sets canPay on the server.
        sheetRoot().allViews().filterIsInstance<CheckBox>().first { it.text == "允许开通/续费会员" }.isChecked = true
        expectToast("权限已更新") { sheetRoot().clickText("保存权限") }
        StubSession.idleUntil { a2.root.findText("协同家长 · 改规则/可付费") != null }
        assertTrue(StubSession.server.accounts[phoneB]!!.canPay)

        row().performClick()
        expectToast("已移除协同家长") { sheetRoot().clickText("移除成员") }
        StubSession.idleUntil { a2.root.findText("家庭成员（1 人）") != null }
        assertEquals(null, a2.root.findText(phoneB))
        // Checks the server's household too, not only the list on screen.
        assertEquals(1, StubSession.api.getHousehold(tokenA)!!.memberDetails.size)
    }

    @Test
    fun practiceTriesLocallyAndPushesToTheDevice() {
        val token = StubSession.signIn()
        // Creates a child and binds a device to it so the push below has the target "dev_phone1".
        val child = StubSession.api.createChildReturning(token, "小红", "7-9")!!
        assertTrue(StubSession.api.bindDevice(token, "234567", child.id).first)
        val a = open("practice") {
            putExtra("deviceId", "dev_phone1"); putExtra("deviceName", "小米 Redmi Note 13")
            putExtra("nickname", "小红"); putExtra("ageBand", "7-9")
            putStringArrayListExtra("subjects", arrayListOf("math", "english"))
        }
        // Picks the five-question round that the trial and the push both carry as count 5.
        a.root.clickText("5题")
        a.root.clickText("家长本机试答一轮")
        // The trial runs locally: it starts PracticeQuizActivity with the count and the subjects
        // in their given order.
        val trial = shadowOf(a).nextStartedActivity
        assertEquals(PracticeQuizActivity::class.java.name, trial.component!!.className)
        assertEquals(5, trial.getIntExtra("count", 0))
        assertEquals(listOf("math", "english"), trial.getStringArrayListExtra("subjects"))
        expectToast("已下发 5 道题到 小米 Redmi Note 13") { a.root.clickText("推送到孩子设备") }
        // The most recent queued command for that device must be the practice start with the same
        // count.
        val cmd = StubSession.server.devices["dev_phone1"]!!.commands.last()
        assertEquals("START_PRACTICE", cmd.getString("action"))
        assertEquals(5, cmd.getJSONObject("payload").getInt("count"))
    }

    @Test
    fun wrongBookAndWeeklyShareRenderFromExtras() {
        StubSession.signIn()
        val wb = open("wrong_book") {
            putExtra("title", "数学错题")
            putExtra("wrongJson", """[{"subject":"math","knowledgePoint":"乘法口诀","stem":"6 × 7 = ?","answerText":"42","explanation":"六七四十二。"}]""")
        }
        // The subject code "math" shows as 数学 and the item is numbered from 1.
        assertNotNull(wb.root.findText("1. 数学 · 乘法口诀"))
        assertNotNull(wb.root.findText("正确答案：42"))
        assertNotNull(wb.root.findText("解析：六七四十二。"))

        val ws = open("weekly_share") {
            putExtra("nickname", "小明"); putExtra("ageBand", "7-9"); putExtra("weekTotalAns", 12)
            putExtra("weekTotalMin", 300); putExtra("accStr", "75%"); putExtra("topSubj", "数学")
        }
        assertNotNull(ws.root.findText("本周累计答题：12 题\n今日答题正确率：75%\n本周累计看屏：300 分钟\n本周优势学科：数学"))
        ws.root.clickText("一键分享给家人 / 微信")
        // The share goes through a chooser, so the text is read from the intent wrapped in its
        // EXTRA_INTENT.
        val share = shadowOf(ws).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("【答对啦成长周报】小明（7-9岁档）本周累计答题 12 题，正确率 75%，看屏 300 分钟，优势学科 数学！让屏幕时间变成成长时间。",
            share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
