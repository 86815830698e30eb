/*
 * Shows one paired child device and edits the rule set of the child it belongs to. onCreate reads
 * the session token from shared preferences and the device and child details from the launching
 * Intent, then fills a status summary. Only when a child is linked does it go on to build the app
 * list, subject, schedule and custom-question controls, several of them created in code and
 * appended to layout cards. Per-app states and daily limits live in two local maps that the row
 * buttons, a background rule fetch and the save handler all read and write. Network calls run on
 * worker threads and post their results back through a main-looper Handler, and a successful
 * unbind or save closes the screen.
 */
package com.elnotra.parent

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * Apart from the two fields, all screen state lives in locals of onCreate that the listeners and
 * closures below capture.
 */
class DeviceDetailActivity : AppCompatActivity() {

    /**
     * One client instance serves the unbind, rule fetch and rule save calls, and each of those
     * calls is made from a worker thread.
     */
    private val api by lazy { ParentApiClient(UiKit.apiBaseUrl(this)) }
    /**
     * Bound to the main looper so worker threads can hand Toasts, view updates and finish() back
     * to the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)

        // Every API call below needs this token, so without one the screen closes before any view
        // is filled.
        val prefs = getSharedPreferences("elnotra_parent", MODE_PRIVATE)
        val jwt = prefs.getString("jwt", null)
        if (jwt == null) {
            finish()
            return
        }

        // The device id is required: the run block finishes the activity and returns from onCreate
        // when the extra is missing.
        val deviceId = intent.getStringExtra("deviceId") ?: run {
            finish()
            return
        }
        // The remaining extras fall back to display defaults, so the summary always renders even
        // with a sparse Intent.
        val brand = intent.getStringExtra("brand") ?: ""
        val model = intent.getStringExtra("model") ?: "设备"
        val platform = intent.getStringExtra("platform") ?: "phone"
        val lastSeenAt = intent.getStringExtra("lastSeenAt") ?: ""
        val childId = intent.getStringExtra("childId")
        val childNickname = intent.getStringExtra("childNickname") ?: "未绑定孩子"
        val childAgeBand = intent.getStringExtra("childAgeBand") ?: "4-6"
        val usedMinutes = intent.getIntExtra("usedMinutes", 0)

        // These are second counts; managedSec is shown only in the summary written after the rule
        // fetch succeeds.
        val screenUseSec = intent.getIntExtra("todayScreenUseSec", 0)
        val quizSec = intent.getIntExtra("todayQuizSec", 0)
        val totalScreenSec = intent.getIntExtra("todayTotalScreenSec", 0)
        val managedSec = intent.getIntExtra("todayManagedSec", 0)

        // Whole minutes plus leftover seconds, e.g. 125 gives "2分5秒" and 0 gives "0分0秒".
        fun fmtDur(sec: Int) = "${sec / 60}分${sec % 60}秒"

        findViewById<TextView>(R.id.tvDevTotalScreen).text = fmtDur(totalScreenSec)
        findViewById<TextView>(R.id.tvDevScreenUse).text = fmtDur(screenUseSec)
        findViewById<TextView>(R.id.tvDevQuizTime).text = fmtDur(quizSec)

        // trim drops the leading space when brand is empty, leaving only the model.
        findViewById<TextView>(R.id.tvDeviceTitle).text = "$brand $model".trim()

        findViewById<Button>(R.id.btnBackDevice).setOnClickListener {
            finish()
        }

        // Any platform other than "tv" or "tablet", including the "phone" default and unknown
        // values, gets the phone label.
        val typeTxt = when (platform) {
            "tv" -> "电视"
            "tablet" -> "平板"
            else -> "手机"
        }
        // Needs at least 19 characters; the T separator becomes a space and only the first 19
        // characters are kept, so fractional seconds or a zone suffix are cut off. Shorter or
        // empty input shows the no-record label.
        val lastSeenLabel =
            if (lastSeenAt.length >= 19) lastSeenAt.replace("T", " ").substring(0, 19) else "暂无记录"
        val tvSummary = findViewById<TextView>(R.id.tvDeviceStatusSummary)
        // takeLast returns the whole id when it is shorter than six characters.
        val shortId = deviceId.takeLast(6)
        tvSummary.text =
            "设备类型：$typeTxt · 设备 #$shortId\n归属孩子：$childNickname（${childAgeBand}岁）· 今日已看 $usedMinutes 分钟\n最近在线：$lastSeenLabel"

        val btnUnbindTop = findViewById<Button>(R.id.btnUnbindTop)
        // The trailing lambda handed to the confirm sheet performs the unbind, run with destructive
        // set for the destructive action.
        btnUnbindTop.setOnClickListener {
            UiKit.showConfirmSheet(
                this,
                "确认解绑设备？",
                "解绑后 $brand $model 将停止接收远程规则与指令。",
                "确认解绑",
                destructive = true
            ) {
                // The network call runs off the main thread, and the result is posted back because
                // Toast and finish must run on the UI thread. The screen closes only on success.
                thread {
                    val ok = api.unbindDevice(jwt, deviceId)
                    uiHandler.post {
                        Toast.makeText(this, if (ok) "已解绑设备" else "解绑失败", Toast.LENGTH_SHORT).show()
                        if (ok) {
                            finish()
                        }
                    }
                }
            }
        }

        // With no child linked, the rule, subject and app cards and the save footer are hidden and
        // the summary is replaced, then onCreate returns. Nothing below runs in that case, and
        // past this check childId is smart-cast to a non-null String.
        if (childId.isNullOrBlank()) {
            findViewById<LinearLayout>(R.id.cardDeviceRules).visibility = View.GONE
            findViewById<LinearLayout>(R.id.cardDeviceSubjects).visibility = View.GONE
            findViewById<LinearLayout>(R.id.cardDeviceApps).visibility = View.GONE
            findViewById<LinearLayout>(R.id.deviceStickyFooter).visibility = View.GONE
            tvSummary.text =
                "平台：$platform · 设备 #$shortId\n归属：尚未关联具体孩子档案（请先在「孩子」Tab 创建孩子档案）\n最近在线：$lastSeenLabel"
            return
        }

        // 解析传入的已安装应用清单 JSON
        val installedAppsJson = intent.getStringExtra("installedAppsJson")
        // Each array entry needs a non-blank packageName, and appName defaults to the package
        // name. Any parse error is swallowed, keeping whatever entries were added before it.
        val installedApps = mutableListOf<InstalledAppItem>()
        if (!installedAppsJson.isNullOrBlank()) {
            try {
                val arr = JSONArray(installedAppsJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val pkg = obj.optString("packageName", "").trim()
                    if (pkg.isNotEmpty()) {
                        val name = obj.optString("appName", pkg)
                        installedApps.add(InstalledAppItem(pkg, name))
                    }
                }
            } catch (_: Throwable) { }
        }

        // When nothing usable was parsed, a fixed list of five packages is shown so the list is
        // never empty.
        if (installedApps.isEmpty()) {
            installedApps.addAll(
                listOf(
                    InstalledAppItem("tv.danmaku.bili", "哔哩哔哩"),
                    InstalledAppItem("com.tencent.qqlive", "腾讯视频"),
                    InstalledAppItem("com.qiyi.video", "爱奇艺"),
                    InstalledAppItem("com.ss.android.ugc.aweme", "抖音"),
                    InstalledAppItem("com.android.browser", "浏览器")
                )
            )
        }

        // Maps a package name to "managed", "exempt" or "blocked". A missing entry displays as
        // managed, but only packages with an entry are sent on save.
        val appStates = mutableMapOf<String, String>()
        val appLimits = mutableMapOf<String, Int>() // packageName -> minutes
        // Written by the search box's text watcher and read by renderApps on every rebuild.
        var appSearchQuery = ""

        val swAllApps = findViewById<Switch>(R.id.swDevAllApps)
        val appsBox = findViewById<LinearLayout>(R.id.layoutDevAppsList)

        // 【应用页】渲染应用列表，支持搜索过滤
        val density = appsBox.resources.displayMetrics.density

        // 插入搜索输入框
        val etAppSearch = EditText(this).apply {
            hint = "搜索应用名称..."
            textSize = 13f
            setBackgroundResource(R.drawable.bg_input)
            val padH = (12f * density).toInt()
            val padV = (8f * density).toInt()
            setPadding(padH, padV, padH, padV)
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (40f * density).toInt()
                ).apply { bottomMargin = (8f * density).toInt() }
        }
        // 将搜索框放到 layoutDevAppsList 的父容器里
        val parentBox = appsBox.parent as? LinearLayout
        // Inserting at the list's own index places the search box directly above it. If the parent
        // is not a LinearLayout, the box is never shown, and renderApps keeps working with an
        // empty query.
        if (parentBox != null) {
            val idx = parentBox.indexOfChild(appsBox)
            if (idx >= 0) {
                parentBox.addView(etAppSearch, idx)
            }
        }

        // Clears and rebuilds every row on each call. Choices survive the rebuild because they are
        // kept in appStates and appLimits, not in the views.
        fun renderApps() {
            appsBox.removeAllViews()
            // Matching is a case-insensitive substring test on the app name only, after trimming,
            // e.g. " Vid " becomes "vid"; an empty query shows every app.
            val query = appSearchQuery.trim().lowercase()
            val filtered = if (query.isEmpty()) {
                installedApps
            } else {
                installedApps.filter { app ->
                    app.appName.lowercase().contains(query)
                }
            }

            // The message quotes the raw, untrimmed query text.
            if (filtered.isEmpty()) {
                appsBox.addView(
                    TextView(this).apply {
                        text = "未找到匹配「${appSearchQuery}」的应用"
                        textSize = 12f
                        setTextColor(0xFF94A3B8.toInt())
                        setPadding(0, (8f * density).toInt(), 0, (8f * density).toInt())
                    }
                )
                return
            }

            // 本地应用色彩盘
            val appColors = listOf(
                0xFFDBEAFE.toInt(), 0xFFDCFCE7.toInt(), 0xFFFEF3C7.toInt(),
                0xFFE0E7FF.toInt(), 0xFFFCE7F3.toInt()
            )
            val textColors = listOf(
                0xFF1D4ED8.toInt(), 0xFF15803D.toInt(), 0xFFB45309.toInt(),
                0xFF4338CA.toInt(), 0xFFBE185D.toInt()
            )

            // index is the position within the filtered list, so an app's icon colour can change
            // as the filter changes.
            filtered.forEachIndexed { index, app ->
                // 安全获取 packageName Map
                val currentState = appStates[app.packageName] ?: "managed"

                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, (6f * density).toInt(), 0, (6f * density).toInt())
                }

                // Cycles through the palette, e.g. index 7 gives 7 % 5 = 2, the third background
                // and text colour pair; both colour lists must have the same length.
                val colorIdx = index % appColors.size

                // 1. 首字母图标
                val iconCircle = TextView(this).apply {
                    // The circle shows the first character of the name, and is blank when the name
                    // is empty.
                    text = app.appName.take(1)
                    gravity = Gravity.CENTER
                    textSize = 13f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(textColors[colorIdx])
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(appColors[colorIdx])
                    }
                    layoutParams = LinearLayout.LayoutParams((32f * density).toInt(), (32f * density).toInt()).apply {
                        marginEnd = (10f * density).toInt()
                    }
                }
                row.addView(iconCircle)

                // 2. 应用名称
                val tvAppName = TextView(this).apply {
                    text = app.appName
                    setTextColor(0xFF0F172A.toInt())
                    textSize = 13f
                    setTypeface(null, Typeface.BOLD)
                    maxLines = 1
                    // Zero width with weight 1 lets the name take the leftover space while both
                    // buttons keep fixed widths.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                row.addView(tvAppName)

                // 3. 每日单应用限额 Button
                val limitBtn = Button(this).apply {
                    isAllCaps = false
                    stateListAnimator = null
                    textSize = 11f
                    setBackgroundResource(R.drawable.bg_btn_secondary)
                    layoutParams = LinearLayout.LayoutParams((68f * density).toInt(), (30f * density).toInt()).apply {
                        marginEnd = (6f * density).toInt()
                    }
                }
                // Reads the map on every call, so a missing entry or 0 shows the unlimited label
                // in grey.
                fun refreshLimitLabel() {
                    val min = appLimits[app.packageName] ?: 0
                    limitBtn.text = if (min > 0) "限${min}分" else "不限时"
                    limitBtn.setTextColor(if (min > 0) 0xFFD97706.toInt() else 0xFF64748B.toInt())
                }
                refreshLimitLabel()
                limitBtn.setOnClickListener {
                    // Minute value paired with its sheet label; 0 stands for no per-app limit.
                    val options = listOf(
                        0 to "不限制单日时长",
                        15 to "每天最多 15 分钟",
                        30 to "每天最多 30 分钟",
                        60 to "每天最多 60 分钟",
                        90 to "每天最多 90 分钟"
                    )
                    UiKit.showBottomSheet(this, "${app.appName} · 每日单应用限额") { c: LinearLayout, hide: () -> Unit ->
                        options.forEach { (minVal, label) ->
                            c.addView(
                                UiKit.roundedCard(
                                    this,
                                    0xFFF6F8FC.toInt(),
                                    radiusDp = 14,
                                    padDp = 12
                                ).apply {
                                    layoutParams =
                                        LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                        ).apply { bottomMargin = UiKit.px(this@DeviceDetailActivity, 8) }
                                    addView(
                                        TextView(this@DeviceDetailActivity).apply {
                                            text = label
                                            textSize = 14f
                                            setTextColor(0xFF0F172A.toInt())
                                        }
                                    )
                                    // Choosing 0 removes the entry instead of storing 0, so
                                    // appLimits only ever holds positive limits. The label is then
                                    // refreshed and the sheet closed.
                                    setOnClickListener {
                                        if (minVal <= 0) {
                                            appLimits.remove(app.packageName)
                                        } else {
                                            appLimits[app.packageName] = minVal
                                        }
                                        refreshLimitLabel()
                                        hide()
                                    }
                                }
                            )
                        }
                    }
                }
                row.addView(limitBtn)

                // 4. 应用状态标签按钮（点击在受管 / 免题 / 禁用间循环切换）
                val actionBtn = Button(this).apply {
                    isAllCaps = false
                    stateListAnimator = null
                    textSize = 11f
                    setBackgroundResource(R.drawable.bg_btn_secondary)
                    layoutParams = LinearLayout.LayoutParams((60f * density).toInt(), (30f * density).toInt())
                }

                fun applyBadgeStyle(state: String) {
                    when (state) {
                        "exempt" -> {
                            actionBtn.text = "免题"
                            actionBtn.setTextColor(0xFF16A34A.toInt())
                        }
                        "blocked" -> {
                            actionBtn.text = "禁用"
                            actionBtn.setTextColor(0xFFDC2626.toInt())
                        }
                        else -> {
                            actionBtn.text = "受管"
                            actionBtn.setTextColor(0xFF2563EB.toInt())
                        }
                    }
                }
                applyBadgeStyle(currentState)

                // Reads the map rather than the currentState captured at render, because taps
                // change the map without re-rendering. The cycle is managed → exempt → blocked →
                // managed, and any other value restarts at managed.
                actionBtn.setOnClickListener {
                    val st = appStates[app.packageName] ?: "managed"
                    val next = when (st) {
                        "managed" -> "exempt"
                        "exempt" -> "blocked"
                        else -> "managed"
                    }
                    appStates[app.packageName] = next
                    applyBadgeStyle(next)
                }
                row.addView(actionBtn)

                appsBox.addView(row)
            }
        }

        // Each keystroke stores the query and rebuilds the list; the before and after callbacks do
        // nothing.
        etAppSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                appSearchQuery = s?.toString() ?: ""
                renderApps()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // First render uses local defaults; the rule fetch below renders again once server states
        // arrive.
        renderApps()

        // 【知能题库】全科目勾选联动逻辑
        val subjectCheckIds = listOf(
            R.id.cbDevMath to "math",
            R.id.cbDevChinese to "chinese",
            R.id.cbDevEnglish to "english",
            R.id.cbDevGeneral to "general",
            R.id.cbDevScience to "science",
            R.id.cbDevGeography to "geography",
            R.id.cbDevHistory to "history",
            R.id.cbDevPolitics to "politics",
            R.id.cbDevPhysics to "physics",
            R.id.cbDevChemistry to "chemistry",
            R.id.cbDevBiology to "biology"
        )

        val tvToggleAll = findViewById<TextView>(R.id.tvDevSubjectsToggleAll)
        // If all eleven boxes are already checked, the tap resets to only the four base subjects;
        // otherwise it checks all eleven.
        tvToggleAll.setOnClickListener {
            val baseIds = listOf(R.id.cbDevMath, R.id.cbDevChinese, R.id.cbDevEnglish, R.id.cbDevGeneral)
            val scienceIds = listOf(
                R.id.cbDevScience, R.id.cbDevGeography, R.id.cbDevHistory,
                R.id.cbDevPolitics, R.id.cbDevPhysics, R.id.cbDevChemistry, R.id.cbDevBiology
            )
            val allIds = baseIds + scienceIds
            // Views are looked up again on each tap rather than cached.
            val isAllChecked = allIds.all { findViewById<CheckBox>(it).isChecked }
            if (isAllChecked) {
                baseIds.forEach { findViewById<CheckBox>(it).isChecked = true }
                scienceIds.forEach { findViewById<CheckBox>(it).isChecked = false }
            } else {
                allIds.forEach { findViewById<CheckBox>(it).isChecked = true }
            }
        }

        // 【知能题库】场景日历模式
        val scheduleTypes = listOf(
            "auto" to "智能（上学日/周末自动切换）",
            "school" to "固定上学日模式",
            "weekend" to "固定周末放松模式",
            "holiday" to "寒暑假模式（每日 120 分）"
        )
        // Starts as "auto" to match the spinner's default first position.
        var currentSelectedSchedule = "auto"
        val spSchedule = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@DeviceDetailActivity,
                android.R.layout.simple_spinner_dropdown_item,
                scheduleTypes.map { it.second }
            )
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // pos indexes scheduleTypes because the adapter was built from the same list
                    // in the same order.
                    currentSelectedSchedule = scheduleTypes[pos].first
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // 【知能题库】晚餐免打扰开关
        val swDinner = Switch(this).apply {
            // The time range in this label matches the dinner CustomPeriod built in the save
            // handler.
            text = "晚餐免打扰（18:30 - 19:15 自动锁屏）"
            textSize = 13f
            setTextColor(0xFF0F172A.toInt())
        }

        // 将日历与晚餐免打扰注入到“规则”卡片
        val cardRules = findViewById<LinearLayout>(R.id.cardDeviceRules)
        val rulesDensity = cardRules.resources.displayMetrics.density
        // These views are appended after whatever the layout already places in the rules card.
        cardRules.addView(TextView(this).apply {
            text = "场景日历模式"
            textSize = 12f
            setTextColor(0xFF64748B.toInt())
            setPadding(0, (10f * rulesDensity).toInt(), 0, (4f * rulesDensity).toInt())
        })
        cardRules.addView(spSchedule)
        swDinner.setPadding(0, (10f * rulesDensity).toInt(), 0, (4f * rulesDensity).toInt())
        cardRules.addView(swDinner)

        // 【高级配置：自家题】
        val swPreferCustom = Switch(this).apply {
            text = "优先出家长自家题（不进平台库）"
            textSize = 13f
            setTextColor(0xFF0F172A.toInt())
        }

        // Starts at 50 to match setSelection(1), the second ratio entry.
        var currentSelectedCustomRatio = 50
        val customRatios = listOf(
            30 to "自家题占 30%",
            50 to "自家题占 50%",
            80 to "自家题占 80%",
            100 to "全部优先自家题 (100%)"
        )
        val spRatio = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@DeviceDetailActivity,
                android.R.layout.simple_spinner_dropdown_item,
                customRatios.map { it.second }
            )
            // The selection is set before the listener is attached.
            setSelection(1)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    currentSelectedCustomRatio = customRatios[pos].first
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        val btnManageCustom = Button(this).apply {
            text = "录入与管理自家题（手动 / 拍照 / 批量词表）›"
            isAllCaps = false
            stateListAnimator = null
            textSize = 12f
            setTextColor(0xFF1D4ED8.toInt())
            setBackgroundResource(R.drawable.bg_btn_secondary)
            // Passes the non-null childId so the custom-question screen works on the same child.
            setOnClickListener {
                val intent = Intent(this@DeviceDetailActivity, CustomQuestionsActivity::class.java)
                intent.putExtra("childId", childId)
                startActivity(intent)
            }
        }

        val cardDeviceSubjects = findViewById<LinearLayout>(R.id.cardDeviceSubjects)
        val subjectsDensity = cardDeviceSubjects.resources.displayMetrics.density
        swPreferCustom.setPadding(0, (10f * subjectsDensity).toInt(), 0, (4f * subjectsDensity).toInt())
        cardDeviceSubjects.addView(swPreferCustom)
        cardDeviceSubjects.addView(spRatio)
        btnManageCustom.layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (38f * subjectsDensity).toInt())
                .apply { topMargin = (8f * subjectsDensity).toInt() }
        cardDeviceSubjects.addView(btnManageCustom)

        // 异步拉取云端规则
        thread {
            // Loads the child's saved rule off the main thread. When the result is null, the post
            // does nothing and every control keeps its layout or local default.
            val detail = api.getChildRule(jwt, childId)
            uiHandler.post {
                detail?.let { d ->
                    // 自家题（未匹配时回退到 50%）
                    swPreferCustom.isChecked = d.preferCustomQuestions
                    // A ratio not in the list falls back to index 1, e.g. a stored 40 gives
                    // indexOfFirst -1, which becomes 1, meaning 50%.
                    val customRatioIdx = customRatios.indexOfFirst { it.first == d.customQuestionRatio }
                        .let { if (it < 0) 1 else it }
                    spRatio.setSelection(customRatioIdx)
                    currentSelectedCustomRatio = customRatios[customRatioIdx].first

                    // 更新概要
                    tvSummary.text =
                        "设备类型：${typeTxt} · 设备 #$shortId\n归属孩子：$childNickname（${d.ageBand}岁）· 娱乐额度 ${fmtDur(managedSec)} / ${d.dailyCapMinutes}分\n最近在线：$lastSeenLabel · 规则版本 v${d.version}"

                    // 同步日历
                    val scheduleIdx = scheduleTypes.indexOfFirst { it.first == d.scheduleMode }.coerceAtLeast(0)
                    // An unknown scheduleMode gives indexOfFirst -1, which is raised to 0, so the
                    // spinner and the saved value become "auto".
                    spSchedule.setSelection(scheduleIdx)
                    currentSelectedSchedule = scheduleTypes[scheduleIdx].first

                    // 从 customPeriods 里同步晚餐开关
                    val activeDinner = d.customPeriods.any { it.id == "dinner" && it.enabled }
                    // The dinner switch is on only when an enabled period with id "dinner" exists;
                    // if there is none, it stays off.
                    swDinner.isChecked = activeDinner

                    findViewById<EditText>(R.id.etDevSession).setText(d.sessionMinutes.toString())
                    findViewById<EditText>(R.id.etDevReward).setText(d.rewardMinutes.toString())
                    findViewById<EditText>(R.id.etDevCap).setText(d.dailyCapMinutes.toString())
                    findViewById<EditText>(R.id.etDevPhone).setText(d.emergencyPhone)
                    findViewById<Switch>(R.id.swDevBedtime).isChecked = d.bedtimeLock

                    val rgDevQuestions = findViewById<RadioGroup>(R.id.rgDevQuestions)
                    // Values other than 2, 3 or 5 select the one-question option, e.g. a stored 4
                    // checks rbDevQ1.
                    val radioIdToCheck = when (d.questionsPerUnlock) {
                        2 -> R.id.rbDevQ2
                        3 -> R.id.rbDevQ3
                        5 -> R.id.rbDevQ5
                        else -> R.id.rbDevQ1
                    }
                    rgDevQuestions.check(radioIdToCheck)

                    // 同步单题掌握封顶
                    val rgDevMasteryCap = findViewById<RadioGroup>(R.id.rgDevMasteryCap)
                    // Values outside 0, 1, 2 and 5 select the three-answer cap, e.g. a stored 4
                    // checks rbDevM3.
                    val masteryIdToCheck = when (d.masteryCorrectThreshold) {
                        0 -> R.id.rbDevM0
                        1 -> R.id.rbDevM1
                        2 -> R.id.rbDevM2
                        5 -> R.id.rbDevM5
                        else -> R.id.rbDevM3 // 默认 3 题封顶
                    }
                    rgDevMasteryCap.check(masteryIdToCheck)

                    // 勾选云端记录的已启用科目
                    subjectCheckIds.forEach { (cbId, subjectName) ->
                        findViewById<CheckBox>(cbId).isChecked = d.subjects.contains(subjectName)
                    }

                    // Restores the all-apps monitoring switch from the stored rule.
                    swAllApps.isChecked = d.monitorAllAppsFallback

                    // 填充 appStates 真实状态
                    d.exemptPackages.forEach { pkg -> appStates[pkg] = "exempt" }
                    // Writes run exempt, then managed, then blocked, so a package in several lists
                    // ends up with the last one written. appStates is not cleared first, so
                    // entries set by taps and not named in any list keep their value.
                    d.managedPackages.forEach { pkg -> appStates[pkg] = "managed" }
                    d.blockedPackages.forEach { pkg -> appStates[pkg] = "blocked" }
                    // 填充单应用每日限额
                    appLimits.clear()
                    // Limits are replaced wholesale, then the list is re-rendered so rows show the
                    // fetched states and limits.
                    appLimits.putAll(d.appDailyLimits)
                    renderApps()
                }
            }
        }

        // 【题包】 题包商店入口
        val previewBox = findViewById<LinearLayout>(R.id.layoutDevPreviewList)
        val btnPreviewBank = findViewById<Button>(R.id.btnDevPreviewBank)

        // Only sets the button label and its click handler, which opens the question pack screen
        // for this child through UiKit.pushPage instead of startActivity.
        fun bindPackStoreButton() {
            btnPreviewBank.text = "离线题包商店与抽检屏蔽 ›"
            btnPreviewBank.setOnClickListener {
                val intent = Intent(this@DeviceDetailActivity, QuestionPacksActivity::class.java)
                intent.putExtra("child_id", childId)
                UiKit.pushPage(this@DeviceDetailActivity, intent)
            }
        }

        bindPackStoreButton()

        findViewById<Button>(R.id.btnDevSaveRule).setOnClickListener {
            // Subjects keep the order of subjectCheckIds, and saving stops with a Toast if none is
            // checked.
            val selectedSubjects = subjectCheckIds.filter { (cbId, _) -> findViewById<CheckBox>(cbId).isChecked }.map { it.second }
            if (selectedSubjects.isEmpty()) {
                Toast.makeText(this, "请至少勾选 1 个题库科目", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Text that is not an integer, including an empty field, falls back to 20, 10 and 60
            // minutes.
            val session = findViewById<EditText>(R.id.etDevSession).text.toString().toIntOrNull() ?: 20
            val reward = findViewById<EditText>(R.id.etDevReward).text.toString().toIntOrNull() ?: 10
            val cap = findViewById<EditText>(R.id.etDevCap).text.toString().toIntOrNull() ?: 60
            val phone = findViewById<EditText>(R.id.etDevPhone).text.toString().trim()
            val bedtime = findViewById<Switch>(R.id.swDevBedtime).isChecked

            val rgDevQuestions = findViewById<RadioGroup>(R.id.rgDevQuestions)
            // An unchecked group or any other button maps to one question per unlock.
            val questionsPerUnlock = when (rgDevQuestions.checkedRadioButtonId) {
                R.id.rbDevQ2 -> 2
                R.id.rbDevQ3 -> 3
                R.id.rbDevQ5 -> 5
                else -> 1
            }

            // 读取单题掌握封顶
            val rgDevMasteryCap = findViewById<RadioGroup>(R.id.rgDevMasteryCap)
            // An unchecked group or any other button maps to the default cap of 3.
            val masteryThreshold = when (rgDevMasteryCap.checkedRadioButtonId) {
                R.id.rbDevM1 -> 1
                R.id.rbDevM2 -> 2
                R.id.rbDevM5 -> 5
                R.id.rbDevM0 -> 0
                else -> 3
            }

            // Only packages with an entry in appStates appear. Apps shown as managed only by
            // default are in none of the three lists.
            val managedList = appStates.filterValues { it == "managed" }.keys.toList()
            val blockedList = appStates.filterValues { it == "blocked" }.keys.toList()
            val exemptList = appStates.filterValues { it == "exempt" }.keys.toList()

            // 创建动态 CustomPeriods (晚餐和睡眠期)
            val dynamicPeriods = listOf(
                CustomPeriod("bedtime", "睡前锁定", "21:00", "07:00", bedtime),
                CustomPeriod("dinner", "晚餐免打扰", "18:30", "19:15", swDinner.isChecked)
            )

            // The save runs off the main thread on a copy of the limits taken here, and the Toast
            // and finish are posted back. The screen closes only when the update reports success.
            val limits = appLimits.toMap()
            thread {
                val ok = api.updateChildRule(
                    token = jwt,
                    childId = childId,
                    session = session,
                    reward = reward,
                    cap = cap,
                    questionsPerUnlock = questionsPerUnlock,
                    emergencyPhone = phone,
                    bedtimeLock = bedtime,
                    subjects = selectedSubjects,
                    monitorAllAppsFallback = swAllApps.isChecked,
                    managedPackages = managedList,
                    blockedPackages = blockedList,
                    exemptPackages = exemptList,
                    scheduleMode = currentSelectedSchedule,
                    customPeriods = dynamicPeriods,
                    appDailyLimits = limits,
                    preferCustomQuestions = swPreferCustom.isChecked,
                    customQuestionRatio = currentSelectedCustomRatio,
                    masteryCorrectThreshold = masteryThreshold
                )
                uiHandler.post {
                    Toast.makeText(
                        this,
                        if (ok) "已保存并下发到设备" else "保存失败，请检查网络",
                        Toast.LENGTH_SHORT
                    ).show()
                    if (ok) {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Maps a subject code to its display label and returns an unknown code unchanged, e.g. "art"
     * stays "art".
     */
    private fun subjectLabel(code: String): String = when (code) {
        "english" -> "英语"
        "physics" -> "物理"
        "biology" -> "生物"
        "general" -> "常识"
        "math" -> "数学"
        "politics" -> "道法"
        "chemistry" -> "化学"
        "chinese" -> "语文"
        "history" -> "历史"
        "geography" -> "地理"
        "science" -> "科学"
        else -> code
    }
}
