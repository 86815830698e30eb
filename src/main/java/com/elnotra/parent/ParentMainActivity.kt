package com.elnotra.parent

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elnotra.parent.UiKit.PillStyle
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class ParentMainActivity : AppCompatActivity() {
    val uiHandler = Handler(Looper.getMainLooper())
    val prefs: SharedPreferences get() = getSharedPreferences("elnotra_parent", MODE_PRIVATE)
    /** The saved sign-in token ("jwt"); empty when signed out. */
    val token: String get() = prefs.getString("jwt", null).orEmpty()
    val api: ParentApiClient get() = ParentApiClient(UiKit.apiBaseUrl(this))
    var children: List<ChildItem> = emptyList(); private set
    var devices: List<DeviceItem> = emptyList(); private set
    var household: HouseholdInfo? = null; private set
    private var reports: Map<String, ChildReport> = emptyMap()
    private var events: List<EventItem> = emptyList()
    private var reportChildId: String? = null
    private val eventFilter = Ref.ObjectRef<String>().apply { element = "all" }
    private lateinit var tabs: List<LinearLayout>
    private val subjectBoxes by lazy {
        mapOf("math" to R.id.cbSubjMath, "chinese" to R.id.cbSubjChinese, "english" to R.id.cbSubjEnglish, "general" to R.id.cbSubjGeneral,
            "science" to R.id.cbSubjScience, "geography" to R.id.cbSubjGeography, "history" to R.id.cbSubjHistory, "politics" to R.id.cbSubjPolitics)
            .mapValues { v<CheckBox>(it.value) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (token.isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_parent_main)
        tabs = listOf(R.id.tabKids, R.id.tabDevices, R.id.tabReport, R.id.tabMine, R.id.tabRules).map { v<LinearLayout>(it) } +
            (v<View>(R.id.layoutEventFilters).parent.parent as LinearLayout)
        val title = v<TextView>(R.id.tvTopBarTitle).apply { setText(R.string.title_kids) }
        v<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener(
            ParentMainActivityNavItemListener(tabs[0], tabs[1], tabs[2], tabs[3], tabs[4], tabs[5], title, this))
        v<LinearLayout>(R.id.layoutBrandHeader).addView(UiKit.pillButton(this, getString(R.string.nav_events), PillStyle.TINTED, 36, 12, 13f) {
            showTab(TAB_EVENTS)
        }, 2, lp(WRAP_CONTENT, WRAP_CONTENT, end = 6))
        v<View>(R.id.btnTopMenu).setOnClickListener { showTab(R.id.nav_mine) }
        v<View>(R.id.btnRefreshAll).setOnClickListener { refreshAll() }
        v<View>(R.id.btnOpenAddChildDialog).setOnClickListener { showAddChildSheet() }
        v<View>(R.id.btnOpenAddDeviceWizard).setOnClickListener { openWizard() }
        v<View>(R.id.btnOpenPackStore).setOnClickListener { UiKit.pushPage(this, Intent(this, QuestionPacksActivity::class.java)) }
        v<View>(R.id.btnLockAllNow).setOnClickListener { lockAll() }
        v<View>(R.id.btnShareWeeklyReport).setOnClickListener { withReportChild { c, r -> shareReport(c, r) } }
        setupRulesTab()
        setupMineTab()
    }

    override fun onResume() {
        super.onResume()
        if (!isFinishing) refreshAll()
    }

    /** Shows R.id.nav_kids / nav_devices / nav_report / nav_mine (through the bottom bar), R.id.tabRules or TAB_EVENTS. */
    fun showTab(tabId: Int) {
        if (tabId in NAV_IDS) v<BottomNavigationView>(R.id.bottomNav).selectedItemId = tabId
        else switchTab(tabs, tabId, v(R.id.tvTopBarTitle), this)
    }

    /** Reloads children, devices, reports, household and events on a worker thread, then redraws every tab. */
    fun refreshAll() {
        val t = token.ifEmpty { return }
        val a = api
        thread {
            val update = runCatching {
                val kids = a.listChildren(t)
                val devs = a.listDevices(t)
                val reps = kids.mapNotNull { c -> runCatching { c.id to a.fetchChildReport(t, c.id) }.getOrNull() }.toMap()
                val tasks = listOfNotNull("添加孩子".takeIf { kids.isEmpty() }, "绑定设备".takeIf { devs.isEmpty() },
                    "确认规则".takeIf { !SetupWizardDraftStore.hasConfirmedRulesOnce(this) })
                ParentMainActivityHouseholdUpdateRunnable(this, kids, devs, reps, tasks, a.getHousehold(t) ?: HouseholdInfo("", emptyList(), null),
                    a.listEventItems(t), "已同步 ${kids.size} 个孩子、${devs.size} 台设备")
            }.getOrNull()
            uiHandler.post(update ?: Runnable { toast("刷新失败，请检查网络") })
        }
    }

    private fun <T : View> v(id: Int): T = findViewById(id)
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    private fun dp(x: Int) = UiKit.px(this, x)
    private fun lp(w: Int, h: Int, top: Int = 0, end: Int = 0) = LinearLayout.LayoutParams(w, h).apply { topMargin = dp(top); marginEnd = dp(end) }
    private fun hint(s: String) = TextView(this).apply { text = s; textSize = 13f; setTextColor(0xFF64748B.toInt()) }
    private fun bold(s: String, size: Float = 15f) = TextView(this).apply { text = s; textSize = size; setTypeface(null, Typeface.BOLD); setTextColor(0xFF0F172A.toInt()) }
    private fun chip(s: String, on: Boolean) = TextView(this).apply { text = s; setPadding(dp(14), dp(6), dp(14), dp(6)); styleChip(this, on) }
    private fun styleChip(tv: TextView, on: Boolean) {
        val st = if (on) PillStyle.PRIMARY else PillStyle.SECONDARY
        tv.setTextColor(st.fg); tv.background = GradientDrawable().apply { setColor(st.bg); cornerRadius = UiKit.pxF(this@ParentMainActivity, 99f) }
    }

    private fun <T> work(bg: () -> T, ui: (T) -> Unit) {
        thread { val r = bg(); uiHandler.post { if (!isDestroyed) ui(r) } }
    }

    private fun openWizard(c: ChildItem? = null) {
        val i = Intent(this, AddSetupWizardActivity::class.java)
        if (c != null) i.putExtra("childId", c.id).putExtra("nickname", c.nickname).putExtra("ageBand", c.ageBand).putExtra("startStep", 2)
        UiKit.pushPage(this, i)
    }

    // ── kids tab ──
    private fun renderKids(tasks: List<String>, message: String) {
        val accs = reports.values.mapNotNull { it.accuracyPercent }
        v<TextView>(R.id.tvFamilyHeroSummary).text = "${children.size} 个孩子 · ${devices.size} 台设备 · 今日用时 ${children.sumOf { it.usedMinutes }} 分钟"
        v<TextView>(R.id.tvFamilySubSummary).text = "今日答题 ${children.sumOf { it.answeredCount }} 道" +
            (if (accs.isEmpty()) "" else " · 平均正确率 ${accs.average().toInt()}%") + "\n$message"
        val draftActive = SetupWizardDraftStore.load(this).active
        v<LinearLayout>(R.id.cardSetupGuide).apply {
            removeAllViews()
            visibility = if (draftActive || tasks.isNotEmpty()) View.VISIBLE else View.GONE
            addView(bold(getString(if (draftActive) R.string.guide_card_resume_title else R.string.guide_card_title)))
            if (!draftActive) addView(hint("待完成：" + tasks.joinToString(" · ")))
            addView(UiKit.pillButton(context, if (draftActive) getString(R.string.btn_continue_setup) else "开始设置", PillStyle.PRIMARY, 40) { openWizard() }, lp(WRAP_CONTENT, WRAP_CONTENT, top = 8))
        }
        val list = v<LinearLayout>(R.id.layoutKidsCards).apply { removeAllViews() }
        if (children.isEmpty()) list.addView(hint(getString(R.string.kids_empty_guide)))
        for (c in children) list.addView(UiKit.roundedCard(this).apply {
            val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(TextView(context).apply {
                text = c.nickname.take(1); gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); setBackgroundResource(R.drawable.bg_avatar_circle)
            }, lp(dp(36), dp(36), end = 10))
            row.addView(bold(c.nickname, 16f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            row.addView(hint("${c.ageBand} 岁"), lp(WRAP_CONTENT, WRAP_CONTENT, end = 8))
            val pay = "开通会员"
            row.addView(TextView(context).apply {
                text = pay; textSize = 12f; setPadding(dp(10), dp(4), dp(10), dp(4)); setBackgroundResource(R.drawable.bg_pill_yellow)
                setOnClickListener(ParentMainActivityChildPayClickListener(pay, prefs, c, { refreshAll() }, this@ParentMainActivity))
            })
            addView(row)
            addView(hint("今日 ${c.usedMinutes}/${c.dailyCapMinutes} 分钟 · 答题 ${c.answeredCount} 道 · 正确率 ${c.accuracyPercent?.let { "$it%" } ?: "--"}"), lp(MATCH_PARENT, WRAP_CONTENT, top = 6))
            setOnTouchListener(ParentMainActivityChildTouchListener(Ref.FloatRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.BooleanRef(), Ref.ObjectRef<Runnable?>(),
                ViewConfiguration.get(context).scaledTouchSlop, resources.displayMetrics.density, this@ParentMainActivity, c))
        }, lp(MATCH_PARENT, WRAP_CONTENT, top = 10))
    }

    private fun openChild(c: ChildItem) = UiKit.pushPage(this, Intent(this, ChildDetailActivity::class.java)
        .putExtra("childId", c.id).putExtra("nickname", c.nickname).putExtra("ageBand", c.ageBand))

    private fun confirmDelete(c: ChildItem) =
        UiKit.showConfirmSheet(this, "删除孩子", "删除「${c.nickname}」后其规则和报告一并移除，已绑定的设备将解除关联。", "删除", true) {
            work({ api.deleteChild(token, c.id) }) { ok -> toast(if (ok) "已删除 ${c.nickname}" else "删除失败，请重试"); refreshAll() }
        }

    private fun showAddChildSheet() = UiKit.showBottomSheet(this, getString(R.string.btn_add_child), "填写昵称并选择年龄段") { body, dismiss ->
        val name = EditText(this).apply { hint = "孩子昵称"; setSingleLine() }
        val bands = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        listOf("4-6", "7-9", "10-12", "13-15").forEachIndexed { i, b -> bands.addView(RadioButton(this).apply { id = 100 + i; text = "${b}岁"; tag = b }) }
        bands.check(101)
        body.addView(name); body.addView(bands)
        body.addView(UiKit.pillButton(this, "添加", PillStyle.PRIMARY, 44) {
            val nick = name.text.toString().trim()
            if (nick.isEmpty()) return@pillButton toast("请填写孩子昵称")
            val band = bands.findViewById<View>(bands.checkedRadioButtonId)?.tag as? String ?: "7-9"
            work({ api.createChildReturning(token, nick, band) }) { c ->
                if (c == null) toast("添加失败，请重试") else { dismiss(); refreshAll(); askBind(c) }
            }
        }, lp(MATCH_PARENT, WRAP_CONTENT, top = 12))
    }

    private fun askBind(c: ChildItem) = UiKit.showBottomSheet(this, getString(R.string.ask_bind_after_child_title), getString(R.string.ask_bind_after_child_msg)) { body, dismiss ->
        body.addView(UiKit.pillButton(this, getString(R.string.ask_bind_yes), PillStyle.PRIMARY, 44) { dismiss(); openWizard(c) })
        body.addView(UiKit.pillButton(this, getString(R.string.ask_bind_later), PillStyle.SECONDARY, 44) { dismiss() }, lp(MATCH_PARENT, WRAP_CONTENT, top = 8))
    }

    // ── devices tab ──
    private fun renderDevices() {
        val list = v<LinearLayout>(R.id.layoutDevicesList).apply { removeAllViews() }
        if (devices.isEmpty()) {
            list.addView(hint(getString(R.string.devices_empty_guide)))
            list.addView(UiKit.pillButton(this, getString(R.string.btn_go_bind_device), PillStyle.TINTED, 40) { openWizard() }, lp(WRAP_CONTENT, WRAP_CONTENT, top = 8))
        }
        for (d in devices) {
            val kid = children.firstOrNull { it.id == d.childId }
            list.addView(UiKit.roundedCard(this).apply {
                addView(bold("${d.brand} ${d.model}"))
                addView(hint("${kid?.nickname ?: "未绑定孩子"} · ${if (d.lockedNow) "已锁定" else "未锁定"} · 今日 ${d.todayScreenUseSec / 60} 分钟"))
                setOnClickListener { openDevice(d, kid) }
            }, lp(MATCH_PARENT, WRAP_CONTENT, top = 10))
        }
    }

    private fun openDevice(d: DeviceItem, kid: ChildItem?) {
        val apps = JSONArray(d.installedApps.map { JSONObject().put("packageName", it.packageName).put("appName", it.appName) })
        UiKit.pushPage(this, Intent(this, DeviceDetailActivity::class.java).putExtra("deviceId", d.id).putExtra("brand", d.brand)
            .putExtra("model", d.model).putExtra("platform", d.platform).putExtra("lastSeenAt", d.lastSeenAt).putExtra("childId", d.childId)
            .putExtra("childNickname", kid?.nickname).putExtra("childAgeBand", kid?.ageBand).putExtra("usedMinutes", kid?.usedMinutes ?: (d.todayScreenUseSec / 60))
            .putExtra("todayScreenUseSec", d.todayScreenUseSec).putExtra("todayQuizSec", d.todayQuizSec)
            .putExtra("todayTotalScreenSec", d.todayTotalScreenSec).putExtra("todayManagedSec", d.todayManagedSec)
            .putExtra("installedAppsJson", apps.toString()))
    }

    private fun lockAll() {
        val ids = devices.map { it.id }.ifEmpty { return toast("还没有绑定设备") }
        work({ ids.count { api.sendCommand(token, it, "LOCK") } }) { n -> toast("已锁定 $n/${ids.size} 台设备"); refreshAll() }
    }

    // ── report tab ──
    private fun renderReportTabs() {
        val row = v<LinearLayout>(R.id.layoutReportChildTabs).apply { removeAllViews() }
        if (children.none { it.id == reportChildId }) reportChildId = children.firstOrNull()?.id
        for (c in children) {
            val frame = FrameLayout(this)
            val label = chip(c.nickname, c.id == reportChildId)
            label.setOnClickListener(ParentMainActivityChildLabelClickListener(c.nickname, label, frame, this, c))
            frame.addView(label)
            row.addView(frame, lp(WRAP_CONTENT, WRAP_CONTENT, end = 8))
        }
        renderReport(children.firstOrNull { it.id == reportChildId })
    }

    private fun renderReport(c: ChildItem?) {
        val r = c?.let { reports[it.id] }
        v<TextView>(R.id.tvReportUseTime).text = "${r?.usedMinutes ?: 0}/${r?.dailyCapMinutes ?: 60} 分"
        v<TextView>(R.id.tvReportQuizCount).text = "${r?.answeredCount ?: 0} 道"
        v<TextView>(R.id.tvReportAccBig).text = r?.accuracyPercent?.let { "$it%" } ?: "--"
        val bars = v<LinearLayout>(R.id.layoutWeekTrendBars).apply { removeAllViews() }
        val days = r?.weekDays.orEmpty()
        val max = days.maxOfOrNull { it.totalMinutes }?.coerceAtLeast(1) ?: 1
        for (d in days) bars.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            addView(View(context).apply { setBackgroundColor(0xFF2563EB.toInt()); contentDescription = "${d.date} ${d.totalMinutes}" },
                LinearLayout.LayoutParams(dp(14), dp(4) + dp(80) * d.totalMinutes / max))
            addView(TextView(context).apply { text = d.date.takeLast(2); textSize = 10f })
        }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        val subj = v<LinearLayout>(R.id.layoutSubjectBreakdown).apply { removeAllViews() }
        r?.subjectBreakdown.orEmpty().forEachIndexed { i, s ->
            subj.addView(hint("${UiKit.subjectLabel(s.subject)}  ${s.correct}/${s.total} · ${(s.accuracy * 100).toInt()}%"), lp(MATCH_PARENT, WRAP_CONTENT, top = 6))
            val track = FrameLayout(this).apply { setBackgroundColor(0xFFE2E8F0.toInt()); addView(View(context), FrameLayout.LayoutParams(0, MATCH_PARENT)) }
            subj.addView(track, LinearLayout.LayoutParams(MATCH_PARENT, dp(8)))
            uiHandler.post(ParentMainActivitySubjectStatRunnable(track, s, this, s.accuracy.toFloat(), i))
        }
        val box = v<LinearLayout>(R.id.layoutWeakAndRecent).apply { removeAllViews() }
        r?.weakPoints.orEmpty().forEach { w -> box.addView(hint("• ${UiKit.subjectLabel(w.subject)} · ${w.knowledgePoint}  错 ${w.wrong}/${w.total}")) }
        if (r?.weakPoints.isNullOrEmpty()) box.addView(hint("暂无薄弱知识点"))
        box.addView(bold("最近答题"), lp(MATCH_PARENT, WRAP_CONTENT, top = 10))
        r?.recentRecords.orEmpty().take(5).forEach { q -> box.addView(hint("${if (q.isCorrect) "✓" else "✗"} ${q.stem}")) }
        if (c == null) return
        val row = LinearLayout(this)
        row.addView(UiKit.pillButton(this, "错题本（${r?.wrongRecords?.size ?: 0}）", PillStyle.TINTED, 40) { openWrongBook(c, r) }, lp(0, WRAP_CONTENT, end = 8).apply { weight = 1f })
        row.addView(UiKit.pillButton(this, "远程练习", PillStyle.TINTED, 40) { openPractice(c, r) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        box.addView(row, lp(MATCH_PARENT, WRAP_CONTENT, top = 10))
    }

    private fun withReportChild(f: (ChildItem, ChildReport?) -> Unit) =
        children.firstOrNull { it.id == reportChildId }?.let { f(it, reports[it.id]) } ?: toast("还没有孩子的报告")

    private fun openTool(tool: String, c: ChildItem, extra: Intent.() -> Unit) = UiKit.pushPage(this,
        Intent(this, HouseholdToolsActivity::class.java).putExtra("tool", tool).putExtra("nickname", c.nickname).putExtra("ageBand", c.ageBand).apply(extra))

    private fun shareReport(c: ChildItem, r: ChildReport?) = openTool("weekly_share", c) {
        putExtra("weekTotalAns", r?.weekDays?.sumOf { it.answeredCount } ?: 0)
        putExtra("weekTotalMin", r?.weekDays?.sumOf { it.totalMinutes } ?: 0)
        putExtra("accStr", r?.accuracyPercent?.let { "$it%" } ?: "--%")
        putExtra("topSubj", r?.subjectBreakdown?.filter { it.total > 0 }?.maxByOrNull { it.accuracy }?.let { UiKit.subjectLabel(it.subject) } ?: "均衡发展")
    }

    private fun openWrongBook(c: ChildItem, r: ChildReport?) = openTool("wrong_book", c) {
        putExtra("title", "${c.nickname}的错题本")
        putExtra("wrongJson", JSONArray(r?.wrongRecords.orEmpty().map { w ->
            JSONObject().put("questionId", w.questionId).put("subject", w.subject).put("knowledgePoint", w.knowledgePoint).put("stem", w.stem)
                .put("answerText", w.answerText).put("explanation", w.explanation).put("answeredAt", w.answeredAt)
        }).toString())
    }

    private fun openPractice(c: ChildItem, r: ChildReport?) {
        val d = devices.firstOrNull { it.childId == c.id } ?: return toast("${c.nickname} 还没有绑定设备")
        openTool("practice", c) {
            putExtra("deviceId", d.id); putExtra("deviceName", "${d.brand} ${d.model}")
            r?.subjectBreakdown?.map { it.subject }?.takeIf { it.isNotEmpty() }?.let { putStringArrayListExtra("subjects", ArrayList(it)) }
        }
    }

    // ── batch rules tab ──
    private fun setupRulesTab() {
        v<View>(R.id.btnPresetPreschool).setOnClickListener { preset(10, 5, 30, R.id.rbQ1, R.id.rbM2, "math", "chinese", "general") }
        v<View>(R.id.btnPresetPrimary).setOnClickListener { preset(15, 10, 60, R.id.rbQ2, R.id.rbM3, "math", "chinese", "english", "general") }
        v<View>(R.id.btnPresetJunior).setOnClickListener { preset(20, 10, 90, R.id.rbQ3, R.id.rbM3, "math", "chinese", "english", "science", "geography", "history", "politics") }
        preset(15, 10, 60, R.id.rbQ1, R.id.rbM3, "math", "chinese", "english", "general")
        v<View>(R.id.tvKidsSelectAll).setOnClickListener { toggleAll(checklist()) }
        v<View>(R.id.tvSubjectsToggleAll).setOnClickListener { toggleAll(subjectBoxes.values) }
        v<View>(R.id.btnBatchApply).setOnClickListener { applyRules() }
    }

    private fun preset(session: Int, reward: Int, cap: Int, q: Int, m: Int, vararg subjects: String) {
        v<EditText>(R.id.etTplSession).setText("$session"); v<EditText>(R.id.etTplReward).setText("$reward"); v<EditText>(R.id.etTplCap).setText("$cap")
        v<RadioGroup>(R.id.rgQuestionsPerUnlock).check(q); v<RadioGroup>(R.id.rgMasteryCap).check(m)
        subjectBoxes.forEach { (k, cb) -> cb.isChecked = k in subjects }
    }

    private fun toggleAll(boxes: Collection<CheckBox>) {
        val on = boxes.any { !it.isChecked }
        boxes.forEach { it.isChecked = on }
    }

    private fun checklist() = v<LinearLayout>(R.id.layoutKidsChecklist).let { l -> (0 until l.childCount).map { l.getChildAt(it) as CheckBox } }

    private fun renderChecklist() {
        val picked = checklist().filter { it.isChecked }.map { it.tag }.toSet()
        val l = v<LinearLayout>(R.id.layoutKidsChecklist).apply { removeAllViews() }
        for (c in children) l.addView(CheckBox(this).apply { text = "${c.nickname}（${c.ageBand}岁）"; tag = c.id; isChecked = c.id in picked })
    }

    private fun applyRules() {
        val ids = checklist().filter { it.isChecked }.map { it.tag as String }
        val subjects = subjectBoxes.filterValues { it.isChecked }.keys.toList()
        if (ids.isEmpty()) return toast("请先选择要应用的孩子")
        if (subjects.isEmpty()) return toast("请至少选择一个出题学科")
        fun num(id: Int, def: Int) = v<EditText>(id).text.toString().toIntOrNull() ?: def
        fun pick(group: Int, values: Map<Int, Int>, def: Int) = values[v<RadioGroup>(group).checkedRadioButtonId] ?: def
        val q = pick(R.id.rgQuestionsPerUnlock, mapOf(R.id.rbQ1 to 1, R.id.rbQ2 to 2, R.id.rbQ3 to 3, R.id.rbQ5 to 5), 1)
        val m = pick(R.id.rgMasteryCap, mapOf(R.id.rbM0 to 0, R.id.rbM1 to 1, R.id.rbM2 to 2, R.id.rbM3 to 3, R.id.rbM5 to 5), 3)
        val session = num(R.id.etTplSession, 15); val reward = num(R.id.etTplReward, 10); val cap = num(R.id.etTplCap, 60)
        val phone = v<EditText>(R.id.etEmergencyPhone).text.toString().trim()
        val bedtime = v<Switch>(R.id.swBedtimeLock).isChecked
        work({ api.batchApplyRules(token, ids, session, reward, cap, phone, bedtime, subjects, q, m) }) { n ->
            toast(if (n > 0) "已将规则应用到 $n 个孩子" else "应用失败，请检查填写的数值")
            if (n > 0) refreshAll()
        }
    }

    // ── event stream ──
    private fun renderEvents() {
        val todays = events.filter { it.createdAt.startsWith(LocalDate.now().toString()) }
        v<TextView>(R.id.tvEventsSummaryToday).text = "今日 ${todays.size} 条动态 · 需留意 ${todays.count { it.level != "normal" }} 条"
        val row = v<LinearLayout>(R.id.layoutEventFilters).apply { removeAllViews() }
        val cats = listOf("all") + events.map { it.category }.distinct()
        if (eventFilter.element !in cats) eventFilter.element = "all"
        val onSelect: (List<EventItem>) -> Unit = { showEvents(it) }
        for (cat in cats) row.addView(chip(CATEGORY_LABELS[cat] ?: cat, cat == eventFilter.element).apply {
            tag = cat
            setOnClickListener(ParentMainActivityEventFilterClickListener(eventFilter, cat, row, events, this@ParentMainActivity, onSelect))
        }, lp(WRAP_CONTENT, WRAP_CONTENT, end = 8))
        showEvents(events.filter { eventFilter.element == "all" || it.category == eventFilter.element })
    }

    private fun showEvents(list: List<EventItem>) {
        val box = v<LinearLayout>(R.id.layoutEventsList).apply { removeAllViews() }
        v<View>(R.id.layoutEventsEmpty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (e in list) {
            val color = when (e.level) { "warning" -> 0xFFD97706.toInt(); "critical", "error", "danger" -> 0xFFDC2626.toInt(); else -> 0xFF2563EB.toInt() }
            box.addView(UiKit.roundedCard(this, stroke = color, padV = 10).apply {
                addView(TextView(context).apply { text = e.message + if (e.count > 1) " ×${e.count}" else ""; setTextColor(color) })
                addView(hint(e.createdAt.replace('T', ' ').take(16)))
            }, lp(MATCH_PARENT, WRAP_CONTENT, top = 8))
        }
    }

    companion object {
        /** showTab key for the event stream, which has no bottom-bar item. */
        const val TAB_EVENTS = 6
        private val NAV_IDS get() = listOf(R.id.nav_kids, R.id.nav_devices, R.id.nav_report, R.id.nav_mine)
        private val CATEGORY_LABELS = mapOf("all" to "全部", "security" to "账号安全", "family" to "家庭", "rules" to "规则", "device" to "设备")
        private val BAR_COLORS = intArrayOf(0xFF2563EB.toInt(), 0xFF16A34A.toInt(), 0xFFD97706.toInt(), 0xFF7C3AED.toInt(), 0xFFDB2777.toInt())

        private fun switchTab(tabs: List<LinearLayout>, id: Int, title: TextView, activity: ParentMainActivity): Boolean {
            val i = listOf(R.id.nav_kids, R.id.nav_devices, R.id.nav_report, R.id.nav_mine, R.id.tabRules, TAB_EVENTS).indexOf(id)
            if (i < 0) return false
            tabs.forEachIndexed { j, t -> t.visibility = if (j == i) View.VISIBLE else View.GONE }
            activity.findViewById<View>(R.id.rulesStickyFooter).visibility = if (i == 4) View.VISIBLE else View.GONE
            title.text = if (i == 3) "我的" else activity.getString(
                listOf(R.string.title_kids, R.string.title_devices, R.string.title_report, 0, R.string.title_batch_rules, R.string.title_events)[i])
            return true
        }

        fun handleNavItemSelected(
            kidsTab: LinearLayout, devicesTab: LinearLayout, reportTab: LinearLayout, mineTab: LinearLayout,
            rulesTab: LinearLayout, eventsTab: LinearLayout, titleView: TextView, activity: ParentMainActivity, menuItem: MenuItem,
        ): Boolean = switchTab(listOf(kidsTab, devicesTab, reportTab, mineTab, rulesTab, eventsTab), menuItem.itemId, titleView, activity)

        fun applyHouseholdUpdate(
            activity: ParentMainActivity, children: List<ChildItem>, devices: List<DeviceItem>, reportsByChild: Map<String, ChildReport>,
            tasks: List<String>, household: HouseholdInfo, events: List<EventItem>, message: String,
        ) {
            if (activity.isDestroyed) return
            activity.children = children
            activity.devices = devices
            activity.reports = reportsByChild
            activity.household = household
            activity.events = events
            activity.renderKids(tasks, message)
            activity.renderDevices()
            activity.renderReportTabs()
            activity.renderChecklist()
            activity.renderEvents()
        }

        /** Down arms the tap action; a horizontal swipe past 96 dp asks to delete the child; an unmoved release opens the child. */
        fun handleChildTouch(
            startX: Ref.FloatRef, startY: Ref.FloatRef, currentX: Ref.FloatRef, moved: Ref.BooleanRef,
            pendingAction: Ref.ObjectRef<Runnable?>, touchSlop: Int, scale: Float, activity: ParentMainActivity,
            child: ChildItem, view: View, event: MotionEvent,
        ): Boolean {
            currentX.element = event.rawX
            val dx = currentX.element - startX.element
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX.element = event.rawX; startY.element = event.rawY; moved.element = false
                    pendingAction.element = Runnable { activity.openChild(child) }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(dx) > touchSlop || abs(event.rawY - startY.element) > touchSlop) moved.element = true
                    if (moved.element) view.translationX = dx
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.translationX = 0f
                    val action = pendingAction.element
                    pendingAction.element = null
                    if (event.actionMasked == MotionEvent.ACTION_CANCEL) return false
                    if (!moved.element) action?.run() else if (abs(dx) > 96 * scale) activity.confirmDelete(child)
                }
            }
            return true
        }

        fun handleChildLabelClick(label: String, labelView: TextView, container: FrameLayout, activity: ParentMainActivity, child: ChildItem, view: View) {
            val row = container.parent as? LinearLayout ?: return
            for (i in 0 until row.childCount) ((row.getChildAt(i) as? FrameLayout)?.getChildAt(0) as? TextView)?.let { activity.styleChip(it, it === labelView); it.contentDescription = null }
            activity.reportChildId = child.id
            activity.renderReport(child)
            view.contentDescription = "$label 已选中"
        }

        /** Tries the subscription checkout for the child's device with the saved token; when it is not paid, opens the membership page. */
        fun handleChildPayClick(label: String, prefs: SharedPreferences, child: ChildItem, onDone: () -> Unit, activity: ParentMainActivity, view: View) {
            val t = prefs.getString("jwt", null)?.takeIf { it.isNotBlank() } ?: return activity.toast("请先登录")
            val dev = activity.devices.firstOrNull { it.childId == child.id }
            view.isEnabled = false
            activity.work({ dev != null && activity.api.checkoutSubscription(t, dev.id, 1) }) { paid ->
                view.isEnabled = true
                if (paid) activity.toast("${child.nickname} $label 成功")
                else UiKit.pushPage(activity, Intent(activity, MembershipActivity::class.java))
                onDone.invoke()
            }
        }

        fun handleEventFilterClick(
            selected: Ref.ObjectRef<String>, name: String, layout: LinearLayout, items: List<EventItem>,
            activity: ParentMainActivity, onSelect: (List<EventItem>) -> Unit, view: View,
        ) {
            selected.element = name
            for (i in 0 until layout.childCount) (layout.getChildAt(i) as? TextView)?.let { activity.styleChip(it, it.tag == name) }
            onSelect(items.filter { name == "all" || it.category == name })
        }

        fun showSubjectStat(container: FrameLayout, stat: SubjectStat, activity: ParentMainActivity, ratio: Float, index: Int) {
            val fill = container.getChildAt(0) ?: return
            fill.setBackgroundColor(BAR_COLORS[index % BAR_COLORS.size])
            // Full width scaled from the left edge, so the ratio holds whatever width the track gets.
            fill.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            fill.pivotX = 0f
            fill.scaleX = ratio.coerceIn(0f, 1f)
            fill.contentDescription = "${UiKit.subjectLabel(stat.subject)} ${(ratio * 100).toInt()}%"
        }
    }
}
