/*
 * Builds a membership screen with a fixed promotional header, a two-tab switch and a body
 * container. Each time a tab is picked or the screen resumes, the body is rebuilt from server data
 * fetched on a background thread. The plans tab shows a family package and one card per device
 * from listSubscriptions; buying runs through a duration sheet, then a channel sheet, then
 * createPersonalOrder, and a created order is handed to CashierActivity. The orders tab lists
 * orders from listMyOrders with refund badges and a refund form that calls requestOrderRefund and
 * reloads. activeTab, token and api are shared by all steps, and network results return to views
 * only through uiHandler.
 */
package com.elnotra.parent

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlin.concurrent.thread

class MembershipActivity : AppCompatActivity() {
    /**
     * Session token passed to every api call; it stays empty only until onCreate copies it from
     * the session pair.
     */
    private var token = ""
    /**
     * Assigned in onCreate only when a session exists; the early finish() path leaves it unset,
     * and a finish() from onCreate skips onResume, so loadContent never reaches it uninitialized.
     */
    private lateinit var api: ParentApiClient
    /**
     * Bound to the main looper so worker threads can post their results back to the UI thread
     * before any view is changed.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    
    // 0 = 守护套餐, 1 = 订单与退款
    private var activeTab = 0 

    private lateinit var tabPlansBtn: TextView
    private lateinit var tabOrdersBtn: TextView
    /**
     * The only container that loadContent and the render methods clear and refill; the hero card
     * and tab bar above it are built once and never touched again.
     */
    private lateinit var bodyBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sess = UiKit.readSession(this)
        // Without a stored session there is no token or client to call with, so the screen closes
        // before any layout is built.
        if (sess == null) {
            finish()
            return
        }
        token = sess.first
        api = sess.second

        // Callers can open a specific tab through the "tab" extra, which defaults to 0; any value
        // other than 0 is treated as the orders tab by renderTabs and loadContent.
        activeTab = intent.getIntExtra("tab", 0)

        val page = UiKit.createPageScaffold(this, "会员守护与 7 天保障")
        setContentView(page.root)

        fun px(v: Int) = UiKit.px(this, v)

        // 顶部大广告卡片 Hero 展示
        val hero = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(18), px(16), px(18), px(16))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF1E3A8A.toInt(), 0xFF2563EB.toInt())
            ).apply { cornerRadius = UiKit.pxF(this@MembershipActivity, 18f) }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(14) }
        }
        hero.addView(TextView(this).apply {
            text = "新绑设备先付可退 · 无套路保障"
            textSize = 11.5f
            setTextColor(0xFFBFDBFE.toInt())
            setTypeface(null, Typeface.BOLD)
        })
        hero.addView(TextView(this).apply {
            text = "7 天不满意全额退 · 24h 内原路到账"
            textSize = 16f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(null, Typeface.BOLD)
            setPadding(0, px(4), 0, px(5))
        })
        hero.addView(TextView(this).apply {
            text = "支持支付宝直达确认与微信扫码自动秒级核销，激活后同时解锁全部幼儿至初中离线专业题包。"
            textSize = 11.5f
            setTextColor(0xFFE0E7FF.toInt())
            setLineSpacing(3f, 1f)
        })
        page.content.addView(hero)

        // 标签切换层
        val navBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(px(4), px(4), px(4), px(4))
            background = GradientDrawable().apply {
                setColor(0xFFE2E8F0.toInt())
                cornerRadius = UiKit.pxF(this@MembershipActivity, 12f)
            }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(14) }
        }
        tabPlansBtn = TextView(this).apply {
            text = "守护套餐"
            gravity = Gravity.CENTER
            textSize = 13f
            includeFontPadding = false
            setPadding(0, px(8), 0, px(8))
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            // Each tab click sets the index first, because both renderTabs and loadContent read
            // activeTab to decide what to draw and fetch.
            setOnClickListener {
                activeTab = 0
                renderTabs()
                loadContent()
            }
        }
        tabOrdersBtn = TextView(this).apply {
            text = "我的订单与退款"
            gravity = Gravity.CENTER
            textSize = 13f
            includeFontPadding = false
            setPadding(0, px(8), 0, px(8))
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            setOnClickListener {
                activeTab = 1
                renderTabs()
                loadContent()
            }
        }
        navBar.addView(tabPlansBtn)
        navBar.addView(tabOrdersBtn)
        page.content.addView(navBar)

        // Left empty here and filled by loadContent, so the header and tabs show before any data
        // arrives.
        bodyBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.content.addView(bodyBox)

        // Paints the selection state for the tab chosen from the intent, then starts the first
        // fetch.
        renderTabs()
        loadContent()
    }

    /**
     * Reloads on every return to the screen, for example after a CashierActivity pushed by goPay
     * is closed, so statuses and orders reflect any payment made there. On first open this runs
     * right after onCreate, which has already called loadContent.
     */
    override fun onResume() {
        super.onResume()
        loadContent()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        UiKit.popPage(this)
    }

    private fun renderTabs() {
        // A fresh drawable is created on each call and assigned only to the selected tab; the
        // other tab loses its background by being set to null.
        val selectedBg = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt())
            cornerRadius = UiKit.pxF(this@MembershipActivity, 10f)
        }
        if (activeTab == 0) {
            tabPlansBtn.apply { background = selectedBg; setTextColor(0xFF0F172A.toInt()); setTypeface(null, Typeface.BOLD) }
            tabOrdersBtn.apply { background = null; setTextColor(0xFF475569.toInt()); setTypeface(null, Typeface.NORMAL) }
        } else {
            tabOrdersBtn.apply { background = selectedBg; setTextColor(0xFF0F172A.toInt()); setTypeface(null, Typeface.BOLD) }
            tabPlansBtn.apply { background = null; setTextColor(0xFF475569.toInt()); setTypeface(null, Typeface.NORMAL) }
        }
    }

    private fun loadContent() {
        fun px(v: Int) = UiKit.px(this, v)
        // Replaces whatever the body holds with a loading line, which stays until renderPlans or
        // renderOrders clears bodyBox again.
        bodyBox.removeAllViews()
        bodyBox.addView(TextView(this).apply {
            text = "正在加载..."
            textSize = 13f
            setTextColor(0xFF94A3B8.toInt())
            setPadding(0, px(16), 0, px(16))
        })

        // The network call runs off the main thread; only the posted render callback touches
        // bodyBox, and only while its tab is still the active one.
        if (activeTab == 0) {
            thread {
                val devices = api.listSubscriptions(token)
                uiHandler.post { if (activeTab == 0) renderPlans(devices) }
            }
        } else {
            thread {
                val orders = api.listMyOrders(token)
                uiHandler.post { if (activeTab == 1) renderOrders(orders) }
            }
        }
    }

    // ── 第 1 大标签：开通套餐维度 ──
    private fun renderPlans(devices: List<DeviceSubscription>) {
        fun px(v: Int) = UiKit.px(this, v)
        // Clears the loading placeholder; the empty case returns early, so neither the family
        // package nor any device card is offered until at least one device is bound.
        bodyBox.removeAllViews()
        if (devices.isEmpty()) {
            val empty = UiKit.roundedCard(this).apply {
                addView(TextView(this@MembershipActivity).apply {
                    text = "暂未绑定受控设备"
                    textSize = 14f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFF0F172A.toInt())
                })
                addView(TextView(this@MembershipActivity).apply {
                    text = "请先在「设备」页通过 6 位配对码绑定孩子设备，激活前孩子端保持安全待机不会锁机。"
                    textSize = 12f
                    setTextColor(0xFF475569.toInt())
                    setPadding(0, px(6), 0, 0)
                })
            }
            bodyBox.addView(empty)
            return
        }

        // 1. 家庭全设备 VIP 套餐
        bodyBox.addView(UiKit.roundedCard(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(12) }
            addView(LinearLayout(this@MembershipActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MembershipActivity).apply {
                    text = "家庭全设备尊享包（最多 5 台）"
                    textSize = 14f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFF0F172A.toInt())
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })
                addView(UiKit.badge(this@MembershipActivity, "多设备省 50%", 0xFFFEF3C7.toInt(), 0xFFB45309.toInt()))
            })
            addView(TextView(this@MembershipActivity).apply {
                text = "¥29.9/月 或 ¥248/年 · 覆盖家中所有手机、平板与电视，同步解锁全部学段离线题包"
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                setPadding(0, px(5), 0, px(10))
            })
            addView(UiKit.pillButton(this@MembershipActivity, "选择家庭全设备套餐", UiKit.PillStyle.PRIMARY, 38) {
                // Family prices are fixed here; the quarterly 80.7 is the same 10% discount the
                // device cards compute, since 29.9 × 3 × 0.9 = 80.73 rounds to 80.7.
                pickDurationSheet("家庭全设备 VIP（最多 5 台）", 29.9, 80.7, 248.0) { months ->
                    pickChannelAndOpenCashier("family", null, months)
                }
            }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(38)) })
        })

        // 2. 单台设备独立开通
        bodyBox.addView(TextView(this).apply {
            text = "单台设备独立开通"
            textSize = 12.5f
            setTypeface(null, Typeface.BOLD)
            setTextColor(0xFF475569.toInt())
            setPadding(0, 0, 0, px(8))
        })

        for (d in devices) {
            val card = UiKit.roundedCard(this).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(10) }
            }
            
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MembershipActivity).apply {
                    text = d.deviceName
                    textSize = 14f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFF0F172A.toInt())
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })
                
                // Maps the server status to a badge label and colors; any status not listed, such
                // as "trialing", gets the pending-payment badge.
                val (txt, bg, fg) = when (d.status) {
                    "active" -> Triple("守护生效中", 0xFFDCFCE7.toInt(), 0xFF15803D.toInt())
                    "provisional_2h" -> Triple("临时放行 2h", 0xFFEFF6FF.toInt(), 0xFF1D4ED8.toInt())
                    "refunded_revoked" -> Triple("已退款停用", 0xFFFEE2E2.toInt(), 0xFFDC2626.toInt())
                    "expired" -> Triple("已到期", 0xFFFEE2E2.toInt(), 0xFFDC2626.toInt())
                    else -> Triple("待付款激活", 0xFFFEF3C7.toInt(), 0xFFB45309.toInt())
                }
                addView(UiKit.badge(this@MembershipActivity, txt, bg, fg))
            })

            // Remaining days are shown only for "active" or "trialing"; every other status shows
            // the standby hint.
            val daysHint = if (d.status == "active" || d.status == "trialing") {
                "剩余 ${d.daysRemaining} 天"
            } else {
                "未激活前孩子端安全待机"
            }
            card.addView(TextView(this).apply {
                text = "单台 ¥${d.monthlyPriceRmb}/月 · $daysHint"
                textSize = 12.5f
                setTextColor(0xFF475569.toInt())
                setPadding(0, px(6), 0, px(10))
            })

            // Only an "active" device gets the tinted renewal button; every other status,
            // including expired or refunded, gets the primary activation button.
            val actionStyle = if (d.status == "active") UiKit.PillStyle.TINTED else UiKit.PillStyle.PRIMARY
            val actionText = if (d.status == "active") "续费延长守护" else "立即付款激活（7天可退）"
            
            card.addView(UiKit.pillButton(this, actionText, actionStyle, 40) {
                // Prices are computed when the button is tapped, from the price on this device
                // card.
                val price1 = d.monthlyPriceRmb
                // 季卡 9 折，保留一位小数
                val price3 = ("%.1f".format(Locale.US, price1 * 3 * 0.9)).toDouble()
                // Yearly price is one of two flat amounts chosen by the monthly price: 9.9 gives
                // 88.0, while 15 or more, for example 19.9, gives 148.0.
                val price12 = if (price1 < 15) 88.0 else 148.0
                pickDurationSheet("为 ${d.deviceName} 激活守护", price1, price3, price12) { months ->
                    pickChannelAndOpenCashier("device", d.deviceId, months)
                }
            }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(40)) })

            bodyBox.addView(card)
        }
    }

    // 时长选择框底抽屉
    private fun pickDurationSheet(title: String, price1: Double, price3: Double, price12: Double, onPicked: (Int) -> Unit) {
        fun px(v: Int) = UiKit.px(this, v)
        // Offers 1, 3 and 12 months with the given prices; amounts are shown through
        // Double.toString, so 248.0 appears as "¥248.0" and 29.9 as "¥29.9".
        UiKit.showBottomSheet(this, title, "7 天内不满意一键全额退 · 24 小时原路到账") { sheetBody, dismissSheet ->
            val options = listOf(
                Triple(1, "1 个月 · 月度体验", "¥$price1"),
                Triple(3, "3 个月 · 季卡 9 折", "¥$price3"),
                Triple(12, "12 个月 · 年卡超值", "¥$price12")
            )
            for ((monthsVal, label, amountTxt) in options) {
                val row = UiKit.roundedCard(this, 0xFFF6F8FC.toInt(), 0, 0, 14, 12).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(8) }
                    // The sheet is dismissed before onPicked runs, so the payment-channel sheet it
                    // opens is not stacked over this one.
                    setOnClickListener {
                        dismissSheet()
                        onPicked(monthsVal)
                    }
                }
                row.addView(TextView(this).apply {
                    text = label
                    textSize = 14f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFF0F172A.toInt())
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })
                row.addView(TextView(this).apply {
                    text = "$amountTxt ›"
                    textSize = 14f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFF1D4ED8.toInt())
                })
                sheetBody.addView(row)
            }
        }
    }

    // 支付通道选择抽屉
    private fun pickChannelAndOpenCashier(scope: String, deviceId: String?, months: Int) {
        fun px(v: Int) = UiKit.px(this, v)
        // Both buttons call goPay with the same scope, device and months; they differ only in the
        // channel string sent to the server, "alipay" or "wechat".
        UiKit.showBottomSheet(this, "选择支付方式", "享随机分钱尾数优惠 · 服务器哨兵自动核销入账") { sheetBody, dismissSheet ->
            sheetBody.addView(UiKit.pillButton(this, "支付宝支付（推荐 · 自动直跳确认）", UiKit.PillStyle.PRIMARY, 46) {
                goPay(dismissSheet, this, scope, deviceId, months, "alipay")
            }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(46)).apply { bottomMargin = px(10) } })
            
            sheetBody.addView(UiKit.pillButton(this, "微信支付（自动存码 · 扫相册秒级核销）", UiKit.PillStyle.SUCCESS, 46) {
                goPay(dismissSheet, this, scope, deviceId, months, "wechat")
            }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(46)) })
        }
    }

    private fun goPay(dismissSheet: () -> Unit, activity: MembershipActivity, scope: String, deviceId: String?, months: Int, channel: String) {
        // The channel sheet closes at once, before the order request runs, so the user cannot tap
        // a channel twice while it is pending.
        dismissSheet()
        thread {
            // createPersonalOrder returns a pair: an order or null, plus an optional error
            // message; it runs on a worker thread and the result is handled on the main thread.
            val (order, err) = activity.api.createPersonalOrder(activity.token, scope, deviceId, months, channel)
            activity.uiHandler.post {
                // A null order shows the server error, or a fallback text when none was given;
                // otherwise the order goes to CashierActivity, and onResume reloads this screen
                // when it returns.
                if (order == null) {
                    Toast.makeText(activity, "创建订单失败：${err ?: "未知错误"}", Toast.LENGTH_SHORT).show()
                } else {
                    UiKit.pushPage(activity, CashierActivity.createIntent(activity, order))
                }
            }
        }
    }

    // ── 第 2 大标签：订单与 7 天退款维度 ──
    private fun renderOrders(orders: List<ParentOrderItem>) {
        fun px(v: Int) = UiKit.px(this, v)
        // Swaps the loading line for the orders list, or for an empty card when the server returns
        // no orders.
        bodyBox.removeAllViews()
        if (orders.isEmpty()) {
            val empty = UiKit.roundedCard(this).apply {
                addView(TextView(this@MembershipActivity).apply {
                    text = "暂无已支付订单记录"
                    textSize = 14f
                    setTextColor(0xFF94A3B8.toInt())
                })
            }
            bodyBox.addView(empty)
            return
        }

        // Only the first 15 orders are drawn, in the order listMyOrders returns them.
        for (o in orders.take(15)) {
            val card = UiKit.roundedCard(this).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(10) }
            }
            
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MembershipActivity).apply {
                    val scopeName = if (o.scope == "family") "家庭全设备" else "单台设备"
                    text = "$scopeName ${o.months}个月 · ¥${"%.2f".format(o.amount)}"
                    textSize = 14.5f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFF0F172A.toInt())
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })

                // Refund state is checked before canRefund, so an order with a requested or
                // completed refund never shows the guarantee badge; the guarantee badge shows
                // guaranteeDaysLeft, for example "(3天)".
                val (lbl, bg, fg) = when {
                    o.refundStatus == "requested" -> Triple("退款处理中", 0xFFFEF3C7.toInt(), 0xFFB45309.toInt())
                    o.refundStatus == "refunded" -> Triple("已退款", 0xFFF1F5F9.toInt(), 0xFF475569.toInt())
                    o.canRefund -> Triple("7天保障中(${o.guaranteeDaysLeft}天)", 0xFFDCFCE7.toInt(), 0xFF15803D.toInt())
                    else -> Triple("生效中", 0xFFEFF6FF.toInt(), 0xFF1D4ED8.toInt())
                }
                addView(UiKit.badge(this@MembershipActivity, lbl, bg, fg))
            })

            // take(10) shows the first ten characters of createdAt, or the whole string when it is
            // shorter. A refunded order with a blank refundReason falls back to a fixed completion
            // text.
            val metaLine = when {
                o.refundStatus == "requested" -> "${o.createdAt.take(10)} · 已提交退款，预计 24 小时内原路转回（权益已回收）"
                o.refundStatus == "refunded" -> "${o.createdAt.take(10)} · ${o.refundReason.ifBlank { "已完成退款" }}"
                else -> "${o.createdAt.take(10)} · ${if (o.canRefund) "不满意可随时申请全额退款" else "已过 7 天无理由保障期"}"
            }
            card.addView(TextView(this).apply {
                text = metaLine
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                // The bottom padding is added only when a refund button follows, so cards without
                // a button do not end with spare space.
                setPadding(0, px(6), 0, if (o.canRefund) px(10) else 0)
            })

            // The refund button depends on canRefund alone, separately from the refund-status
            // checks that choose the badge and meta line.
            if (o.canRefund) {
                card.addView(UiKit.pillButton(this, "不满意 · 申请 7 天全额退款（24h到账）", UiKit.PillStyle.DANGER, 38) {
                    openRefundSheet(o)
                }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(38)) })
            }

            bodyBox.addView(card)
        }
    }

    private fun openRefundSheet(order: ParentOrderItem) {
        fun px(v: Int) = UiKit.px(this, v)
        // The sheet title shows the order amount with two decimals, for example 29.9 shown as
        // "29.90".
        UiKit.showBottomSheet(this, "申请 7 天全额退款（¥${"%.2f".format(order.amount)}）", "提交后设备守护权益将立即停用，退款将在 24 小时内原路转回您的收款账户。") { body, dismissSheet ->
            fun mkInput(hint: String) = EditText(this).apply {
                this.hint = hint
                textSize = 13.5f
                isSingleLine = true
                setBackgroundResource(R.drawable.bg_input)
                setPadding(px(12), px(10), px(12), px(10))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(44)).apply { bottomMargin = px(8) }
            }

            val etAccount = mkInput("收款支付宝账号 / 微信号（必填）")
            val etName = mkInput("收款实名末字（核对防转错）")
            val etReason = mkInput("不满意原因（帮助我们改进）").apply { inputType = android.text.InputType.TYPE_CLASS_TEXT }
            
            body.addView(etAccount)
            body.addView(etName)
            body.addView(etReason)

            // lateinit lets the click lambda turn off the button it is being passed to.
            lateinit var submit: TextView
            submit = UiKit.pillButton(this, "确认提交退款申请", UiKit.PillStyle.DANGER, 44) {
                // Only the account is checked: after trimming it must have at least 3 characters,
                // so "ab" or spaces are refused. Name and reason are sent trimmed even when empty.
                val account = etAccount.text.toString().trim()
                if (account.length < 3) {
                    Toast.makeText(this, "请填写准确的收款账号", Toast.LENGTH_SHORT).show()
                    return@pillButton
                }
                // The refund request runs off the main thread, and its result is posted back
                // through uiHandler before any toast or view change. The button stays off while
                // the request is pending, so repeated taps send one request.
                submit.isEnabled = false
                thread {
                    val (ok, err) = api.requestOrderRefund(token, order.id, etReason.text.toString().trim(), account, etName.text.toString().trim())
                    uiHandler.post {
                        submit.isEnabled = true
                        // On success the sheet closes and loadContent reloads the orders tab so
                        // the new refund state shows. On failure the sheet stays open with its
                        // inputs kept, and a missing server message falls back to a not-eligible
                        // text.
                        if (ok) {
                            dismissSheet()
                            Toast.makeText(this, "退款申请已提交，24 小时内到账", Toast.LENGTH_LONG).show()
                            loadContent()
                        } else {
                            Toast.makeText(this, "申请失败：${err ?: "不满足退款条件"}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            body.addView(submit.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(44)).apply { topMargin = px(6) } })
        }
    }
}
