/*
 * Runs PracticeQuizActivity against the stub. In one test the activity pulls questions for an age
 * band and count; in the other the questions are handed in as JSON. The tests answer by tapping
 * option buttons, then check progress, score, the marks on the options, and the result page with
 * its wrong-answer review.
 */
package com.elnotra.parent

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeQuizActivityTest {
    /**
     * Signs in first so the activity can pull questions. It then waits until the stem is
     * non-empty, meaning the first question is drawn.
     */
    private fun open(intent: Intent): PracticeQuizActivity {
        StubSession.signIn()
        val a = Robolectric.buildActivity(PracticeQuizActivity::class.java, intent).setup().get()
        StubSession.idleUntil { a.findViewById<TextView>(R.id.tvPracticeStem).text.isNotEmpty() }
        return a
    }

    /**
     * Index 0 to 2 maps to options A to C. The helper selects the option, then presses Next.
     */
    private fun answer(a: PracticeQuizActivity, option: Int) {
        listOf(R.id.btnPracticeOptA, R.id.btnPracticeOptB, R.id.btnPracticeOptC)[option].let { a.findViewById<Button>(it).performClick() }
        a.findViewById<Button>(R.id.btnPracticeNext).performClick()
    }

    private fun text(a: PracticeQuizActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun pulledQuestionsOfFourToSixStarterEndOnResultWithWrongReview() {
        val a = open(Intent(RuntimeEnvironment.getApplication(), PracticeQuizActivity::class.java)
            .putExtra("nickname", "小明").putExtra("ageBand", "4-6").putExtra("count", 2))
        assertEquals("小明 · 第 1 / 2 题", text(a, R.id.tvPracticeProgress))
        assertEquals("3 个苹果再加 1 个，一共几个？", text(a, R.id.tvPracticeStem))
        // B is the correct answer to the first question, so the score becomes 1.
        answer(a, 1)
        assertEquals("已对 1", text(a, R.id.tvPracticeScore))
        // Picking B on the last question is wrong: B is marked ✗, the correct A is marked ✓, and
        // Next now leads to the results.
        a.findViewById<Button>(R.id.btnPracticeOptB).performClick()
        assertEquals("✗ B. 3", text(a, R.id.btnPracticeOptB))
        assertEquals("✓ A. 5", text(a, R.id.btnPracticeOptA))
        assertEquals("查看测验成绩", text(a, R.id.btnPracticeNext))
        a.findViewById<Button>(R.id.btnPracticeNext).performClick()
        assertEquals(View.VISIBLE, a.findViewById<LinearLayout>(R.id.layoutPracticeResult).visibility)
        assertEquals("本次答对 1 / 2 题", text(a, R.id.tvResultTitle))
        // 1 right out of 2 gives 50% with one wrong question, which the review list shows below.
        assertEquals("正确率 50% · 错题 1 道", text(a, R.id.tvResultStats))
        val review = a.findViewById<LinearLayout>(R.id.layoutWrongReviewList)
        assertEquals(1, review.childCount)
        assertNotNull(review.findText("1. 5 和 3 哪个大？"))
        assertNotNull(review.findText("孩子选了：B. 3  |  正确答案：A. 5"))
    }

    @Test
    fun handedInQuestionsNeedNoPull() {
        // answerIndex is zero-based, so 1 is the second option, 狗.
        val json = """[{"subject":"english","stem":"dog 的意思是？","options":["猫","狗"],"answerIndex":1,"explanation":"dog 是狗。"}]"""
        val a = open(Intent(RuntimeEnvironment.getApplication(), PracticeQuizActivity::class.java)
            .putExtra("nickname", "试答").putExtra("questionsJson", json))
        assertEquals("dog 的意思是？", text(a, R.id.tvPracticeStem))
        // The single correct answer followed by Next goes straight to the result page.
        answer(a, 1)
        assertEquals("本次答对 1 / 1 题", text(a, R.id.tvResultTitle))
        assertNotNull(a.findViewById<LinearLayout>(R.id.layoutWrongReviewList).findText("本次测验全对"))
    }
}
