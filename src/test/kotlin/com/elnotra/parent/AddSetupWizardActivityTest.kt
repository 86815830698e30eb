package com.elnotra.parent

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddSetupWizardActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(AddSetupWizardActivity::class.java, intent).setup().get()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun AddSetupWizardActivity.find(text: String): TextView? =
        views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

    private fun AddSetupWizardActivity.byHint(hint: String) =
        views(window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint && it.isShown }

    private fun AddSetupWizardActivity.click(text: String) = find(text)!!.performClick()

    private fun AddSetupWizardActivity.shows(id: Int) = find(getString(id)) != null

    @Test
    fun newChildBindsSeededDeviceAndConfirmsRules() {
        val token = StubSession.signIn()
        val a = open()
        a.click(a.getString(R.string.wizard_btn_next_bind))
        assertEquals("请输入孩子昵称", ShadowToast.getTextOfLatestToast())
        assertTrue(StubSession.api.listChildren(token).isEmpty())

        a.byHint(a.getString(R.string.wizard_nickname_hint)).setText("小明")
        (a.find(a.getString(R.string.wizard_age_7_9))!!.parent as View).performClick()
        a.click(a.getString(R.string.wizard_btn_next_bind))
        StubSession.idleUntil { a.shows(R.string.wizard_step2_heading) }
        assertTrue(a.find("为「小明」绑定设备") != null)

        val code = a.byHint(a.getString(R.string.wizard_bind_code_hint))
        code.setText("999999")
        a.click(a.getString(R.string.wizard_btn_bind_now))
        StubSession.idleUntil { a.find("绑定失败：INVALID_CODE") != null }

        val seed = JSONArray(File("stubs/seed/devices.json").readText()).getJSONObject(1)
        code.setText(seed.getString("code"))
        a.click(a.getString(R.string.wizard_btn_bind_now))
        StubSession.idleUntil { a.shows(R.string.wizard_step3_heading) }
        val child = StubSession.api.listChildren(token).single()
        val device = StubSession.api.listDevices(token).single()
        assertEquals(seed.getString("id") to child.id, device.id to device.childId)
        val fields = views(a.window.decorView).filterIsInstance<EditText>().filter { it.isShown }
        assertEquals(listOf("2", "20", "10", "60"), fields.take(4).map { it.text.toString() })
        fields[1].setText("25")
        a.click(a.getString(R.string.wizard_btn_finish))
        StubSession.idleUntil { a.isFinishing }
        assertEquals(a.getString(R.string.wizard_done_toast), ShadowToast.getTextOfLatestToast())
        assertFalse(SetupWizardDraftStore.load(ctx).active)
        assertTrue(SetupWizardDraftStore.hasConfirmedRulesOnce(ctx))
        val rule = StubSession.api.getChildRule(token, child.id)!!
        assertEquals(listOf(2, 25, 10, 60), listOf(rule.questionsPerUnlock, rule.sessionMinutes, rule.rewardMinutes, rule.dailyCapMinutes))
    }

    @Test
    fun existingChildPickedThenSavedForLaterResumesAtBindStep() {
        val token = StubSession.signIn()
        val kid = StubSession.api.createChildReturning(token, "小刚", "4-6")!!
        val a = open()
        a.click(a.getString(R.string.wizard_tab_existing_child))
        StubSession.idleUntil { a.find("小刚") != null }
        (a.find("小刚")!!.parent as View).performClick()
        a.click(a.getString(R.string.wizard_btn_next_bind))
        assertTrue(a.shows(R.string.wizard_step2_heading))
        a.click(a.getString(R.string.wizard_save_for_later))
        assertTrue(a.isFinishing)
        val draft = SetupWizardDraftStore.load(ctx)
        assertEquals(listOf<Any?>(true, 2, kid.id, "小刚"), listOf(draft.active, draft.step, draft.childId, draft.childName))

        val b = open()
        assertTrue(b.shows(R.string.wizard_step2_heading) && b.find("为「小刚」绑定设备") != null)
    }

    @Test
    fun parentPinMismatchRefusedThenMatchingPinApplied() {
        val token = StubSession.signIn()
        val kid = StubSession.api.createChildReturning(token, "小红", "4-6")!!
        val a = open(Intent().putExtra("childId", kid.id).putExtra("nickname", "小红").putExtra("ageBand", "4-6").putExtra("startStep", 3))
        assertTrue(a.shows(R.string.wizard_step3_heading))
        val session = views(a.window.decorView).filterIsInstance<EditText>().filter { it.isShown }[1]
        assertEquals("15", session.text.toString())
        a.click("设置被控端家长密码（可选）")
        a.byHint("6 位数字家长密码").setText("123456")
        a.byHint("再次输入家长密码").setText("123465")
        a.byHint("每次可用时长（分钟，可选）").setText("30")
        a.click("应用")
        assertEquals("两次输入的家长密码不一致", ShadowToast.getTextOfLatestToast())
        assertEquals("15", session.text.toString())
        assertFalse(StubSession.api.listEvents(token).contains("家长密码已更新"))

        a.byHint("再次输入家长密码").setText("123456")
        a.click("应用")
        StubSession.idleUntil { ShadowToast.getTextOfLatestToast() == "家长密码已设置，孩子设备稍后同步" }
        assertEquals("30", session.text.toString())
        assertTrue(StubSession.api.listEvents(token).contains("家长密码已更新"))
        assertFalse(a.find("应用") != null)
    }

    @Test
    fun ruleReadTimingOutKeepsTheChildsAppLists() {
        val token = StubSession.signIn()
        val kid = StubSession.api.createChildReturning(token, "小红", "4-6")!!
        val phone = ctx.getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE).getString("phone", null)
        val rule = StubSession.server.accounts[phone]!!.hh.children[kid.id]!!.rule
        synchronized(StubSession.server.lock) { rule.put("managedPackages", JSONArray(listOf("com.example.game"))) }
        val a = open(Intent().putExtra("childId", kid.id).putExtra("nickname", "小红").putExtra("ageBand", "4-6").putExtra("startStep", 3))
        // The stub answers nothing until the client's read times out.
        synchronized(StubSession.server.lock) {
            a.click(a.getString(R.string.wizard_btn_finish))
            StubSession.idleUntil(15000) { ShadowToast.getTextOfLatestToast() == "规则保存失败，请重试" }
        }
        Thread.sleep(500)
        assertFalse(a.isFinishing)
        synchronized(StubSession.server.lock) { assertEquals("[\"com.example.game\"]", rule.getJSONArray("managedPackages").toString()) }
    }
}
