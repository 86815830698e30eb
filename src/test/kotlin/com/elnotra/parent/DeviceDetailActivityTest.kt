package com.elnotra.parent

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceDetailActivityTest {
    private lateinit var token: String
    private lateinit var childId: String

    /** Binds seed dev_pad1 to a new child and opens the screen for it. */
    private fun open(): DeviceDetailActivity {
        token = StubSession.signIn()
        childId = StubSession.api.createChildReturning(token, "小明", "7-9")!!.id
        assertTrue(StubSession.api.bindDevice(token, "123456", childId).first)
        val d = StubSession.api.listDevices(token).single()
        val apps = JSONArray(d.installedApps.map { JSONObject().put("packageName", it.packageName).put("appName", it.appName) })
        val intent = Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity::class.java)
            .putExtra("deviceId", d.id).putExtra("brand", d.brand).putExtra("model", d.model).putExtra("platform", d.platform)
            .putExtra("childId", childId).putExtra("childNickname", "小明").putExtra("childAgeBand", "7-9")
            .putExtra("todayManagedSec", d.todayManagedSec)
            .putExtra("installedAppsJson", apps.toString())
        val a = Robolectric.buildActivity(DeviceDetailActivity::class.java, intent).setup().get()
        StubSession.idleUntil { a.findViewById<TextView>(R.id.tvDeviceStatusSummary).text.contains("规则版本 v") }
        return a
    }

    private fun DeviceDetailActivity.appButtons(name: String) =
        (root.findText(name)!!.parent as ViewGroup).let { it.getChildAt(2) as Button to it.getChildAt(3) as Button }

    @Test
    fun editedRuleAndAppLimitsReadBack() {
        val a = open()
        assertEquals("华为 MatePad 11", a.findViewById<TextView>(R.id.tvDeviceTitle).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tvDeviceStatusSummary).text
            .startsWith("设备类型：平板 · 设备 #v_pad1\n归属孩子：小明（7-9岁）· 娱乐额度 40分0秒 / 60分"))

        val (limit, _) = a.appButtons("抖音")
        assertEquals("不限时", limit.text)
        limit.performClick()
        assertNotNull(sheetRoot().findText("抖音 · 每日单应用限额"))
        (sheetRoot().findText("每天最多 30 分钟")!!.parent as View).performClick()
        assertEquals("限30分", a.appButtons("抖音").first.text)
        a.appButtons("腾讯视频").second.performClick()
        a.appButtons("抖音").second.apply { performClick(); performClick() }
        assertEquals("免题" to "禁用", a.appButtons("腾讯视频").second.text to a.appButtons("抖音").second.text)

        a.findViewById<EditText>(R.id.etDevSession).setText("25")
        a.findViewById<EditText>(R.id.etDevReward).setText("15")
        a.findViewById<EditText>(R.id.etDevCap).setText("90")
        a.findViewById<RadioGroup>(R.id.rgDevQuestions).check(R.id.rbDevQ3)
        val subjects = listOf(R.id.cbDevMath, R.id.cbDevChinese, R.id.cbDevEnglish, R.id.cbDevGeneral).map { a.findViewById<CheckBox>(it) }
        subjects.forEach { it.isChecked = false }
        expectToast("请至少勾选 1 个题库科目") { a.findViewById<Button>(R.id.btnDevSaveRule).performClick() }
        subjects[0].isChecked = true
        a.findViewById<CheckBox>(R.id.cbDevScience).isChecked = true
        expectToast("已保存并下发到设备") { a.findViewById<Button>(R.id.btnDevSaveRule).performClick() }
        assertTrue(a.isFinishing)

        val rule = StubSession.api.getChildRule(token, childId)!!
        assertEquals(listOf(25, 15, 90, 3), listOf(rule.sessionMinutes, rule.rewardMinutes, rule.dailyCapMinutes, rule.questionsPerUnlock))
        assertEquals(listOf("math", "science"), rule.subjects)
        assertEquals(mapOf("com.ss.android.ugc.aweme" to 30), rule.appDailyLimits)
        assertEquals(listOf("com.tencent.qqlive") to listOf("com.ss.android.ugc.aweme"), rule.exemptPackages to rule.blockedPackages)
    }

    @Test
    fun packStoreThenUnbindAfterConfirm() {
        val a = open()
        a.findViewById<Button>(R.id.btnDevPreviewBank).performClick()
        val store = shadowOf(a).nextStartedActivity
        assertEquals(QuestionPacksActivity::class.java.name, store.component!!.className)
        assertEquals(childId, store.getStringExtra("child_id"))

        a.findViewById<Button>(R.id.btnUnbindTop).performClick()
        assertNotNull(sheetRoot().findText("解绑后 华为 MatePad 11 将停止接收远程规则与指令。"))
        expectToast("已解绑设备") { sheetRoot().clickText("确认解绑") }
        assertTrue(a.isFinishing)
        assertTrue(StubSession.api.listDevices(token).isEmpty())
    }
}
