package com.elnotra.parent

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomQuestionsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun open(): Pair<Pair<String, String>, CustomQuestionsActivity> {
        val token = StubSession.signIn()
        val child = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        val a = Robolectric.buildActivity(CustomQuestionsActivity::class.java,
            Intent(ctx, CustomQuestionsActivity::class.java).putExtra("childId", child.id)).setup().get()
        StubSession.idleUntil { a.root.findText("暂无自家题") != null }
        return (token to child.id) to a
    }

    private fun View.radio(label: String) = (parent as ViewGroup).allViews().filterIsInstance<RadioButton>().first { it.text == label }

    @Test
    fun manualEntryListsTriesAndDeletes() {
        val (ids, a) = open()
        val (token, childId) = ids
        val stem = a.root.editWithHint("请输入题干内容")
        stem.setText("3 + 4 = ?")
        listOf("选项 A" to "6", "选项 B" to "8", "选项 C" to "7").forEach { (h, v) -> a.root.editWithHint(h).setText(v) }
        expectToast("请完整填写题干与 A/B/C/D 四个选项") { a.root.clickText("保存到孩子自家题库") }
        assertTrue(StubSession.api.listCustomQuestions(token, childId).isEmpty())

        a.root.editWithHint("选项 D").setText("9")
        a.root.editWithHint("知识点标签（如：100以内减法 / 英语词汇）").setText("10以内加法")
        stem.radio("C").performClick()
        expectToast("已录入自家题库") { a.root.clickText("保存到孩子自家题库") }
        val saved = StubSession.api.listCustomQuestions(token, childId).single()
        assertEquals(listOf("math", "10以内加法", "3 + 4 = ?", "正确答案是 7"), listOf(saved.subject, saved.knowledgePoint, saved.stem, saved.explanation))
        assertEquals(listOf("6", "8", "7", "9") to 2, saved.options to saved.answerIndex)
        StubSession.idleUntil { a.root.findText("[自家题 · 10以内加法] 3 + 4 = ?") != null }
        assertNotNull(a.root.findText("当前孩子自家题库（1 道）"))
        assertNotNull(a.root.findText("正确答案：7"))

        a.root.clickText("试答 ›")
        val trial = shadowOf(a).nextStartedActivity
        assertEquals(PracticeQuizActivity::class.java.name, trial.component!!.className)
        val q = JSONArray(trial.getStringExtra("questionsJson")).getJSONObject(0)
        assertEquals("3 + 4 = ?" to 2, q.getString("stem") to q.getInt("answerIndex"))

        a.root.clickText("删除")
        sheetRoot().clickText("确认删除")
        StubSession.idleUntil { a.root.findText("暂无自家题") != null }
        assertTrue(StubSession.api.listCustomQuestions(token, childId).isEmpty())
    }

    @Test
    fun batchWordsAndPastedTextImport() {
        val (ids, a) = open()
        val (token, childId) = ids
        a.root.clickText("批量单词/生字")
        a.root.allViews().filterIsInstance<android.widget.EditText>().first { it.hint.startsWith("每行一条") }
            .setText("apple=苹果\nbanana=香蕉\n没有等号")
        expectToast("成功生成并入库 2 道题目") { a.root.clickText("自动生成选择题并批量入库") }
        StubSession.idleUntil { a.root.findText("当前孩子自家题库（2 道）") != null }

        a.root.clickText("拍照识题")
        val raw = a.root.editWithHint("或直接粘贴作业/课本文字，点「自动切分题干选项」")
        raw.setText("2 + 3 = ?\nA. 4\nb、5\nC：6\nD 7")
        a.root.clickText("从上方识别文本自动切分题干与选项")
        assertEquals(listOf("2 + 3 = ?", "4", "5", "6", "7"), listOf("识别题干（可编辑确认）", "选项 A（可编辑）", "选项 B（可编辑）",
            "选项 C（可编辑）", "选项 D（可编辑）").map { a.root.editWithHint(it).text.toString() })
        raw.radio("B").performClick()
        expectToast("识别题已入库") { a.root.clickText("确认识别结果并入库") }
        val pasted = StubSession.api.listCustomQuestions(token, childId).single { it.stem == "2 + 3 = ?" }
        assertEquals(listOf("general", "拍照识题巩固", "1"), listOf(pasted.subject, pasted.knowledgePoint, pasted.answerIndex.toString()))
        StubSession.idleUntil { a.root.findText("当前孩子自家题库（3 道）") != null }
    }
}
