/*
 * Shows one child's daily report: onCreate reads the child id, nickname and age band from the
 * intent and a token from private preferences, and closes the screen if the id or token is
 * missing. It then fetches the report on a background thread and posts it to the main looper.
 * There, renderReport fills the usage bar, quiz stats, weak points, week rows and today's records.
 * Both row lists are cleared before refilling, so rendering again does not duplicate rows.
 */
package com.elnotra.parent

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * 孩子学习详情页
 *
 * 展示选中孩子的:
 * - 今日观看用时(已用 / 上限)
 * - 今日答题统计(答题数 + 正确率)
 * - 薄弱知识点
 * - 本周每日观看/答题记录
 * - 今日答题明细
 */
class ChildDetailActivity : AppCompatActivity() {

    private val api by lazy { ParentApiClient(UiKit.apiBaseUrl(this)) }
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child_detail)

        val childId = intent.getStringExtra("childId") ?: run {
            finish(); return
        }
        val nickname = intent.getStringExtra("nickname") ?: "孩子"
        val ageBand = intent.getStringExtra("ageBand") ?: "4-6"

        val prefs = getSharedPreferences("elnotra_parent", MODE_PRIVATE)
        val token = prefs.getString("jwt", null) ?: run {
            finish(); return
        }

        findViewById<TextView>(R.id.tvDetailTitle).text = "$nickname（${ageBand}岁）· 日报"
        findViewById<Button>(R.id.btnBackDetail).setOnClickListener { finish() }

        // The fetch runs on a worker thread and its result returns through uiHandler, because
        // views may only be changed on the main thread.
        thread {
            val report = api.fetchChildReport(token, childId)
            uiHandler.post { renderReport(report) }
        }
    }

    private fun renderReport(r: ChildReport) {
        // 观看用时
        findViewById<TextView>(R.id.tvDetailUsageText).text =
            "${r.usedMinutes} / ${r.dailyCapMinutes} 分钟"
        // Integer percent of the cap, clamped to 0..100: 45 of 60 minutes gives 4500 / 60 = 75, 90
        // of 60 gives 150 and is clamped to 100, and a zero cap gives 0 instead of dividing by
        // zero.
        val pct = if (r.dailyCapMinutes > 0) {
            (r.usedMinutes * 100 / r.dailyCapMinutes).coerceIn(0, 100)
        } else 0
        findViewById<ProgressBar>(R.id.pbDetailUsage).progress = pct

        // 答题统计
        val accText = r.accuracyPercent?.let { "正确率 $it%" } ?: "暂无答题记录"
        findViewById<TextView>(R.id.tvDetailQuizStats).text =
            "今日答题 ${r.answeredCount} 题 · $accText"

        // 薄弱知识点
        val weakText = if (r.weakPoints.isEmpty()) {
            "暂无薄弱知识点（需累计 ≥ 5 题自动分析），继续保持！"
        } else {
            r.weakPoints.joinToString("\n") { w ->
                val errPct = (w.errorRate * 100).toInt()
                "• ${w.knowledgePoint}：错 ${w.wrong}/${w.total} 题（错误率 $errPct%）"
            }
        }
        findViewById<TextView>(R.id.tvDetailWeakPoints).text = weakText

        // 本周每日
        val weekBox = findViewById<LinearLayout>(R.id.layoutDetailWeekDays)
        weekBox.removeAllViews()
        for (d in r.weekDays) {
            val tv = TextView(this).apply {
                // substring(5) drops the first five characters of the date, so any date shorter
                // than five characters throws here.
                text = "${d.date.substring(5)}   ·   观看 ${d.totalMinutes} 分钟   ·   答题 ${d.answeredCount} 题"
                setTextColor(0xFF334155.toInt())
                textSize = 13f
                setPadding(0, 8, 0, 8)
            }
            weekBox.addView(tv)
        }

        // 今日明细
        val recBox = findViewById<LinearLayout>(R.id.layoutDetailRecentRecords)
        recBox.removeAllViews()
        if (r.recentRecords.isEmpty()) {
            recBox.addView(TextView(this).apply {
                text = "今日暂无答题明细"
                setTextColor(0xFF64748B.toInt())
                textSize = 13f
            })
        } else {
            for (rec in r.recentRecords) {
                val mark = if (rec.isCorrect) "✓ 答对" else "✗ 答错"
                // Characters 11 to 15 of a timestamp shaped like yyyy-MM-ddTHH:mm give HH:mm;
                // shorter strings show no time.
                val time = if (rec.answeredAt.length >= 16) rec.answeredAt.substring(11, 16) else ""
                // Any value other than voice or remote, including an unknown one, gets the touch
                // label.
                val method = when (rec.inputMethod) {
                    "voice" -> "语音"
                    "remote" -> "遥控"
                    else -> "触屏"
                }
                val tv = TextView(this).apply {
                    text = "$mark [$method $time]  ${rec.stem}"
                    setTextColor(if (rec.isCorrect) 0xFF15803D.toInt() else 0xFFB91C1C.toInt())
                    textSize = 13f
                    setPadding(0, 8, 0, 8)
                }
                recBox.addView(tv)
            }
        }
    }
}
