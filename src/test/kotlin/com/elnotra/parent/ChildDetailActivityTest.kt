package com.elnotra.parent

import android.content.Intent
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChildDetailActivityTest {
    @Test
    fun showsTheBoundDevicesReport() {
        val token = StubSession.signIn()
        val child = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        assertTrue(StubSession.api.bindDevice(token, "123456", child.id).first)
        val intent = Intent(RuntimeEnvironment.getApplication(), ChildDetailActivity::class.java)
            .putExtra("childId", child.id).putExtra("nickname", "小明").putExtra("ageBand", "7-9")
        val a = Robolectric.buildActivity(ChildDetailActivity::class.java, intent).setup().get()
        val usage = a.findViewById<TextView>(R.id.tvDetailUsageText)
        StubSession.idleUntil { usage.text.isNotEmpty() }
        // Seed dev_pad1: 2700 s used today against the default 60-minute cap; today q1 ✓ q2 ✗ q3 ✓(voice) q4 ✗.
        assertEquals("45 / 60 分钟", usage.text.toString())
        assertEquals(75, a.findViewById<ProgressBar>(R.id.pbDetailUsage).progress)
        assertEquals("今日答题 4 题 · 正确率 50%", a.findViewById<TextView>(R.id.tvDetailQuizStats).text.toString())
        val weak = a.findViewById<TextView>(R.id.tvDetailWeakPoints).text.toString().lines()
        assertEquals("• 量词：错 1/1 题（错误率 100%）", weak[0])
        assertTrue(weak.contains("• 乘法口诀：错 1/2 题（错误率 50%）"))
        val week = a.findViewById<LinearLayout>(R.id.layoutDetailWeekDays)
        assertEquals(7, week.childCount)
        assertTrue((week.getChildAt(0) as TextView).text.endsWith("观看 35 分钟   ·   答题 0 题"))
        assertTrue((week.getChildAt(6) as TextView).text.endsWith("观看 45 分钟   ·   答题 4 题"))
        val recent = a.findViewById<LinearLayout>(R.id.layoutDetailRecentRecords)
        assertEquals(4, recent.childCount)
        assertTrue(recent.findText("✓ 答对 [语音 ")!!.text.endsWith("“高”的反义词是？"))
        assertTrue(recent.findText("✗ 答错 [触屏 ")!!.text.endsWith("一（ ）鱼"))
    }
}
