/*
 * Builds one of six parent-side tool pages in code, choosing it from the "tool" intent extra,
 * using UiKit's page scaffold, cards and pill buttons. onCreate must first get a session from
 * UiKit.readSession. Its token and ParentApiClient are kept in fields that every server-calling
 * builder relies on. Network calls run on plain background threads, and each result is posted back
 * through uiHandler to the main looper before any view or toast is touched. The PIN, household and
 * practice pages act on user input; the wrong-book and weekly-share pages only render intent
 * extras, and the OTG page drives OtgAdbActivator through progress and completion callbacks.
 */
package com.elnotra.parent

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * Routing happens once in onCreate, so an instance of this activity shows at most one tool page
 * for its whole lifetime.
 */
class HouseholdToolsActivity : AppCompatActivity() {

    /**
     * Session token passed to every ParentApiClient call; it stays empty only when onCreate
     * finishes early, and then no builder runs.
     */
    private var token = ""
    /**
     * Assigned in onCreate before any builder runs; being lateinit, reading it earlier would
     * throw.
     */
    private lateinit var api: ParentApiClient
    /**
     * Handler on the main looper; background threads use it to hand results back, since views and
     * toasts must be touched on the main thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sess = UiKit.readSession(this)
        // Without a session there is no token or client, so the activity closes before any page is
        // built or any lateinit field is read.
        if (sess == null) {
            finish()
            return
        }
        // The session pair carries the token first and the API client second.
        token = sess.first
        api = sess.second

        // A missing extra falls back to the PIN page; any unrecognised value closes the activity
        // in the else branch.
        val tool = intent.getStringExtra("tool") ?: "pin"
        when (tool) {
            "pin" -> buildPinScreen()
            "household" -> buildHouseholdScreen()
            "otg" -> buildOtgScreen()
            "practice" -> buildPracticeScreen()
            "wrong_book" -> buildWrongBookScreen()
            "weekly_share" -> buildWeeklyShareScreen()
            else -> finish()
        }
    }

    /**
     * Back navigation goes through UiKit.popPage instead of the default handler, the same call the
     * pages make after a successful action.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        UiKit.popPage(this)
    }

    // ═══ 「被控端 6 位家长密码修改」===
    private fun buildPinScreen() {
        // Each builder installs its own scaffold as the content view and then appends cards to
        // scaffold.content in display order.
        val scaffold = UiKit.createPageScaffold(this, "被控端 6 位家长密码")
        setContentView(scaffold.root)
        val act = this
        // Local dp helper converts density-independent values to pixels via UiKit.px; act captures
        // the activity so apply blocks and lambdas, where this is rebound, can still reach it.
        fun dp(v: Int) = UiKit.px(act, v)

        val card = UiKit.roundedCard(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) }
        }
        card.addView(TextView(this).apply {
            text = "用途说明"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
        })
        card.addView(TextView(this).apply {
            text = "用于在孩子设备上临时解锁、进入被控端设置、修改系统权限或放行临时管控（出厂默认 123456）。"
            textSize = 12.5f; setTextColor(Color.parseColor("#475569")); setLineSpacing(4f, 1f)
            setPadding(0, dp(6), 0, dp(14))
        })
        val etPin = EditText(this).apply {
            hint = "输入新的 6 位纯数字密码"
            // Numeric password input masks the digits and shows a number keypad; it does not by
            // itself limit the length to six.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            gravity = Gravity.CENTER; textSize = 15.5f; setBackgroundResource(R.drawable.bg_input)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(44))
        }
        card.addView(etPin)
        scaffold.content.addView(card)

        scaffold.content.addView(UiKit.pillButton(this, "保存密码并下发所有孩子设备", UiKit.PillStyle.PRIMARY, 46) {
            // Trimming first keeps stray spaces from failing the check; the regex then needs
            // exactly six digits, so "12345" or "12a456" gets a toast and no request is sent.
            val pin = etPin.text.toString().trim()
            if (!pin.matches(Regex("^\\d{6}$"))) {
                Toast.makeText(act, "请输入 6 位纯数字密码", Toast.LENGTH_SHORT).show(); return@pillButton
            }
            // The request runs off the main thread; ok is a plain boolean, so the UI only tells
            // success from failure.
            thread {
                val ok = api.updateHouseholdParentPin(token, pin)
                uiHandler.post {
                    Toast.makeText(act, if (ok) "已修改并下发，15 秒内同步生效" else "修改失败", Toast.LENGTH_SHORT).show()
                    // The page closes only on success, leaving the entered PIN in place for a
                    // retry after a failure.
                    if (ok) UiKit.popPage(act)
                }
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(46)) })
    }

    // ═══ 「双家长协同管理」===
    private fun buildHouseholdScreen() {
        // Three cards are built at once with placeholder text, then reloadHousehold fills in the
        // member list and invite code when the server answers.
        val scaffold = UiKit.createPageScaffold(this, "双家长协同管理")
        setContentView(scaffold.root)
        val act = this
        fun dp(v: Int) = UiKit.px(act, v)

        // 1. 当前成员与权限列表
        val membersCard = UiKit.roundedCard(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
        }
        // Starts as a loading text; reloadHousehold replaces it with the member count or with the
        // no-members text.
        val tvHeader = TextView(this).apply {
            text = "正在加载家庭成员..."
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
        }
        val membersListBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(10), 0, 0)
        }
        membersCard.addView(tvHeader)
        membersCard.addView(membersListBox)
        scaffold.content.addView(membersCard)

        // 2. 协同邀请码功能卡片
        val inviteCard = UiKit.roundedCard(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
        }
        inviteCard.addView(TextView(this).apply {
            text = "邀请另一半共管孩子"
            textSize = 14.5f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
        })

        // Selectable so the code can be copied; both the generate button and reloadHousehold write
        // to this view.
        val tvCode = TextView(this).apply {
            text = "当前邀请码：--"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#1D4ED8"))
            setTextIsSelectable(true); setPadding(0, dp(8), 0, dp(10))
        }
        inviteCard.addView(tvCode)

        // Generating a code changes only tvCode and does not reload the member list; a null code
        // from the API counts as failure.
        inviteCard.addView(UiKit.pillButton(this, "生成 6 位家庭邀请码（24h 有效）", UiKit.PillStyle.TINTED, 40) {
            thread {
                val code = api.createHouseholdInvite(token)
                uiHandler.post {
                    if (code != null) {
                        tvCode.text = "当前邀请码：${code}（24小时有效）"
                    } else {
                        Toast.makeText(act, "生成失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(40)) })
        scaffold.content.addView(inviteCard)

        // 3. 加入对方家庭卡片
        val joinCard = UiKit.roundedCard(this)
        joinCard.addView(TextView(this).apply {
            text = "或输入配偶的邀请码加入对方家庭"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
            setPadding(0, 0, 0, dp(8))
        })
        val etJoin = EditText(this).apply {
            hint = "输入 6 位家庭邀请码"
            // Digits-only keyboard, but nothing here caps the length.
            inputType = InputType.TYPE_CLASS_NUMBER
            setBackgroundResource(R.drawable.bg_input)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { bottomMargin = dp(10) }
        }
        joinCard.addView(etJoin)
        joinCard.addView(UiKit.pillButton(this, "加入家庭协同管理", UiKit.PillStyle.PRIMARY, 42) {
            val code = etJoin.text.toString().trim()
            // Only codes shorter than six characters are rejected locally; anything else goes to
            // the server, whose error text comes back in res.second.
            if (code.length < 6) {
                Toast.makeText(act, "请输入 6 位邀请码", Toast.LENGTH_SHORT).show(); return@pillButton
            }
            thread {
                // res is a pair: first is the success flag, second is the message shown after a
                // failure.
                val res = api.joinHousehold(token, code)
                uiHandler.post {
                    Toast.makeText(act, if (res.first) "已加入家庭协同管理" else "加入失败：${res.second}", Toast.LENGTH_SHORT).show()
                    // On success the page closes instead of reloading the member list.
                    if (res.first) UiKit.popPage(act)
                }
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(42)) })
        scaffold.content.addView(joinCard)

        // 异步加载家庭详情
        reloadHousehold(membersListBox, tvCode, tvHeader, ::dp)
    }

    /**
     * Fetches the household on a background thread and rebuilds the member list from scratch on
     * the main thread. The views and the dp helper come in as parameters because they are locals
     * of buildHouseholdScreen. It calls itself after a member is removed or permissions are saved,
     * so the list shows what the server returns.
     */
    private fun reloadHousehold(
        box: LinearLayout,
        tvCode: TextView,
        tvHeader: TextView,
        dp: (Int) -> Int
    ) {
        thread {
            val hh = api.getHousehold(token)
            uiHandler.post {
                // Clearing first stops repeated reloads from stacking duplicate rows.
                box.removeAllViews()
                // Runs even when hh is null, so a failed fetch shows the not-generated text
                // instead of an earlier code.
                tvCode.text = "当前邀请码：${hh?.activeInviteCode ?: "未生成"}"
                // A null household and an empty member list both take the else branch below.
                if (hh != null && hh.memberDetails.isNotEmpty()) {
                    tvHeader.text = "家庭成员（${hh.memberDetails.size} 人）"
                    // Editing is offered only when the signed-in user's own entry is primary; a
                    // co-parent viewing the list sees role labels but no edit arrows.
                    val amIPrimary = hh.memberDetails.any { it.isSelf && it.isPrimary }
                    hh.memberDetails.forEach { m ->
                        val roleLabel = if (m.isPrimary) "主账号 · 全部权限" else {
                            val parts = mutableListOf<String>()
                            if (m.canEditRules) parts.add("改规则")
                            if (m.canUnbind) parts.add("可解绑")
                            if (m.canPay) parts.add("可付费")
                            "协同家长 · " + (if (parts.isEmpty()) "仅查看与锁屏" else parts.joinToString("/"))
                        }
                        // Inside the post lambda this is still the activity, so it serves as the
                        // Context for every view created here.
                        val row = UiKit.roundedCard(this, Color.parseColor("#F6F8FC"), padH = 12, padV = 10).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
                        }
                        
                        val left = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            // Zero width with weight 1 lets the text column take all the space
                            // left after the optional edit hint.
                            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                        }
                        left.addView(TextView(this).apply {
                            text = "${m.phone}${if (m.isSelf) " (我)" else ""}"
                            textSize = 13.5f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
                        })
                        left.addView(TextView(this).apply {
                            text = roleLabel
                            textSize = 11.5f; setTextColor(Color.parseColor("#475569"))
                        })
                        row.addView(left)

                        // Primary rows, the user's own included, never get a click handler, so a
                        // primary account cannot edit itself or another primary.
                        if (amIPrimary && !m.isPrimary) {
                            val tvEditHint = TextView(this).apply {
                                text = "权限 ›"
                                textSize = 12.5f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#1D4ED8"))
                            }
                            row.addView(tvEditHint)

                            // The sheet's checkboxes start from the member's values as last
                            // loaded; saving sends all three flags, changed or not.
                            row.setOnClickListener {
                                UiKit.showBottomSheet(this, "管理协同家长 ${m.phone}") { body, dismiss ->
                                    val cbRules = CheckBox(this).apply { text = "允许修改孩子规则与时长"; isChecked = m.canEditRules }
                                    val cbUnbind = CheckBox(this).apply { text = "允许解绑受控设备"; isChecked = m.canUnbind }
                                    val cbPay = CheckBox(this).apply { text = "允许开通/续费会员"; isChecked = m.canPay }
                                    
                                    body.addView(cbRules)
                                    body.addView(cbUnbind)
                                    body.addView(cbPay)

                                    val actBtns = LinearLayout(this).apply {
                                        orientation = LinearLayout.HORIZONTAL
                                        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) }
                                    }
                                    val btnRemove = UiKit.pillButton(this, "移除成员", UiKit.PillStyle.DANGER, 42) {
                                        // The sheet is dismissed before the request starts, so the
                                        // result is reported only by toast and by the reload.
                                        dismiss()
                                        thread {
                                            val succ = api.removeHouseholdMember(token, m.id)
                                            uiHandler.post {
                                                Toast.makeText(this, if (succ) "已移除协同家长" else "移除失败", Toast.LENGTH_SHORT).show()
                                                // The reload runs whether or not removal succeeded,
                                                // so the list always reflects the server's answer.
                                                reloadHousehold(box, tvCode, tvHeader, dp)
                                            }
                                        }
                                    }
                                    // The two buttons share the row equally by weight, with a gap
                                    // only after the remove button.
                                    btnRemove.layoutParams = LinearLayout.LayoutParams(0, dp(42), 1f).apply { marginEnd = dp(8) }
                                    actBtns.addView(btnRemove)

                                    val btnSave = UiKit.pillButton(this, "保存权限", UiKit.PillStyle.PRIMARY, 42) {
                                        dismiss()
                                        thread {
                                            // All three flags go in one call, with the member
                                            // identified by its id.
                                            val succ = api.updateMemberPermissions(token, m.id, cbRules.isChecked, cbUnbind.isChecked, cbPay.isChecked)
                                            uiHandler.post {
                                                Toast.makeText(this, if (succ) "权限已更新" else "更新失败", Toast.LENGTH_SHORT).show()
                                                reloadHousehold(box, tvCode, tvHeader, dp)
                                            }
                                        }
                                    }
                                    btnSave.layoutParams = LinearLayout.LayoutParams(0, dp(42), 1f)
                                    actBtns.addView(btnSave)
                                    body.addView(actBtns)
                                }
                            }
                        }
                        box.addView(row)
                    }
                } else {
                    // Reached when the fetch returned null or no members; the header and hint then
                    // read as if only the primary account exists.
                    tvHeader.text = "家庭成员（仅主账号）"
                    box.addView(TextView(this).apply {
                        text = "尚未邀请协同家长"; textSize = 12.5f; setTextColor(Color.parseColor("#94A3B8"))
                    })
                }
            }
        }
    }

    // ═══ 「OTG 免电脑深度激活」===
    private fun buildOtgScreen() {
        // findAdbTarget is called only once, while the screen is built, so the status line
        // reflects what was connected at that moment until activation starts.
        val scaffold = UiKit.createPageScaffold(this, "OTG 免电脑深度激活")
        setContentView(scaffold.root)
        val act = this
        fun dp(v: Int) = UiKit.px(act, v)
        val activator = OtgAdbActivator(this)

        val guideCard = UiKit.roundedCard(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
        }
        guideCard.addView(TextView(this).apply {
            text = "激活防卸载 / 防强停 / 禁改时间深度模式"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
            setPadding(0, 0, 0, dp(6))
        })
        guideCard.addView(TextView(this).apply {
            text = "无需电脑，用 Type-C OTG 线直连孩子设备即可一键启用 Device Owner 级守护：\n\n" +
                    "1. 在孩子设备「设置 -> 账号」临时退出所有系统账号；\n" +
                    "2. 在孩子设备开启「开发者选项 -> USB 调试」；\n" +
                    "3. 用 OTG 线连接家长手机与孩子设备，点击下方开始激活。"
            textSize = 13f; setTextColor(Color.parseColor("#475569")); setLineSpacing(5f, 1f)
        })
        scaffold.content.addView(guideCard)

        val statusCard = UiKit.roundedCard(this, Color.parseColor("#EFF6FF"), Color.parseColor("#DBEAFE")).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) }
        }
        val found = activator.findAdbTarget()
        val tvStatus = TextView(this).apply {
            // Falls back to deviceName when productName is null.
            text = if (found != null) "已检测到 USB 调试设备：${found.device.productName ?: found.device.deviceName}"
            else "状态：等待连接 OTG 设备..."
            setTextColor(if (found != null) Color.parseColor("#15803D") else Color.parseColor("#475569"))
            textSize = 13f; setLineSpacing(4f, 1f)
        }
        statusCard.addView(tvStatus)
        scaffold.content.addView(statusCard)

        // lateinit lets the click lambda refer to the button it is attached to, which does not
        // exist yet when the lambda is written.
        lateinit var btnStart: TextView
        btnStart = UiKit.pillButton(this, "开始 OTG 深度激活", UiKit.PillStyle.PRIMARY, 46) {
            // Disabled while activation runs so a second attempt cannot start; only the completion
            // callback turns it back on.
            btnStart.isEnabled = false
            tvStatus.setTextColor(Color.parseColor("#1D4ED8"))
            tvStatus.text = "正在检测并建立连接..."
            // The first callback reports progress messages and the second the final outcome; both
            // post through uiHandler, so they may be invoked from any thread.
            activator.activateOverOtg(
                { msg -> uiHandler.post { tvStatus.text = msg } },
                { success, msg ->
                    uiHandler.post {
                        btnStart.isEnabled = true
                        // The final colour and message depend only on the success flag passed to
                        // the completion callback.
                        tvStatus.setTextColor(if (success) Color.parseColor("#15803D") else Color.parseColor("#DC2626"))
                        tvStatus.text = msg
                    }
                }
            )
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(46)) }
        scaffold.content.addView(btnStart)
    }

    // ═══ 「立即推题 · 随堂测验」===
    private fun buildPracticeScreen() {
        // Extras describe the target child; a missing deviceId becomes blank, which hides the push
        // button below but still allows a local trial.
        val devId = intent.getStringExtra("deviceId") ?: ""
        val devName = intent.getStringExtra("deviceName") ?: "孩子设备"
        val nickname = intent.getStringExtra("nickname") ?: "孩子"
        val ageBand = intent.getStringExtra("ageBand") ?: "7-9"
        // Subjects from the extra decide which chips start checked; without the extra, four
        // subjects are preselected.
        val subjects = intent.getStringArrayListExtra("subjects") ?: arrayListOf("math", "chinese", "english", "general")

        val scaffold = UiKit.createPageScaffold(this, "立即推题 · 随堂测验")
        setContentView(scaffold.root)
        val act = this
        fun dp(v: Int) = UiKit.px(act, v)

        val topCard = UiKit.roundedCard(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
        }
        topCard.addView(TextView(this).apply {
            text = "目标设备：$devName · $nickname（${ageBand}岁）"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
            setPadding(0, 0, 0, dp(10))
        })

        val etCount = EditText(this).apply {
            // The default of 10 matches the fallback used when the field cannot be parsed.
            setText("10"); inputType = InputType.TYPE_CLASS_NUMBER
            hint = "本次出题数量（1-100）"
            setBackgroundResource(R.drawable.bg_input)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(44))
        }
        topCard.addView(etCount)

        val presetRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
        }
        // Preset buttons only overwrite the text field; both action buttons read the count again
        // at click time.
        listOf(5, 10, 20, 50).forEach { count ->
            presetRow.addView(UiKit.pillButton(this, "${count}题", UiKit.PillStyle.SECONDARY, 34, 10, 12f) {
                etCount.setText("$count")
            }.apply { layoutParams = LinearLayout.LayoutParams(0, dp(34), 1f).apply { marginEnd = dp(6) } })
        }
        topCard.addView(presetRow)
        scaffold.content.addView(topCard)

        val subjCard = UiKit.roundedCard(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) }
        }
        subjCard.addView(TextView(this).apply {
            text = "选择测验科目"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
            setPadding(0, 0, 0, dp(10))
        })
        // Pairs of subject key and chip label; the key is what gets sent or passed on, and the
        // label is only displayed.
        val labels = listOf("math" to "数学", "chinese" to "语文", "english" to "英语", "general" to "常识", "science" to "科学", "physics" to "物理", "chemistry" to "化学", "biology" to "生物", "geography" to "地理", "history" to "历史", "politics" to "道法")
        val checkBoxes = mutableListOf<Pair<String, CheckBox>>()
        // Four chips per row: the eleven subjects give rows of 4, 4 and 3, and equal weights make
        // the three chips in the last row wider.
        labels.chunked(4).forEach { rowLabels ->
            val r = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) }
            }
            rowLabels.forEach { (raw, label) ->
                val cb = CheckBox(this).apply {
                    text = label; isChecked = subjects.contains(raw)
                    // With the button drawable removed, the checked state can only be seen through
                    // the chip background and text-colour resources.
                    setButtonDrawable(null); gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.bg_subject_chip)
                    setTextColor(resources.getColorStateList(R.color.chip_text_color, theme))
                    textSize = 12f
                    layoutParams = LinearLayout.LayoutParams(0, dp(36), 1f).apply { marginEnd = dp(4) }
                }
                // Keeping each key with its box lets both action buttons collect the selected keys
                // in label order.
                checkBoxes.add(raw to cb)
                r.addView(cb)
            }
            subjCard.addView(r)
        }
        scaffold.content.addView(subjCard)

        // 仅在指定了目标设备时提供远程推送入口
        if (devId.isNotBlank()) {
            scaffold.content.addView(UiKit.pillButton(this, "推送到孩子设备（5 秒内弹出）", UiKit.PillStyle.PRIMARY, 46) {
                // Empty or unparseable input becomes 10, and the value is then clamped: "0" sends
                // 1 and "250" sends 100.
                val cnt = (etCount.text.toString().toIntOrNull() ?: 10).coerceIn(1, 100)
                val selected = checkBoxes.filter { it.second.isChecked }.map { it.first }
                // At least one subject is required; the check happens before any thread starts.
                if (selected.isEmpty()) {
                    Toast.makeText(act, "请至少选择 1 个科目", Toast.LENGTH_SHORT).show(); return@pillButton
                }
                thread {
                    val ok = api.sendPracticeCommand(token, devId, cnt, selected)
                    uiHandler.post {
                        Toast.makeText(act, if (ok) "已下发 $cnt 道题到 $devName" else "下发失败", Toast.LENGTH_SHORT).show()
                        if (ok) UiKit.popPage(act)
                    }
                }
            }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(46)).apply { bottomMargin = dp(10) } })
        }

        // The local trial repeats the same count and subject checks, then opens
        // PracticeQuizActivity on this device instead of calling the server.
        scaffold.content.addView(UiKit.pillButton(this, "家长本机试答一轮", UiKit.PillStyle.TINTED, 44) {
            val cnt = (etCount.text.toString().toIntOrNull() ?: 10).coerceIn(1, 100)
            val selected = checkBoxes.filter { it.second.isChecked }.map { it.first }
            if (selected.isEmpty()) {
                Toast.makeText(act, "请至少选择 1 个科目", Toast.LENGTH_SHORT).show(); return@pillButton
            }
            // 在本机打开测验页试答
            val intent = Intent(act, PracticeQuizActivity::class.java).apply {
                putExtra("nickname", nickname)
                putExtra("ageBand", ageBand)
                putExtra("count", cnt)
                // Copied into an ArrayList because putStringArrayListExtra requires that type.
                putStringArrayListExtra("subjects", ArrayList(selected))
            }
            UiKit.pushPage(act, intent)
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(44)) })
    }

    // ═══ 「错题复习本」===
    private fun buildWrongBookScreen() {
        val title = intent.getStringExtra("title") ?: "错题复习本"
        // All data comes from the intent; a missing extra becomes an empty JSON array.
        val wrongJson = intent.getStringExtra("wrongJson") ?: "[]"

        val scaffold = UiKit.createPageScaffold(this, title)
        setContentView(scaffold.root)
        val act = this
        fun dp(v: Int) = UiKit.px(act, v)

        // Malformed JSON is caught and treated as an empty list, which leads to the empty-state
        // card.
        val wrongs = try { JSONArray(wrongJson) } catch (e: Throwable) { JSONArray() }
        if (wrongs.length() == 0) {
            scaffold.content.addView(UiKit.roundedCard(this).apply {
                addView(TextView(context).apply { text = "暂无匹配错题"; textSize = 14f; setTextColor(Color.parseColor("#94A3B8")) })
            })
            // Returning here skips the loop, so the page holds only the empty-state card.
            return
        }

        for (i in 0 until wrongs.length()) {
            val w = wrongs.getJSONObject(i)
            val card = UiKit.roundedCard(this).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) }
            }
            // optString defaults keep missing fields from throwing: subject falls back to general
            // and the other texts to empty strings.
            val subj = w.optString("subject", "general")
            val knowPoint = w.optString("knowledgePoint", "")
            // Badge numbers start at 1, so the third entry shows 3 before its subject label.
            card.addView(UiKit.badge(this, "${i + 1}. ${UiKit.subjectLabel(subj)} · $knowPoint", Color.parseColor("#EFF6FF"), Color.parseColor("#1D4ED8")))
            card.addView(TextView(this).apply {
                text = w.optString("stem", ""); textSize = 14.5f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#0F172A"))
                setPadding(0, dp(8), 0, dp(6))
            })
            card.addView(TextView(this).apply {
                text = "正确答案：" + w.optString("answerText", "")
                textSize = 13f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#15803D"))
            })
            val explanation = w.optString("explanation", "")
            // The explanation line is added only when its text is not blank.
            if (explanation.isNotBlank()) {
                card.addView(TextView(this).apply {
                    text = "解析：$explanation"; textSize = 12f; setTextColor(Color.parseColor("#475569"))
                    setPadding(0, dp(4), 0, 0)
                })
            }
            scaffold.content.addView(card)
        }
    }

    // ═══ 「成长周报分享卡片」===
    private fun buildWeeklyShareScreen() {
        // All statistics arrive as extras with display defaults; this page computes nothing and
        // makes no network call.
        val nickname = intent.getStringExtra("nickname") ?: "孩子"
        val ageBand = intent.getStringExtra("ageBand") ?: "7-9"
        val weekTotalAns = intent.getIntExtra("weekTotalAns", 0)
        val weekTotalMin = intent.getIntExtra("weekTotalMin", 0)
        val accStr = intent.getStringExtra("accStr") ?: "--%"
        val topSubj = intent.getStringExtra("topSubj") ?: "均衡发展"

        val scaffold = UiKit.createPageScaffold(this, "成长周报分享卡")
        setContentView(scaffold.root)
        val act = this
        fun dp(v: Int) = UiKit.px(act, v)

        // The poster background is a top-to-bottom gradient with rounded corners, built in code.
        val poster = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(24))
            val bg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#1E3A8A"), Color.parseColor("#2563EB")))
            bg.cornerRadius = UiKit.pxF(act, 20f)
            background = bg
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(18) }
        }
        poster.addView(TextView(this).apply {
            text = "答对啦 · 本周成长周报"
            textSize = 12.5f; setTextColor(Color.parseColor("#BFDBFE")); setTypeface(null, Typeface.BOLD)
        })
        poster.addView(TextView(this).apply {
            text = "$nickname（${ageBand}岁档）"
            textSize = 18f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(6), 0, dp(12))
        })
        
        val statBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply { cornerRadius = UiKit.pxF(act, 14f); setColor(0x22FFFFFF) }
        }
        statBox.addView(TextView(this).apply {
            text = "本周累计答题：$weekTotalAns 题\n今日答题正确率：$accStr\n本周累计看屏：$weekTotalMin 分钟\n本周优势学科：$topSubj"
            textSize = 14f; setTextColor(Color.WHITE); setLineSpacing(8f, 1f)
        })
        poster.addView(statBox)
        poster.addView(TextView(this).apply {
            text = "让每一次解锁屏幕，都变成一次有效的知识巩固"
            textSize = 12f; setTextColor(Color.parseColor("#DBEAFE")); setPadding(0, dp(14), 0, 0)
        })
        scaffold.content.addView(poster)

        // The share text is built once from the same values the poster shows, so the two always
        // match.
        val shareText = "【答对啦成长周报】$nickname（${ageBand}岁档）本周累计答题 ${weekTotalAns} 题，正确率 $accStr，看屏 ${weekTotalMin} 分钟，优势学科 $topSubj！让屏幕时间变成成长时间。"
        scaffold.content.addView(UiKit.pillButton(this, "一键分享给家人 / 微信", UiKit.PillStyle.PRIMARY, 46) {
            // Plain-text ACTION_SEND through a chooser lets the user pick any app that accepts
            // shared text.
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shareText)
            }
            act.startActivity(Intent.createChooser(sendIntent, "分享本周成长周报"))
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(46)) })
    }
}
