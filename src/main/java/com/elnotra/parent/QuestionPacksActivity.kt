/*
 * Shows a parent a store screen of offline question packs. The screen has a row of child pills, an
 * age-band filter row, a summary bar with update and notice links, and a list of pack cards.
 * onCreate builds the fixed views once. loadChildrenAndPacks then fetches the children on a worker
 * thread and posts back to pick one and call loadPacks, which fetches the pack list and the
 * child's pack state and hands both to renderPacks. selectedChildId and selectedAgeFilter are the
 * shared filter state: each pill or chip tap updates one of them, redraws its row and reloads.
 * Network calls run on plain threads and all view changes are posted through uiHandler, while
 * latestResult and latestState keep the last load for the update-all and notice actions.
 */
package com.elnotra.parent

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

class QuestionPacksActivity : AppCompatActivity() {
  private lateinit var api: ParentApiClient
  private lateinit var token: String
  private lateinit var scaffold: UiKit.PageScaffold
  /**
   * Bound to the main looper so worker threads can post view changes back. Every write to
   * children, the selection fields and the caches happens inside a posted block or a click
   * handler, so all of them stay on the main thread.
   */
  private val uiHandler = Handler(Looper.getMainLooper())

  // 孩子选择
  private var children = emptyList<ChildItem>()
  /**
   * An empty string means no child is selected. loadPacks turns it into a null child argument and
   * skips the pack-state request, and the install, blocked, mastery and update-all actions stop
   * with a toast.
   */
  private var selectedChildId = ""
  private var selectedChildName = ""

  // 学段筛选：3-6 / 7-9 / 10-12 / 13-15 + 全部
  private var selectedAgeFilter = ""  // "" = 全部；"3-6","7-9","10-12","13-15"

  // ---- 视图引用 ----
  private lateinit var childPillsRow: LinearLayout
  /**
   * These lateinit views are assigned in onCreate before the first render call. Any render that
   * runs before they are assigned would throw.
   */
  private lateinit var filterChipsRow: LinearLayout
  private lateinit var tvMetaSummary: TextView
  private lateinit var tvCheckUpdates: TextView
  private lateinit var packsListBox: LinearLayout

  // ---- 数据缓存 ----
  private var latestResult: QuestionPackListResult? = null
  private var latestState: ChildPackState? = null
  /** Counts loadPacks calls, so only the latest load's reply is drawn and cached. */
  private var loadSeq = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without a session the activity finishes and returns before any field or view is set. In that
    // case none of the later setup steps run.
    val sess = UiKit.readSession(this) ?: run { finish(); return }
    token = sess.first
    api = sess.second

    // The header action is the blocked-questions button. renderPacks later rewrites its text to
    // include the blocked count.
    scaffold = UiKit.createPageScaffold(this, "离线题包商店", "已屏蔽") { openBlockedPage() }
    setContentView(scaffold.root)
    // Converts dp values to pixels through UiKit.px. Each builder below defines the same helper.
    val dp = { v: Int -> UiKit.px(this, v) }

    // ── ① 孩子 pill 行 ─────────────────────────────────
    childPillsRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val childScroll = HorizontalScrollView(this).apply {
      isHorizontalScrollBarEnabled = false
      // The width fills the row and the pill row can scroll sideways.
      layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.bottomMargin = dp(8) }
      addView(childPillsRow)
    }
    scaffold.content.addView(childScroll)

    // ── ② 学段筛选 chip 行 ────────────────────────────
    filterChipsRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    val filterScroll = HorizontalScrollView(this).apply {
      isHorizontalScrollBarEnabled = false
      layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.bottomMargin = dp(10) }
      addView(filterChipsRow)
    }
    scaffold.content.addView(filterScroll)

    // ── ③ 元信息条（共 N 套 · 已装 X 套 · 待更新 Y + 已毕业 + 检查更新 + 版权）──
    val metaBar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(2), dp(2), dp(2), dp(10))
    }
    tvMetaSummary = TextView(this).apply {
      text = "正在加载题包目录..."
      textSize = 11.5f
      setTextColor(0xFF475569.toInt())
      maxLines = 1; ellipsize = TextUtils.TruncateAt.END
      // Zero width with weight 1 gives the summary whatever space the links leave. A long summary
      // is then ellipsized at its end while the links stay whole.
      layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    }
    // "已毕业"入口
    val tvMastery = TextView(this).apply {
      text = "已毕业"; textSize = 11.5f; setTextColor(0xFF1D4ED8.toInt())
      setPadding(dp(4), dp(2), dp(6), dp(2))
      setOnClickListener { openMasteryPage() }
    }
    val sepAfterMastery = TextView(this).apply { text = "·"; textSize = 11.5f; setTextColor(0xFF94A3B8.toInt()) }
    // 检查更新 / 全部更新
    tvCheckUpdates = TextView(this).apply {
      text = "检查更新"; textSize = 11.5f; setTextColor(0xFF1D4ED8.toInt())
      typeface = Typeface.DEFAULT_BOLD
      setPadding(dp(6), dp(2), dp(6), dp(2))
      // This one view serves as both "check" and "update all". renderPacks only changes its label,
      // and a tap always goes to handleUpdateAll, which decides from latestState.
      setOnClickListener { handleUpdateAll() }
    }
    val sepAfterUpdates = TextView(this).apply { text = "·"; textSize = 11.5f; setTextColor(0xFF94A3B8.toInt()) }
    val tvNotice = TextView(this).apply {
      text = "版权"; textSize = 11.5f; setTextColor(0xFF1D4ED8.toInt())
      setPadding(dp(6), dp(2), dp(2), dp(2))
      setOnClickListener { openOpenSourceNotice() }
    }
    metaBar.addView(tvMetaSummary)
    metaBar.addView(tvMastery); metaBar.addView(sepAfterMastery)
    metaBar.addView(tvCheckUpdates); metaBar.addView(sepAfterUpdates); metaBar.addView(tvNotice)
    scaffold.content.addView(metaBar)

    // ── ④ 书架列表 ──
    packsListBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    scaffold.content.addView(packsListBox)

    // The chips are drawn first, with "all" active, so the filter row appears at once. The child
    // list loads asynchronously and then triggers the first loadPacks.
    renderAgeFilterChips()
    loadChildrenAndPacks()
  }

  override fun onResume() {
    super.onResume()
    // Reloads when the user returns from the preview or membership pages, so the install state
    // shown is current. On the first resume both fields are still empty while the children are
    // loading, so this skips a duplicate load.
    if (children.isNotEmpty() || selectedChildId.isNotEmpty()) loadPacks()
  }

  /**
   * Back navigation goes through UiKit.popPage instead of the default finish.
   */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() { UiKit.popPage(this) }

  // ════════════════════════════════════════════════════════
  // 工具函数
  // ════════════════════════════════════════════════════════

  private fun formatSize(bytes: Long): String {
    // Example: 1,536,000 bytes is 1500 KB, which is at least 1024, so the result is "1.5 MB".
    // 512,000 bytes gives "500.0 KB".
    val kb = bytes / 1024.0
    return if (kb >= 1024.0) String.format("%.1f MB", kb / 1024.0) else String.format("%.1f KB", kb)
  }

  // ════════════════════════════════════════════════════════
  // ① 孩子 pill 渲染（当前选中实心 / 其余白底描边，点击切换）
  // ════════════════════════════════════════════════════════
  private fun renderChildPills() {
    val dp = { v: Int -> UiKit.px(this, v) }
    // The row is fully rebuilt on each call, and the active pill is worked out again from
    // selectedChildId.
    childPillsRow.removeAllViews()
    // With no children a hint is shown, and loadPacks still runs with a null child so the
    // catalogue can be browsed.
    if (children.isEmpty()) {
      childPillsRow.addView(TextView(this).apply {
        text = "未添加孩子档案（仍可浏览题库）"; textSize = 11.5f
        setTextColor(0xFF475569.toInt())
      })
      return
    }
    children.forEach { ch ->
      val active = ch.id == selectedChildId
      childPillsRow.addView(TextView(this).apply {
        text = "${ch.nickname} (${ch.ageBand}岁)"
        textSize = 12f; includeFontPadding = false
        typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFF0F172A.toInt())
        setPadding(dp(12), dp(6), dp(12), dp(6))
        background = GradientDrawable().apply {
          setColor(if (active) 0xFF2563EB.toInt() else 0xFFFFFFFF.toInt())
          if (!active) setStroke(dp(1), 0xFFE6ECF5.toInt())
          cornerRadius = UiKit.pxF(this@QuestionPacksActivity, 99f)
        }
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) }
        // Sets the id and the nickname together so later toasts and intents name the matching
        // child. Tapping the already active pill still reloads.
        setOnClickListener {
          selectedChildId = ch.id; selectedChildName = ch.nickname
          renderChildPills(); loadPacks()
        }
      })
    }
  }

  // ════════════════════════════════════════════════════════
  // ② 学段筛选 chip
  // ════════════════════════════════════════════════════════
  private fun renderAgeFilterChips() {
    val dp = { v: Int -> UiKit.px(this, v) }
    filterChipsRow.removeAllViews()
    // "" 为全部学段
    listOf(""   to "全部学段",
           "3-6" to "3–6岁幼儿",
           "7-9" to "7–9岁小学低",
           "10-12" to "10–12岁小学高",
           "13-15" to "13–15岁初中").forEach { (ageCode, label) ->
      val active = selectedAgeFilter == ageCode
      // The codes match the ageBand values sent to listQuestionPacks. The empty code becomes null
      // in loadPacks, which means no age filter.
      filterChipsRow.addView(TextView(this).apply {
        text = label
        textSize = 11.5f; includeFontPadding = false
        typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        setTextColor(if (active) 0xFF1D4ED8.toInt() else 0xFF475569.toInt())
        setPadding(dp(11), dp(6), dp(11), dp(6))
        background = GradientDrawable().apply {
          setColor(if (active) 0xFFEFF6FF.toInt() else 0xFFFFFFFF.toInt())
          setStroke(dp(1), if (active) 0xFF2563EB.toInt() else 0xFFE6ECF5.toInt())
          cornerRadius = UiKit.pxF(this@QuestionPacksActivity, 99f)
        }
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(6) }
        // Changing the filter keeps the selected child and reloads with both values.
        setOnClickListener { selectedAgeFilter = ageCode; renderAgeFilterChips(); loadPacks() }
      })
    }
  }

  // ════════════════════════════════════════════════════════
  // 数据加载
  // ════════════════════════════════════════════════════════
  private fun loadChildrenAndPacks() {
    // listChildren runs off the main thread. A "child_id" extra preselects that child; if the
    // extra is missing or not in the list, the first child is used, and an empty list leaves the
    // selection empty.
    Thread {
      val cList = api.listChildren(token)
      val preId = intent.getStringExtra("child_id") ?: ""
      val initialChild = cList.find { it.id == preId } ?: cList.firstOrNull()
      // The fields are assigned inside the posted block so rendering and loadPacks see a
      // consistent selection on the main thread.
      uiHandler.post {
        children = cList
        selectedChildId = initialChild?.id ?: ""
        selectedChildName = initialChild?.nickname ?: ""
        renderChildPills()
        loadPacks()
      }
    }.start()
  }

  private fun loadPacks() {
    val dp = { v: Int -> UiKit.px(this, v) }
    // A loading placeholder replaces the old list at once. renderPacks clears it when the data
    // arrives.
    packsListBox.removeAllViews()
    packsListBox.addView(TextView(this).apply {
      text = "正在加载题包..."; textSize = 12.5f
      setTextColor(0xFF94A3B8.toInt()); setPadding(0, dp(20), 0, dp(20))
    })
    // ifBlank turns the empty selection into null, so the API receives no child or age argument
    // instead of an empty string.
    val childIdArg = selectedChildId.ifBlank { null }
    val ageBandArg = selectedAgeFilter.ifBlank { null }
    // 跟随 APP 界面语言，未单独设置时用系统语言；仅 zh / en 两种
    val appLocales: LocaleListCompat = AppCompatDelegate.getApplicationLocales()
    // Falls back to the system default when no app locale is set. Example: "en-US" gives "en",
    // while "fr" or "zh" give "zh", because only English maps to "en".
    val appLocale: Locale? = if (!appLocales.isEmpty) appLocales[0] else Locale.getDefault()
    val appLang = if (appLocale?.language == "en") "en" else "zh"
    val seq = ++loadSeq
    Thread {
      // The two calls run one after the other on the same thread. The child state is requested
      // only when a child is selected.
      val res = api.listQuestionPacks(token, childIdArg, ageBandArg, appLang)
      val state: ChildPackState? =
        if (childIdArg != null) api.getChildPackState(token, childIdArg) else null
      uiHandler.post {
        // A reply overtaken by a newer load is dropped. Otherwise caches the results for
        // handleUpdateAll and openOpenSourceNotice before drawing.
        if (seq != loadSeq) return@post
        latestResult = res; latestState = state
        renderPacks(res, state)
      }
    }.start()
  }

  // ════════════════════════════════════════════════════════
  // ④ 渲染题包列表
  // ════════════════════════════════════════════════════════
  private fun renderPacks(res: QuestionPackListResult, state: ChildPackState?) {
    val dp = { v: Int -> UiKit.px(this, v) }
    // The counts prefer the server's per-child state and fall back to per-item flags when there is
    // no state. Example: with no child, and three items marked installed, installedCount is 3 and
    // blockedCount is 0.
    val installedCount = state?.installedVersions?.size ?: res.packs.count { it.installed }
    val updateCount    = state?.availableUpdatesCount ?: res.packs.count { it.updateAvailable }
    val blockedCount   = state?.blockedQuestions?.size ?: 0

    // 标题栏「已屏蔽」按钮显示屏蔽数量
    scaffold.headerAction?.text = if (blockedCount > 0) "已屏蔽 ($blockedCount)" else "已屏蔽"

    // 元信息文字
    val sb = StringBuilder()
    sb.append("共 ${res.totalPacks} 套分级包")
    sb.append(" · 已装 ${installedCount} 套")
    // Example: "共 12 套分级包 · 已装 3 套 · 待更新 2". The update part appears only when the count is
    // positive.
    if (updateCount > 0) sb.append(" · 待更新 $updateCount")
    tvMetaSummary.text = sb.toString()
    // 有待更新时按钮改为「全部更新」并高亮
    if (updateCount > 0) {
      // The label uses this count, which may come from the item flags, but handleUpdateAll looks
      // only at latestState.availableUpdatesCount.
      tvCheckUpdates.text = "全部更新 ($updateCount)"
      tvCheckUpdates.setTextColor(0xFF2563EB.toInt())
    } else {
      tvCheckUpdates.text = "已最新"
      tvCheckUpdates.setTextColor(0xFF94A3B8.toInt())
    }

    packsListBox.removeAllViews()
    // An empty list gets a hint card suggesting "all ages". The summary bar above has already been
    // updated by then.
    if (res.packs.isEmpty()) {
      val card = UiKit.roundedCard(this)
      card.addView(TextView(this).apply { text = "当前筛选下暂无题包"; textSize = 13.5f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF0F172A.toInt()) })
      card.addView(TextView(this).apply { text = "可点击上方学段筛选切换至「全部学段」。"; textSize = 12f; setTextColor(0xFF475569.toInt()); setPadding(0, dp(4), 0, 0) })
      packsListBox.addView(card)
      return
    }
    // ── 书架卡列表 ──
    res.packs.forEach { pack -> packsListBox.addView(buildBookshelfRow(pack)) }
  }

  /** 构建单本书架卡：圆角白底卡 · 左图标 · 中信息 · 右按钮 */
  private fun buildBookshelfRow(pack: QuestionPackItem): LinearLayout {
    val dp = { v: Int -> UiKit.px(this, v) }
    // The badge spec unpacks into glyph, background colour and foreground colour for the subject
    // tile.
    val (tileGlyph, tileBg, tileFg) = UiKit.subjectBadgeSpec(pack.subject)
    val rippleMask = GradientDrawable().apply {
      setColor(0xFFFFFFFF.toInt()); setStroke(dp(1), 0xFFE6ECF5.toInt())
      cornerRadius = UiKit.pxF(this@QuestionPacksActivity, 14f)
    }
    val card = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(13), dp(12), dp(12), dp(12))
      // The white rounded shape is the content layer. With a null mask, the ripple is clipped to
      // that shape.
      background = RippleDrawable(ColorStateList.valueOf(0x120F172A), rippleMask, null)
      isClickable = true; isFocusable = true
      layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
      // Tapping the card opens the preview. The action pill is itself clickable and handles its
      // own taps.
      setOnClickListener { openPackPreview(pack) }
    }
    // ── 左侧学科图标色块 ──
    // 多字符图标用小一号字，避免溢出
    card.addView(TextView(this).apply {
      text = tileGlyph
      // Glyphs longer than one character use the smaller size so they fit inside the 42dp tile.
      textSize = if (tileGlyph.length > 1) 13.5f else 17f
      includeFontPadding = false; typeface = Typeface.DEFAULT_BOLD
      setTextColor(tileFg); gravity = Gravity.CENTER
      background = GradientDrawable().apply { setColor(tileBg); cornerRadius = UiKit.pxF(this@QuestionPacksActivity, 11f) }
      layoutParams = LinearLayout.LayoutParams(dp(42), dp(42)).apply { marginEnd = dp(11) }
    })

    // ── 中间：标题行 + 元数据行 + 副标题 ──
    val infoCol = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.marginEnd = dp(8) }
    }
    // 标题行
    val titleLine = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    titleLine.addView(TextView(this).apply {
      text = UiKit.cleanPackTitle(pack.title)
      textSize = 13.5f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF0F172A.toInt())
      maxLines = 1; ellipsize = TextUtils.TruncateAt.END
      layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    })
    // 标题右侧 badge（推荐 / 免费）
    if (pack.recommendedForChild) titleLine.addView(
      UiKit.badge(this, "推荐", 0xFFEFF6FF.toInt(), 0xFF1D4ED8.toInt()).apply {
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { it.marginStart = dp(5) }
      })
    else if (pack.isFreeStarter) titleLine.addView(
      UiKit.badge(this, "免费", 0xFFDCFCE7.toInt(), 0xFF15803D.toInt()).apply {
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { it.marginStart = dp(5) }
      })
    infoCol.addView(titleLine)
    // 元数据行：年龄段 · 学科 · 题量 · 体积 · 已装版本
    val ageShort = if (pack.ageBand == "3-6" || pack.ageBand == "4-6") "3–6岁" else "${pack.ageBand}岁"
    // The version is appended only for installed packs with a positive installed version. Example:
    // installed version 3 gives " · v3".
    val verStr = if (pack.installed && pack.installedVersion > 0) " · v${pack.installedVersion}" else ""
    infoCol.addView(TextView(this).apply {
      text = "$ageShort · ${UiKit.subjectLabel(pack.subject)} · ${pack.questionCount}题 · ${formatSize(pack.sizeBytes)}$verStr"
      textSize = 11.5f; setTextColor(0xFF475569.toInt())
      maxLines = 1; ellipsize = TextUtils.TruncateAt.END
      setPadding(0, dp(3), 0, dp(2))
    })
    // 副标题行
    infoCol.addView(TextView(this).apply {
      text = pack.subtitle; textSize = 11f; setTextColor(0xFF94A3B8.toInt())
      maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    })
    card.addView(infoCol)

    // ── 右侧操作按钮 ──
    card.addView(buildRowActionPill(pack))
    return card
  }

  /** 构建末尾药丸形状操作按钮（+安装 / ↑更新 / ✓已装 / 🔒解锁），直接由单本数据决定 */
  private fun buildRowActionPill(pack: QuestionPackItem): TextView {
    val dp = { v: Int -> UiKit.px(this, v) }
    // Order matters: an update outranks installed, and the lock applies only to packs that are
    // neither. Each list holds a String and three Ints, and a stroke colour of 0 means no outline.
    val (label, bgColor, fgColor, strokeColor) = when {
      pack.updateAvailable -> listOf("↑ 更新", 0xFF2563EB.toInt(), 0xFFFFFFFF.toInt(), 0)
      pack.installed       -> listOf("✓ 已装", 0xFFDCFCE7.toInt(), 0xFF15803D.toInt(), 0xFFBBF7D0.toInt())
      !pack.accessible     -> listOf("🔒 解锁", 0xFFFEF3C7.toInt(), 0xFFB45309.toInt(), 0xFFFDE68A.toInt())
      else                 -> listOf("+ 安装", 0xFF2563EB.toInt(), 0xFFFFFFFF.toInt(), 0)
    }
    return TextView(this).apply {
      // The casts follow the element order of the lists above.
      text = label as String
      textSize = 11.5f; includeFontPadding = false; typeface = Typeface.DEFAULT_BOLD
      setTextColor(fgColor as Int)
      gravity = Gravity.CENTER
      minWidth = dp(64); minHeight = dp(30)
      setPadding(dp(10), 0, dp(10), 0)
      background = RippleDrawable(
        ColorStateList.valueOf(0x220F172A),
        GradientDrawable().apply {
          setColor(bgColor as Int)
          cornerRadius = UiKit.pxF(this@QuestionPacksActivity, 99f)
          if (strokeColor as Int != 0) setStroke(dp(1), strokeColor)
        }, null
      )
      // Repeats the same priority as the label, using the pack values captured when the row was
      // built. A locked pack opens the membership page.
      setOnClickListener {
        when {
          pack.updateAvailable -> handleInstallOrUpdate(pack, this)
          pack.installed       -> openPackPreview(pack)
          !pack.accessible     -> UiKit.pushPage(this@QuestionPacksActivity, Intent(this@QuestionPacksActivity, MembershipActivity::class.java))
          else                 -> handleInstallOrUpdate(pack, this)
        }
      }
    }
  }

  // ════════════════════════════════════════════════════════
  // 事件处理
  // ════════════════════════════════════════════════════════
  private fun openPackPreview(pack: QuestionPackItem) {
    // Passes a full snapshot of the pack plus the current child. child_id is an empty string when
    // no child is selected.
    UiKit.pushPage(this,
      Intent(this, PackPreviewActivity::class.java)
        .putExtra("mode", "preview")
        .putExtra("pack_id", pack.id)
        .putExtra("pack_title", UiKit.cleanPackTitle(pack.title))
        .putExtra("pack_subtitle", pack.subtitle)
        .putExtra("pack_age", pack.ageBand)
        .putExtra("pack_subject", pack.subject)
        .putExtra("pack_count", pack.questionCount)
        .putExtra("pack_size", pack.sizeBytes)
        .putExtra("pack_version", pack.version)
        .putExtra("pack_installed", pack.installed)
        .putExtra("pack_installed_ver", pack.installedVersion)
        .putExtra("pack_update", pack.updateAvailable)
        .putExtra("pack_accessible", pack.accessible)
        .putExtra("child_id", selectedChildId)
        .putExtra("child_name", selectedChildName)
    )
  }

  private fun openBlockedPage() {
    // The blocked list is per child, so it needs a selection; otherwise the user gets a toast.
    if (selectedChildId.isBlank()) { Toast.makeText(this, "请先选择孩子", Toast.LENGTH_SHORT).show(); return }
    UiKit.pushPage(this,
      Intent(this, PackPreviewActivity::class.java)
        .putExtra("mode", "blocked")
        .putExtra("child_id", selectedChildId)
        .putExtra("child_name", selectedChildName)
    )
  }

  private fun openMasteryPage() {
    if (selectedChildId.isBlank()) { Toast.makeText(this, "请先选择孩子", Toast.LENGTH_SHORT).show(); return }
    UiKit.pushPage(this,
      Intent(this, PackPreviewActivity::class.java)
        .putExtra("mode", "mastery")
        .putExtra("child_id", selectedChildId)
        .putExtra("child_name", selectedChildName)
    )
  }

  /** 安装/更新题包 → 按钮 pill 变「同步中」→ 完成后刷新 */
  private fun handleInstallOrUpdate(pack: QuestionPackItem, pillBtn: TextView) {
    if (selectedChildId.isBlank()) { Toast.makeText(this, "请先添加孩子档案后再安装到孩子手机", Toast.LENGTH_SHORT).show(); return }
    // Disabling the pill blocks repeat taps while the request is in flight, and the label shows
    // progress.
    pillBtn.isEnabled = false; pillBtn.text = "同步中"
    // The child is taken at the tap, so switching pills meanwhile does not change the target.
    val childId = selectedChildId; val childName = selectedChildName
    Thread {
      // installQuestionPack returns a pair of success flag and error value.
      val (ok, err) = api.installQuestionPack(token, childId, pack.id)
      uiHandler.post {
        pillBtn.isEnabled = true
        if (ok) {
          Toast.makeText(this, "已为 $childName 推送「${UiKit.cleanPackTitle(pack.title)}」", Toast.LENGTH_SHORT).show()
          // On success loadPacks rebuilds every row, so this pill is replaced; re-enabling matters
          // only on the failure paths.
          loadPacks()
        } else if (err == "SUBSCRIPTION_REQUIRED") {
          // For this error string the pill switches to the lock label and a confirm sheet opens.
          // Its action pushes the membership page.
          pillBtn.text = "🔒 解锁"
          UiKit.showConfirmSheet(this,
            "会员专享题包",
            "免费起步包可直接使用；安装初中与专项进阶题包请先开通会员（支持 7 天退款保障）。",
            "去开通会员"
          ) { UiKit.pushPage(this, Intent(this, MembershipActivity::class.java)) }
        } else {
          // Any other failure restores the original label from pack.updateAvailable and shows the
          // error text.
          pillBtn.text = if (pack.updateAvailable) "↑ 更新" else "+ 安装"
          Toast.makeText(this, "操作失败：$err", Toast.LENGTH_SHORT).show()
        }
      }
    }.start()
  }

  /** 检查更新按钮：按已缓存的状态判断，有更新则批量推送 */
  private fun handleUpdateAll() {
    if (selectedChildId.isBlank()) { Toast.makeText(this, "请先选择孩子", Toast.LENGTH_SHORT).show(); return }
    // Decides only from the cached state. A missing state, such as before the first load finishes,
    // counts as zero updates.
    val updateCount = latestState?.availableUpdatesCount ?: 0
    if (updateCount <= 0) {
      // 已是最新 / 未知：重新拉一遍以核对状态
      loadPacks()
      Toast.makeText(this, "已为 $selectedChildName 检查完毕，当前全部为最新版", Toast.LENGTH_SHORT).show()
      return
    }
    val childId = selectedChildId
    Thread {
      // Passes null as the third argument. The returned value is shown in the toast as the number
      // of packs updated.
      val updated = api.updateQuestionPacks(token, childId, null)
      uiHandler.post {
        Toast.makeText(this, "已推送更新 $updated 个题包，孩子端联网后自动加密更新", Toast.LENGTH_LONG).show()
        loadPacks()
      }
    }.start()
  }

  /** 开源题源与版权合规 bottom sheet（按当前包汇总题源与协议） */
  private fun openOpenSourceNotice() {
    // Uses the cached list from the last load, so the notice covers only the packs under the
    // current filter. It is empty before the first load.
    val packs = latestResult?.packs ?: emptyList()
    UiKit.showBottomSheet(this, "开源题源与版权合规", "本地题目精选整理自以下开源教育资源，下载时同步本地加密") { body, close ->
      val dp = { v: Int -> UiKit.px(this, v) }
      // The linked set keeps first-seen order and drops repeated lines. Two packs with the same
      // cleaned title, license and attribution produce one bullet.
      val seen = linkedSetOf<String>()
      packs.forEach { p ->
        val line = "${UiKit.cleanPackTitle(p.title)} · ${p.license} · ${p.attribution}"
        if (seen.add(line)) body.addView(TextView(this).apply {
          text = "• $line"; textSize = 11.5f; setTextColor(0xFF475569.toInt())
          setLineSpacing(3f, 1f); setPadding(0, 0, 0, dp(7))
        })
      }
      // The close callback supplied by showBottomSheet dismisses the sheet.
      body.addView(UiKit.pillButton(this, "我知道了", UiKit.PillStyle.PRIMARY, 38) { close() }.apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(38)).also { it.topMargin = dp(8) }
      })
    }
  }
}
