/*
 * Runs a practice quiz for a child and ends with a report of the questions answered wrongly. A
 * worker thread loads the questions, either by parsing JSON passed in the intent or by pulling
 * them through the API with the saved "jwt" token. The result is then posted to the main thread.
 * showQuestion draws the question at currentIdx and waits for one tap on an option, which updates
 * correctCount and wrongItems. The Next button then advances currentIdx and calls showQuestion
 * again, which switches to showResult once the index passes the last question. The panel reads
 * those same fields.
 */
package com.elnotra.parent

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class PracticeQuizActivity : AppCompatActivity() {
    /**
     * Created lazily on first access, which happens inside the worker thread after onCreate,
     * because it needs the activity as a Context to resolve the base URL.
     */
    private val api by lazy { ParentApiClient(UiKit.apiBaseUrl(this)) }
    private val uiHandler = Handler(Looper.getMainLooper())

    private var questions = listOf<QuestionPreview>()
    private var currentIdx = 0
    private var correctCount = 0
    /**
     * One entry per wrong answer, in answer order: the question, the chosen label such as "B.
     * text", and the right label such as "A. text". showResult lists them from this.
     */
    private val wrongItems = mutableListOf<Triple<QuestionPreview, String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_practice_quiz)
        val prefs = getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE)
        // Without a saved token the activity closes before any view or request is set up.
        val token = prefs.getString("jwt", null) ?: run { finish(); return }
        val nickname = intent.getStringExtra("nickname") ?: "孩子"
        val ageBand = intent.getStringExtra("ageBand") ?: "7-9"
        // Keeps the requested count within 1..100, so 0 becomes 1 and 500 becomes 100.
        val count = intent.getIntExtra("count", 10).coerceIn(1, 100)
        val subjects = intent.getStringArrayListExtra("subjects")?.toList()
            ?: listOf("math", "chinese", "english", "general")

        findViewById<Button>(R.id.btnPracticeExit).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnResultDone).setOnClickListener { finish() }

        // The request runs off the main thread, and its result is posted back to the main looper
        // because views may only be touched there.
        // Questions handed in as "questionsJson" (a custom question's 试答) are used instead of a pull.
        val handedIn = intent.getStringExtra("questionsJson")
        thread {
            // A non-null "questionsJson" is parsed locally; only when it is absent does the code
            // make a network pull.
            val loaded = handedIn?.let { api.parseQuestionPreviews(org.json.JSONArray(it), ageBand) }
                ?: api.pullQuestionPreviews(token, ageBand, subjects, count)
            uiHandler.post {
                // An empty list, whether parsed or pulled, closes the quiz after a toast because
                // there is nothing to show.
                if (loaded.isEmpty()) {
                    Toast.makeText(this, "未拉取到题目，请检查题库科目或网络", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    questions = loaded
                    showQuestion(nickname)
                }
            }
        }
    }

    private fun showQuestion(nickname: String) {
        // With 3 questions, the Next tap after the third answer moves currentIdx to 3, which lands
        // here and shows the result panel.
        if (currentIdx >= questions.size) { showResult(nickname); return }
        val q = questions[currentIdx]
        val total = questions.size

        findViewById<TextView>(R.id.tvPracticeProgress).text =
            "$nickname · 第 ${currentIdx + 1} / $total 题"
        findViewById<TextView>(R.id.tvPracticeScore).text = "已对 $correctCount"
        findViewById<TextView>(R.id.tvPracticeStem).text = q.stem
        val feedback = findViewById<TextView>(R.id.tvPracticeFeedback)
        feedback.text = "请点击下方选项作答"
        feedback.setTextColor(0xFF64748B.toInt())  // 次要文字色，浅色中性
        val nextBtn = findViewById<Button>(R.id.btnPracticeNext)
        // Next stays hidden until an option is tapped, so every question must be answered before
        // moving on.
        nextBtn.visibility = View.GONE

        val opts = listOf(
            findViewById<Button>(R.id.btnPracticeOptA),
            findViewById<Button>(R.id.btnPracticeOptB),
            findViewById<Button>(R.id.btnPracticeOptC),
            findViewById<Button>(R.id.btnPracticeOptD)
        )
        val letters = listOf("A", "B", "C", "D")
        val density = resources.displayMetrics.density

        opts.forEachIndexed { i, btn ->
            val optText = q.options.getOrElse(i) { "" }
            // The same four buttons are reused for every question, so the enabled state,
            // background and colour left by the previous answer are reset here.
            btn.isEnabled = true
            btn.setBackgroundResource(R.drawable.bg_card)
            btn.setTextColor(0xFF0F172A.toInt())                  // 主文字色，高对比深色
            btn.text = "${letters[i]}. $optText"
            btn.setOnClickListener {
                // 作答后禁用所有选项
                opts.forEach { it.isEnabled = false }
                // Correctness compares the tapped button's index with answerIndex.
                val isCorrect = (i == q.answerIndex)
                // An answerIndex outside 0..3 falls back to the letter "A", and an index beyond
                // options falls back to answerText for the shown answer.
                val rightLetter = letters.getOrElse(q.answerIndex) { "A" }
                val rightText = q.options.getOrElse(q.answerIndex) { q.answerText }

                // 正确答案始终高亮（绿底绿边）
                opts.getOrNull(q.answerIndex)?.apply {
                    background = chipBg(density, 0xFFDCFCE7.toInt(), 0xFF16A34A.toInt())  // 浅绿底 + 绿边
                    setTextColor(0xFF166534.toInt())                                      // 深绿字
                    text = "✓ ${text}"
                }

                // 积极鼓励话术（随机）
                val praiseList = listOf("太棒了！思路真清晰！", "答对啦，真是个小机灵鬼！", "厉害！又拿下一题！", "完全正确，给你点赞！")
                val encourageList = listOf("没关系，差一点点就对啦！", "别灰心，记住这题下次一定对！", "加油，看看解析就懂啦～")
                val praise = praiseList.random()
                val encourage = encourageList.random()

                if (isCorrect) {
                    // All options were disabled on the first tap, so this runs at most once per
                    // question.
                    correctCount++
                    feedback.setTextColor(0xFF16A34A.toInt())  // 绿
                    feedback.text = "✓ $praise（${q.explanation}）"
                } else {
                    // 点错的选项变红底 + 叉号
                    btn.setBackground(chipBg(density, 0xFFFEE2E2.toInt(), 0xFFDC2626.toInt())) // 浅红底 + 红边
                    btn.setTextColor(0xFF991B1B.toInt())            // 深红字
                    btn.text = "✗ ${btn.text}"
                    feedback.setTextColor(0xFFDC2626.toInt())  // 红
                    feedback.text = "✗ $encourage 正确答案：$rightLetter. $rightText（${q.explanation}）"
                    // Records the tapped label without the ✗ prefix, rebuilt from letter and
                    // option text.
                    wrongItems.add(Triple(q, "${letters[i]}. $optText", "$rightLetter. $rightText"))
                }
                // On the last question the button leads to the result panel instead of naming the
                // next question.
                nextBtn.text = if (currentIdx + 1 >= total) "查看测验成绩" else
                    if (isCorrect) "太棒了，下一题" else "我明白了，下一题"
                nextBtn.visibility = View.VISIBLE
                // Replaces any earlier listener so one tap advances exactly one question.
                nextBtn.setOnClickListener { currentIdx++; showQuestion(nickname) }
            }
        }
    }

    /**
     * Builds a rounded, outlined background whose sizes are in dp; at density 2.0 the radius is 28
     * px and the stroke is 3 px.
     */
    private fun chipBg(density: Float, fillColor: Int, strokeColor: Int) =
        GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = 14f * density
            // The stroke width is truncated to whole pixels, so at density 1.0 it is 1 px.
            setStroke((1.5f * density).toInt(), strokeColor)
        }

    private fun showResult(nickname: String) {
        findViewById<LinearLayout>(R.id.layoutPracticeQuiz).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutPracticeResult).visibility = View.VISIBLE
        val total = questions.size
        // Integer division rounds down, so 7 right of 9 gives 77%; the guard keeps zero questions
        // from dividing by zero.
        val pct = if (total > 0) (correctCount * 100 / total) else 0
        findViewById<TextView>(R.id.tvPracticeProgress).text = "$nickname · 测验成绩单"
        findViewById<TextView>(R.id.tvResultTitle).text = "本次答对 $correctCount / $total 题"
        findViewById<TextView>(R.id.tvResultStats).text = "正确率 $pct% · 错题 ${wrongItems.size} 道"

        val listBox = findViewById<LinearLayout>(R.id.layoutWrongReviewList)
        // Clears earlier children so the list holds only this run's items.
        listBox.removeAllViews()
        if (wrongItems.isEmpty()) {
            listBox.addView(TextView(this).apply {
                text = "太棒了！本次测验全对，没有错题。"
                setTextColor(0xFF16A34A.toInt())  // 绿
                textSize = 14f
            })
        } else {
            val density = resources.displayMetrics.density
            // Wrong items are numbered from 1 in the order they were answered, not by their
            // original question position.
            wrongItems.forEachIndexed { i, (q, chosen, right) ->
                val card = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.bg_card)
                    // Padding of 14 dp by 12 dp is converted to pixels using the screen density.
                    setPadding((14 * density).toInt(), (12 * density).toInt(), (14 * density).toInt(), (12 * density).toInt())
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = (10 * density).toInt() }
                }
                card.addView(TextView(this).apply {
                    text = "${i + 1}. ${q.stem}"
                    setTextColor(0xFF0F172A.toInt())  // 主文字色，高对比
                    textSize = 14f
                    setTypeface(null, Typeface.BOLD)
                })
                card.addView(TextView(this).apply {
                    text = "孩子选了：$chosen  |  正确答案：$right"
                    setTextColor(0xFFDC2626.toInt())  // 红
                    textSize = 12f
                    setPadding(0, (4 * density).toInt(), 0, (2 * density).toInt())
                })
                card.addView(TextView(this).apply {
                    text = "解析：${q.explanation}"
                    setTextColor(0xFF475569.toInt())  // 中性
                    textSize = 12f
                })
                listBox.addView(card)
            }
        }
    }
}
