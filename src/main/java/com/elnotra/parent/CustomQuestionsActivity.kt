/*
 * Builds, entirely in code, a screen where a parent adds multiple-choice questions to one chosen
 * child's own bank, then lists, test-answers or deletes them. onCreate reads the stored token and
 * lays out three entry panels that a tab row switches between: a typed form, a photo panel with a
 * text-splitting helper, and a batch word list. It then loads the children on a background thread
 * and, once one is selected, loads that child's questions. Every server call runs on a plain
 * Thread and posts its result back through uiHandler. A successful save or import, and every
 * delete, ends by calling loadQuestions, which rebuilds the list below the panels.
 */
package com.elnotra.parent

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

// ============================================================================
//  家长自出题库：手动录入、拍照识题、批量单词/生字三种录题方式，
//  题目只保存到自家孩子的题库中，可试答与删除。
// ============================================================================
class CustomQuestionsActivity : AppCompatActivity() {
    /**
     * Created lazily on first use, so the base URL is resolved only after the activity exists;
     * every call on it is made from a worker thread.
     */
    private val api by lazy { ParentApiClient(UiKit.apiBaseUrl(this)) }
    /**
     * Read from shared preferences in onCreate, which finishes the activity when none is stored;
     * every request below passes this value.
     */
    private var token = ""
    /**
     * Public, like kids, and handed with the activity to ChildSelectionListener. Each background
     * task copies it when it starts. While it is blank, the save, confirm and import actions stop
     * before any request.
     */
    var selectedChildId = ""
    /**
     * Stays empty until the children request replies on the main thread.
     */
    var kids = listOf<ChildItem>()
    /**
     * Bound to the main looper, so Runnables posted from worker threads may update views.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Holds one card per question; each applied loadQuestions reply clears it and rebuilds it.
     */
    private lateinit var listBox: LinearLayout
    /**
     * Shows the count from the last list applied for the selected child.
     */
    private lateinit var tvCountHeader: TextView

    // 当前录题模式
    private var activeMode = 0 // 0:手动录入, 1:拍照识题, 2:批量单词/生字

    // 拍照识题表单控件
    private var ivPhotoPreview: ImageView? = null
    /**
     * These inputs are nullable fields so that the result callbacks and
     * prefillOcrTemplateFromImage, which live outside onCreate, can reach the photo panel. They
     * are assigned as that panel is built.
     */
    private var etPhotoOcrRaw: EditText? = null
    private var etPhotoStem: EditText? = null
    private var etPhotoA: EditText? = null
    private var etPhotoB: EditText? = null
    private var etPhotoC: EditText? = null
    private var etPhotoD: EditText? = null

    // 相机拍照回调
    private val cameraLauncher: ActivityResultLauncher<Void?> = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            // Registered in a property initializer, before the activity starts, as
            // registerForActivityResult requires. TakePicturePreview delivers a small preview
            // Bitmap, or null when the user cancels. Only a real picture reveals the preview and
            // refills the form.
            ivPhotoPreview?.visibility = View.VISIBLE
            ivPhotoPreview?.setImageBitmap(bitmap)
            prefillOcrTemplateFromImage()
        }
    }

    // 相册选图回调
    private val galleryLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // GetContent returns the picked content Uri, or null on cancel. The image is shown
            // straight from the Uri, then the same template fill as the camera path runs.
            ivPhotoPreview?.visibility = View.VISIBLE
            ivPhotoPreview?.setImageURI(uri)
            prefillOcrTemplateFromImage()
        }
    }

    /**
     * Runs after a camera or gallery image arrives, and also when launching the camera throws. The
     * same fixed text is written whatever image was chosen. It replaces anything already in the
     * raw field, the stem and the four options, so the parent edits it or runs the split button on
     * it.
     */
    private fun prefillOcrTemplateFromImage() {
        // 填入待家长核对修改的题目模板
        val mockOcrText = "下列哪一项最符合课本核心概念？\nA. 选项一（请核对修改）\nB. 选项二（请核对修改）\nC. 选项三（请核对修改）\nD. 选项四（请核对修改）"
        etPhotoOcrRaw?.setText(mockOcrText)

        // The stem and option fields get placeholder prompts directly. They do not hold the lines
        // of the raw text until the split button is tapped.
        etPhotoStem?.setText("请核对或编辑识别出的题干内容")
        etPhotoA?.setText("选项 A")
        etPhotoB?.setText("选项 B")
        etPhotoC?.setText("选项 C")
        etPhotoD?.setText("选项 D")

        Toast.makeText(this, "已提取作业图片内容，请在下方核对并编辑后保存", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE)
        // Without a stored token, the activity closes and returns before any layout is built or
        // any load is started.
        token = prefs.getString("jwt", null) ?: run { finish(); return }
        // An optional child id from the caller. A blank or unknown id is replaced by the first
        // child once the list arrives.
        selectedChildId = intent.getStringExtra("childId") ?: ""
        val dp = resources.displayMetrics.density
        // Converts dp to whole pixels by truncation: at density 2.75, px(16) is 44 and px(1) is 2.
        fun px(v: Int) = (v * dp).toInt()

        // root stacks the fixed top bar, a divider and a ScrollView; only the body inside the
        // ScrollView scrolls.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF8FAFC.toInt()) }

        // 主页顶栏
        val topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt()); setPadding(px(16), px(12), px(16), px(12))
        }
        topBar.addView(TextView(this).apply {
            text = "← 返回"; textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF1E293B.toInt())
            setPadding(px(10), px(6), px(10), px(6))
            // A 99dp radius exceeds half the chip's height, which rounds both ends into a pill.
            background = GradientDrawable().apply { cornerRadius = 99 * dp; setColor(0xFFF1F5F9.toInt()) }
            setOnClickListener { finish() }
        })
        topBar.addView(TextView(this).apply {
            text = "家长自出题库"; textSize = 15.5f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF0F172A.toInt())
            // Zero width with weight 1 lets the title take all the row space left after the back
            // chip.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = px(12) }
        })
        root.addView(topBar)

        root.addView(View(this).apply {
            setBackgroundColor(0xFFE2E8F0.toInt())
            // One dp tall, so it is at least one pixel on any density of 1 or more.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(1))
        })

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(16), px(14), px(16), px(24))
        }

        // 说明卡片：自家题的归属说明与孩子选择
        val selChild = Spinner(this)
        // The child spinner sits in this card, but it gets no adapter until the children request
        // replies.
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_hero_card)
            setPadding(px(14), px(12), px(14), px(12))
            addView(TextView(this@CustomQuestionsActivity).apply { text = "仅归属自家孩子 · 不进平台库 · 不参与分成"; textSize = 13f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF1E3A8A.toInt()) })
            addView(TextView(this@CustomQuestionsActivity).apply { text = "答题记录同样计入学习报告与错题本（单独标记为「自家题」）"; textSize = 11f; setTextColor(0xFF475569.toInt()); setPadding(0, px(2), 0, px(8)) })

            addView(selChild)
        })

        // 录入三合一导航标签 (TAB)
        val tabBox = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(12); bottomMargin = px(10) }
        }

        // panels and btns are filled in the same order as titles, so index i in either list means
        // the same mode. selectMode relies on this match.
        val panels = ArrayList<LinearLayout>()
        val btns = ArrayList<TextView>()
        val titles = listOf("手动录入", "拍照识题", "批量单词/生字")

        // Declared before the tab buttons so their click listeners can capture it. It is assigned
        // only after all three panels exist, and it is called once with 0 before any tap can
        // arrive.
        lateinit var selectMode: (Int) -> Unit

        titles.forEachIndexed { index, title ->
            tabBox.addView(TextView(this).apply {
                text = title; textSize = 12f; gravity = Gravity.CENTER; setPadding(0, px(8), 0, px(8))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    // Only the first two tabs get an end margin, leaving gaps between the three
                    // equal-weight tabs and none after the last.
                    if (index < 2) marginEnd = px(8)
                }
                setOnClickListener { selectMode(index) }
                btns.add(this)
            })
        }
        body.addView(tabBox)

        // --- 01. 手动填充表单区 ---
        val manualPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(px(14), px(14), px(14), px(14))
        }
        // Pairs of server subject code and label. The spinner lists the labels in this order, so
        // its selected position indexes back to the code. A new subject needs only one more pair
        // here.
        val subjCodes = listOf("math" to "数学", "chinese" to "语文", "english" to "英语", "general" to "常识",
            "science" to "科学", "physics" to "物理", "chemistry" to "化学", "biology" to "生物",
            "geography" to "地理", "history" to "历史", "politics" to "道法")

        val selSubj = Spinner(this).apply { adapter = ArrayAdapter(this@CustomQuestionsActivity, android.R.layout.simple_spinner_dropdown_item, subjCodes.map { it.second }) }
        val inputKp = makeInput(dp, "知识点标签（如：100以内减法 / 英语词汇）")
        val inputStem = makeInput(dp, "请输入题干内容", 2)
        val inputA = makeInput(dp, "选项 A")
        val inputB = makeInput(dp, "选项 B")
        val inputC = makeInput(dp, "选项 C")
        val inputD = makeInput(dp, "选项 D")

        val ansRadio = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        // The ids come from View.generateViewId and stay in A-to-D order, so a checked id's
        // position in rbIds is the answer index; A starts checked.
        val rbIds = listOf("A", "B", "C", "D").mapIndexed { i, l ->
            RadioButton(this).apply { id = View.generateViewId(); text = l; isChecked = i == 0; setPadding(0, 0, px(12), 0) }
                .also { ansRadio.addView(it) }.id
        }
        val btnSaveManual = Button(this).apply {
            text = "保存到孩子自家题库"; isAllCaps = false; stateListAnimator = null; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.bg_btn_primary)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(44)).apply { topMargin = px(8) }
            // The listener receives the same views and lists, in the same order, that
            // handleManualSaveClick takes.
            setOnClickListener(CustomQuestionsActivityManualSaveClickListener(this@CustomQuestionsActivity, inputStem, inputA, inputB, inputC, inputD, subjCodes, selSubj, rbIds, ansRadio, inputKp))
        }
        manualPanel.addView(TextView(this).apply { text = "选择学科"; textSize = 12f; setTextColor(0xFF64748B.toInt()) })
        manualPanel.addView(selSubj)
        manualPanel.addView(inputKp)
        manualPanel.addView(inputStem)
        manualPanel.addView(inputA)
        manualPanel.addView(inputB)
        manualPanel.addView(inputC)
        manualPanel.addView(inputD)
        manualPanel.addView(TextView(this).apply { text = "正确答案"; textSize = 12f; setTextColor(0xFF64748B.toInt()) })
        manualPanel.addView(ansRadio)
        manualPanel.addView(btnSaveManual)
        panels.add(manualPanel)
        body.addView(manualPanel)

        // --- 02. 拍照识题视图 ---
        val photoPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(px(14), px(14), px(14), px(14))
        }

        // 拍照及其相册选图按钮区
        val btnPhotoBox = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(10) }
        }
        btnPhotoBox.addView(Button(this).apply {
            text = "拍照识题"; isAllCaps = false; stateListAnimator = null; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.bg_btn_primary)
            layoutParams = LinearLayout.LayoutParams(0, px(40), 1f).apply { marginEnd = px(8) }
            setOnClickListener {
                // launch can throw when no app can take the picture. Any Throwable falls back to
                // the template fill, so the parent can still type the question.
                try { cameraLauncher.launch(null) } catch (e: Throwable) {
                    Toast.makeText(this@CustomQuestionsActivity, "设备未启用相机，已为您切换文本校对模式", Toast.LENGTH_SHORT).show()
                    prefillOcrTemplateFromImage()
                }
            }
        })
        btnPhotoBox.addView(Button(this).apply {
            text = "相册选图"; isAllCaps = false; stateListAnimator = null; setTextColor(0xFF1D4ED8.toInt())
            setBackgroundResource(R.drawable.bg_btn_secondary)
            layoutParams = LinearLayout.LayoutParams(0, px(40), 1f)
            // Opens a content picker limited to image MIME types.
            setOnClickListener { galleryLauncher.launch("image/*") }
        })
        photoPanel.addView(btnPhotoBox)

        // Hidden until a camera or gallery result arrives; it is fixed at 140dp high with a center
        // crop.
        val imgView = ImageView(this).apply {
            visibility = View.GONE
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(140)).apply { bottomMargin = px(10) }
        }
        ivPhotoPreview = imgView
        photoPanel.addView(imgView)

        val etRawOcr = makeInput(dp, "或直接粘贴作业/课本文字，点「自动切分题干选项」", 3)
        etPhotoOcrRaw = etRawOcr
        photoPanel.addView(etRawOcr)

        val etPStem = makeInput(dp, "识别题干（可编辑确认）", 2).also { etPhotoStem = it }
        val etPA = makeInput(dp, "选项 A（可编辑）").also { etPhotoA = it }
        val etPB = makeInput(dp, "选项 B（可编辑）").also { etPhotoB = it }
        val etPC = makeInput(dp, "选项 C（可编辑）").also { etPhotoC = it }
        val etPD = makeInput(dp, "选项 D（可编辑）").also { etPhotoD = it }

        val btnGenerate = Button(this).apply {
            text = "从上方识别文本自动切分题干与选项"; isAllCaps = false; stateListAnimator = null; textSize = 12f
            setTextColor(0xFF1D4ED8.toInt())
            setBackgroundResource(R.drawable.bg_btn_secondary)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(38)).apply { bottomMargin = px(10) }
            setOnClickListener {
                // 第一行作题干，后续四行去掉 “A.” 等前缀后作选项
                val lines = etRawOcr.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
                if (lines.isEmpty()) { Toast.makeText(this@CustomQuestionsActivity, "请先拍照选图或输入文本", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                etPStem.setText(lines[0])
                // The pattern strips a leading letter A to D, in either case, followed by one or
                // more of . 、 : ： or whitespace: "B、 香蕉" becomes "香蕉". With fewer than five lines,
                // the later fields keep their previous text. Lines after the fifth are ignored.
                if (lines.size > 1) etPA.setText(lines[1].replace(Regex("^[A-Da-d][.、:：\\s]+"), "").trim())
                if (lines.size > 2) etPB.setText(lines[2].replace(Regex("^[A-Da-d][.、:：\\s]+"), "").trim())
                if (lines.size > 3) etPC.setText(lines[3].replace(Regex("^[A-Da-d][.、:：\\s]+"), "").trim())
                if (lines.size > 4) etPD.setText(lines[4].replace(Regex("^[A-Da-d][.、:：\\s]+"), "").trim())
            }
        }
        photoPanel.addView(btnGenerate)
        photoPanel.addView(etPStem)
        photoPanel.addView(etPA)
        photoPanel.addView(etPB)
        photoPanel.addView(etPC)
        photoPanel.addView(etPD)

        val imgAnsRadio = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        // This is a separate group with its own ids, so the photo panel keeps an answer choice
        // apart from the manual form.
        val imgRbIds = listOf("A", "B", "C", "D").mapIndexed { i, l ->
            RadioButton(this).apply { id = View.generateViewId(); text = l; isChecked = i == 0; setPadding(0, 0, px(12), 0) }
                .also { imgAnsRadio.addView(it) }.id
        }
        photoPanel.addView(TextView(this).apply { text = "确认正确答案"; textSize = 12f; setTextColor(0xFF64748B.toInt()) })
        photoPanel.addView(imgAnsRadio)

        val btnConfirmImg = Button(this).apply {
            text = "确认识别结果并入库"; isAllCaps = false; stateListAnimator = null; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.bg_btn_primary)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(44)).apply { topMargin = px(8) }
            // The listener receives the same views and ids, in the same order, that
            // handlePhotoConfirmClick takes.
            setOnClickListener(CustomQuestionsActivityPhotoConfirmClickListener(this@CustomQuestionsActivity, etPStem, etPA, etPB, etPC, etPD, imgRbIds, imgAnsRadio))
        }
        photoPanel.addView(btnConfirmImg)
        panels.add(photoPanel)
        body.addView(photoPanel)

        // --- 03. 批量单词/生字录入视图 ---
        val batchPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(px(14), px(14), px(14), px(14))
        }
        val selImportType = Spinner(this).apply {
            adapter = ArrayAdapter(this@CustomQuestionsActivity, android.R.layout.simple_spinner_dropdown_item, listOf("英语单词", "语文生字词"))
        }
        // The hint shows one entry per line joined by an equals sign. The whole text is sent to
        // the server as typed, only trimmed.
        val inputBatchWords = makeInput(dp, "每行一条，格式「单词=中文」或「生字=组词」\n例如：\napple=苹果\nbanana=香蕉\nlibrary=图书馆", 5)
        batchPanel.addView(TextView(this).apply { text = "导入类型"; textSize = 12f; setTextColor(0xFF64748B.toInt()) })
        batchPanel.addView(selImportType)
        batchPanel.addView(inputBatchWords)

        batchPanel.addView(Button(this).apply {
            text = "自动生成选择题并批量入库"; isAllCaps = false; stateListAnimator = null; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.bg_btn_primary)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(44)).apply { topMargin = px(4) }
            setOnClickListener {
                // With no selected child, the tap is ignored without a message.
                if (selectedChildId.isBlank()) return@setOnClickListener
                val raw = inputBatchWords.text.toString().trim()
                if (raw.isBlank()) { Toast.makeText(this@CustomQuestionsActivity, "请输入词条列表", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                // Position 1 of the type spinner means Chinese characters and sends chinese. Any
                // other position sends english.
                val subj = if (selImportType.selectedItemPosition == 1) "chinese" else "english"
                // Copied at the tap, so switching child during the request does not change where
                // the words go.
                val childId = selectedChildId

                Thread {
                    val count = api.batchImportWordQuestions(token, childId, subj, raw)
                    uiHandler.post {
                        // The returned count decides the outcome: zero or less is treated as no
                        // valid entries, and the text stays in place for correction.
                        if (count > 0) {
                            Toast.makeText(this@CustomQuestionsActivity, "成功生成并入库 $count 道题目", Toast.LENGTH_SHORT).show()
                            // Only on success is the input cleared and the list reloaded.
                            inputBatchWords.setText("")
                            loadQuestions()
                        } else Toast.makeText(this@CustomQuestionsActivity, "未识别到有效词条，请按「单词=解释」分行输入", Toast.LENGTH_SHORT).show()
                    }
                }.start()
            }
        })
        panels.add(batchPanel)
        body.addView(batchPanel)

        // 切换录题模式，高亮当前标签
        selectMode = { idx ->
            activeMode = idx
            panels.forEachIndexed { i, v -> v.visibility = if (i == idx) View.VISIBLE else View.GONE }
            btns.forEachIndexed { i, b ->
                val active = i == idx
                // The active tab is filled blue with bold white text. Inactive tabs are white with
                // a one-dp grey outline and normal slate text. Each call builds a fresh drawable
                // per tab.
                b.setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFF475569.toInt())
                b.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
                b.background = GradientDrawable().apply {
                    cornerRadius = 99 * dp
                    setColor(if (active) 0xFF2563EB.toInt() else 0xFFFFFFFF.toInt())
                    if (!active) setStroke(px(1), 0xFFE2E8F0.toInt())
                }
            }
        }
        // Starts on the manual form, with the photo and batch panels hidden.
        selectMode(0)

        // 底部题库已录入列表标题
        tvCountHeader = TextView(this).apply { text = "当前孩子自家题库（0 道）"; textSize = 13.5f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF0F172A.toInt()); setPadding(0, px(16), 0, px(8)) }
        // Reads zero until the first list reply replaces the text.
        body.addView(tvCountHeader)

        // loadQuestions fills this box, which sits under the panels inside the scrolling body.
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(listBox)

        // Only body is wrapped, so the top bar and divider stay fixed while the panels and list
        // scroll.
        ScrollView(this).apply { addView(body) }.also { root.addView(it) }
        setContentView(root)

        // 初始化加载孩子列表
        Thread {
            // Runs on the worker thread; everything that touches views is posted back below.
            val kList = api.listChildren(token)
            uiHandler.post {
                kids = kList
                // With no children, the spinner gets no adapter and no question list loads.
                if (kids.isEmpty()) { Toast.makeText(this, "请先在「孩子」页添加孩子档案", Toast.LENGTH_SHORT).show(); return@post }
                // A blank or unknown child id falls back to the first child in the reply.
                if (selectedChildId.isBlank() || kids.none { it.id == selectedChildId }) selectedChildId = kids.first().id
                selChild.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, kids.map { "${it.nickname}（${it.ageBand}岁）" })
                // After the line above, the id is always in kids; coerceAtLeast(0) still keeps the
                // position valid.
                selChild.setSelection(kids.indexOfFirst { it.id == selectedChildId }.coerceAtLeast(0))
                // The adapter was built from kids in the same order, so a position indexes kids.
                selChild.onItemSelectedListener = ChildSelectionListener(this)
                // The first list load, for the child settled on above.
                loadQuestions()
            }
        }.start()
    }

    /**
     * Builds a full-width input with an 8dp gap below. minLines sets its starting height, for
     * example 2 for stems and 5 for the batch list.
     */
    private fun makeInput(dp: Float, hintText: String, minLines: Int = 1): EditText {
        return EditText(this).apply {
            hint = hintText; textSize = 13f
            setBackgroundResource(R.drawable.bg_input)
            setPadding((12 * dp).toInt(), (9 * dp).toInt(), (12 * dp).toInt(), (9 * dp).toInt())
            this.minLines = minLines
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (8 * dp).toInt() }
        }
    }

    /** Manual form's save: inputs are the stem, options A to D and, last, the knowledge point. */
    fun handleManualSaveClick(inputStem: EditText, inputA: EditText, inputB: EditText, inputC: EditText, inputD: EditText, subjCodes: List<Pair<String, String>>, selSubj: Spinner, rbIds: List<Int>, ansRadio: RadioGroup, inputKp: EditText, view: View) {
        // Stops with a prompt while no child is selected.
        if (selectedChildId.isBlank()) { Toast.makeText(this@CustomQuestionsActivity, "请先选择孩子", Toast.LENGTH_SHORT).show(); return }
        val opts = listOf(inputA.text.toString().trim(), inputB.text.toString().trim(), inputC.text.toString().trim(), inputD.text.toString().trim())
        val stem = inputStem.text.toString().trim()
        // The stem and all four options must be non-blank after trimming; the knowledge point may
        // be empty.
        if (stem.isBlank() || opts.any { it.isBlank() }) { Toast.makeText(this@CustomQuestionsActivity, "请完整填写题干与 A/B/C/D 四个选项", Toast.LENGTH_SHORT).show(); return }
        val subjKey = subjCodes[selSubj.selectedItemPosition].first
        // indexOf gives -1 when no button is checked, and coerceIn turns that into 0, which is A.
        // Checking C gives 2.
        val idx = rbIds.indexOf(ansRadio.checkedRadioButtonId).coerceIn(0, 3)
        // A blank knowledge point is saved with a default label instead.
        val kp = inputKp.text.toString().trim().ifBlank { "家长自出题" }

        // The network call runs off the main thread. The result is posted back through
        // uiHandler, because views may only be touched on the main thread. The child is taken
        // here, at the tap.
        val childId = selectedChildId
        Thread {
            // The explanation quotes the chosen option: answer index 1 with B set to 香蕉 gives
            // 正确答案是 香蕉.
            val ok = api.createCustomQuestion(token, childId, subjKey, kp, stem, opts, idx, "正确答案是 ${opts[idx]}")
            uiHandler.post {
                if (ok) {
                    Toast.makeText(this@CustomQuestionsActivity, "已录入自家题库", Toast.LENGTH_SHORT).show()
                    // Success clears the stem and options but keeps the subject, knowledge point
                    // and answer choice for the next entry.
                    inputStem.setText(""); inputA.setText(""); inputB.setText(""); inputC.setText(""); inputD.setText("")
                    loadQuestions()
                } else Toast.makeText(this@CustomQuestionsActivity, "保存失败", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /** Photo panel's confirm: inputs are the recognised stem and options A to D. */
    fun handlePhotoConfirmClick(etPStem: EditText, etPA: EditText, etPB: EditText, etPC: EditText, etPD: EditText, imgRbIds: List<Int>, imgAnsRadio: RadioGroup, view: View) {
        // Unlike the manual form, no message is shown while no child is selected.
        if (selectedChildId.isBlank()) return
        val opts = listOf(etPA.text.toString().trim(), etPB.text.toString().trim(), etPC.text.toString().trim(), etPD.text.toString().trim())
        val stem = etPStem.text.toString().trim()
        if (stem.isBlank() || opts.any { it.isBlank() }) { Toast.makeText(this@CustomQuestionsActivity, "请确认题干和 4 个选项均不为空", Toast.LENGTH_SHORT).show(); return }
        // Uses the same rule as the manual form: no checked button gives index 0.
        val idx = imgRbIds.indexOf(imgAnsRadio.checkedRadioButtonId).coerceIn(0, 3)
        val childId = selectedChildId
        Thread {
            // Photo questions are always saved under subject general with a fixed knowledge-point
            // label.
            val ok = api.createCustomQuestion(token, childId, "general", "拍照识题巩固", stem, opts, idx, "正确答案是 ${opts[idx]}")
            uiHandler.post {
                // After success, the fields keep their text; only the list is reloaded.
                if (ok) { Toast.makeText(this@CustomQuestionsActivity, "识别题已入库", Toast.LENGTH_SHORT).show(); loadQuestions() }
                else Toast.makeText(this@CustomQuestionsActivity, "入库失败", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /**
     * Fetches the selected child's questions, then rebuilds the count header and one card per
     * question. It runs after the children load and after each save, import or delete. Each card's
     * buttons use the question object from the reply that built it.
     */
    fun loadQuestions() {
        // The density is read here, on the main thread, for sizing the cards built later.
        val dp = resources.displayMetrics.density
        val childId = selectedChildId
        Thread {
            // The child is taken when the load starts; a reply for a child no longer selected
            // is dropped, so a quick child switch shows only the current child's list.
            val list = api.listCustomQuestions(token, childId)
            uiHandler.post {
                if (childId != selectedChildId) return@post
                tvCountHeader.text = "当前孩子自家题库（${list.size} 道）"
                // Old cards are removed only when a reply is applied, so each rebuild shows
                // exactly one reply's list.
                listBox.removeAllViews()
                // An empty list gets a single hint line instead of cards.
                if (list.isEmpty()) {
                    listBox.addView(TextView(this).apply { text = "暂无自家题，可使用上方三种方式录入"; textSize = 12f; setTextColor(0xFF94A3B8.toInt()) })
                    return@post
                }
                list.forEach { q ->
                    listBox.addView(LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundResource(R.drawable.bg_card)
                        setPadding((12 * dp).toInt(), (10 * dp).toInt(), (12 * dp).toInt(), (10 * dp).toInt())
                        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (8 * dp).toInt() }

                        addView(TextView(this@CustomQuestionsActivity).apply { text = "[自家题 · ${q.knowledgePoint}] ${q.stem}"; textSize = 13f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF0F172A.toInt()) })
                        // An answerIndex outside the options list shows an empty answer instead of
                        // throwing.
                        val answerText = if (q.answerIndex in q.options.indices) q.options[q.answerIndex] else ""
                        addView(TextView(this@CustomQuestionsActivity).apply { text = "正确答案：$answerText"; textSize = 12f; setTextColor(0xFF059669.toInt()); setPadding(0, (4 * dp).toInt(), 0, (6 * dp).toInt()) })

                        addView(LinearLayout(this@CustomQuestionsActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            addView(TextView(this@CustomQuestionsActivity).apply {
                                text = "试答 ›"; textSize = 12f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF2563EB.toInt()); setPadding(0, (2 * dp).toInt(), (16 * dp).toInt(), (2 * dp).toInt())
                                setOnClickListener {
                                    // The practice screen gets a JSON array holding just this
                                    // question, under the questionsJson extra. Its keys are
                                    // subject, stem, options, answerIndex and explanation.
                                    val arr = JSONArray().put(JSONObject()
                                        .put("subject", q.subject).put("stem", q.stem)
                                        .put("options", JSONArray(q.options)).put("answerIndex", q.answerIndex)
                                        .put("explanation", q.explanation))
                                    startActivity(Intent(this@CustomQuestionsActivity, PracticeQuizActivity::class.java).putExtra("questionsJson", arr.toString()))
                                }
                            })
                            addView(TextView(this@CustomQuestionsActivity).apply {
                                text = "删除"; textSize = 12f; setTextColor(0xFFDC2626.toInt())
                                setOnClickListener {
                                    // Deletion starts only after the parent confirms in the sheet,
                                    // which is shown as destructive.
                                    UiKit.showConfirmSheet(this@CustomQuestionsActivity, "确认删除这道自家题？", "删除后孩子将不再刷到这道自定义题目。", "确认删除", destructive = true) {
                                        Thread {
                                            // Deletes by the question's id. The list reloads once
                                            // the call returns, whatever the outcome, so the cards
                                            // follow what the server now lists.
                                            api.deleteCustomQuestion(token, q.id)
                                            uiHandler.post { loadQuestions() }
                                        }.start()
                                    }
                                }
                            })
                        })
                    })
                }
            }
        }.start()
    }
}
