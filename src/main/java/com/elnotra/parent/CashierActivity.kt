/*
 * Shows a checkout screen for one personal payment order: it reads the order fields from intent
 * extras and builds a card with the exact amount, a QR image fetched off the main thread and a
 * status line. It also offers buttons to open the payment app or report payment by hand. A
 * self-reposting runnable polls the order status on a worker thread and posts each result back
 * through the main-looper handler. The isStopped flag is shared by the poller, the manual-report
 * button and onDestroy, and once it is set, pending poll results are ignored. Callers build the
 * launching intent with createIntent so the extra keys match what onCreate reads.
 */
package com.elnotra.parent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * 安全支付收银台页 - 支持支付宝 / 微信，展示收款码并轮询订单支付状态
 */
class CashierActivity : AppCompatActivity() {

    /**
     * Every background result is posted through this handler, so view updates and changes to
     * isStopped happen on the main thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Checked both before a poll starts and again before its result is used, because a network
     * call can finish after the order settles or the page is destroyed.
     */
    private var isStopped = false

    /**
     * Assigned in onCreate from the stored session; the first poll is posted at the end of
     * onCreate, so the runnable never reads it before assignment.
     */
    private lateinit var api: ParentApiClient
    private var token = ""
    
    private var orderId = ""
    private lateinit var tvPollStatus: TextView
    /**
     * Stays null until the QR fetch completes, and stays null if the fetch returns nothing; the
     * save steps in the button handler are skipped while it is null.
     */
    private var loadedBitmap: Bitmap? = null

    /**
     * Each run makes one status request on a worker thread and then acts on the main thread:
     * "paid" stops polling and closes the page, and "expired" shows a red notice. Any other value,
     * including a null result, schedules the next run.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (isStopped) return
            thread {
                val statusRes = api.pollPersonalOrderStatus(token, orderId)
                uiHandler.post {
                    if (isStopped) return@post
                    if (statusRes?.first == "paid") {
                        isStopped = true
                        Toast.makeText(this@CashierActivity, "支付成功！守护已激活（享 7 天不满意全额退）", Toast.LENGTH_LONG).show()
                        UiKit.popPage(this@CashierActivity)
                    } else if (statusRes?.first == "expired") {
                        tvPollStatus.text = "● 订单已超时释放尾数，请返回重新下单"
                        tvPollStatus.setTextColor(0xFFDC2626.toInt())
                    } else {
                        // Only this branch reposts, so polling ends after either a paid or an
                        // expired result.
                        uiHandler.postDelayed(this, 2500)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the activity finishes before any content view is set, and the elvis
        // return ends onCreate early.
        val sess = UiKit.readSession(this) ?: return finish()
        token = sess.first
        api = sess.second

        // The order id is required because both polling and the manual report send it; a missing
        // extra closes the page.
        orderId = intent.getStringExtra("orderId") ?: return finish()
        val shortCode = intent.getStringExtra("shortCode") ?: ""
        val channel = intent.getStringExtra("channel") ?: "alipay"
        // Falls back to 19.9 when the extra is absent.
        val payAmount = intent.getDoubleExtra("payAmount", 19.9)
        val discountAmount = intent.getDoubleExtra("discountAmount", 0.0)
        val qrImageUrl = intent.getStringExtra("qrImageUrl") ?: ""
        val rawAlipayDirectUrl = intent.getStringExtra("alipayDirectUrl") ?: ""
        val sentinelOnline = intent.getBooleanExtra("sentinelOnline", false)

        val isAlipay = channel == "alipay"
        // Formats to two decimals, so 19.9 becomes "19.90". The same string is shown, copied and
        // quoted in every toast, so all of them agree.
        val exactAmtStr = "%.2f".format(payAmount)

        val scaffold = UiKit.createPageScaffold(this, if (isAlipay) "支付宝安全收银台" else "微信支付安全收银台")
        setContentView(scaffold.root)

        val dp = { v: Int -> UiKit.px(this, v) }

        val mainCard = UiKit.roundedCard(this, padH = 20, padV = 20).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
        mainCard.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) }

        mainCard.addView(UiKit.badge(
            this, 
            "订单号 $shortCode · 7 天可退保障", 
            if (isAlipay) 0xFFEFF6FF.toInt() else 0xFFDCFCE7.toInt(),
            if (isAlipay) 0xFF1D4ED8.toInt() else 0xFF15803D.toInt()
        ))

        val tvAmt = TextView(this)
        tvAmt.text = "¥$exactAmtStr"
        tvAmt.textSize = 32f
        tvAmt.setTypeface(null, android.graphics.Typeface.BOLD)
        tvAmt.setTextColor(0xFF0F172A.toInt())
        tvAmt.setPadding(0, dp(8), 0, dp(4))
        // Tapping the amount copies exactly exactAmtStr to the clipboard.
        tvAmt.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("PayAmount", exactAmtStr))
            Toast.makeText(this, "已复制精准金额 $exactAmtStr", Toast.LENGTH_SHORT).show()
        }
        mainCard.addView(tvAmt)

        // The hint is added only for a positive discount; for example, 1.5 renders as "¥1.50".
        val amtHint = if (discountAmount > 0) "（已为您随机立减 ¥${"%.2f".format(discountAmount)}）" else ""
        mainCard.addView(TextView(this).apply {
            text = "请严格按 ¥$exactAmtStr 付款$amtHint\n点金额可一键复制，系统自动对账秒级入账"
            textSize = 12f
            gravity = android.view.Gravity.CENTER
            setTextColor(0xFFDC2626.toInt())
            setLineSpacing(4f, 1.0f)
            setPadding(0, 0, 0, dp(14))
        })

        val ivQr = ImageView(this)
        val qrPx = dp(220)
        ivQr.layoutParams = LinearLayout.LayoutParams(qrPx, qrPx).apply { bottomMargin = dp(14) }
        ivQr.setBackgroundColor(0xFFF6F8FC.toInt())
        ivQr.scaleType = ImageView.ScaleType.FIT_CENTER
        mainCard.addView(ivQr)

        tvPollStatus = TextView(this).apply {
            text = if (sentinelOnline)
                "● 服务器哨兵在线监听中，付款后 3–10 秒自动激活…"
            else
                "● 哨兵暂未接入，付完可点下方「我已付款」先放行 2 小时临时守护"
            textSize = 12f
            gravity = android.view.Gravity.CENTER
            setTextColor(0xFF475569.toInt())
            setLineSpacing(4f, 1.0f)
        }
        mainCard.addView(tvPollStatus)

        scaffold.content.addView(mainCard)

        // If fetchBitmap returns null, the image view keeps only its light background.
        thread {
            val bmp = api.fetchBitmap(qrImageUrl)
            uiHandler.post {
                loadedBitmap = bmp
                if (bmp != null) ivQr.setImageBitmap(bmp)
            }
        }

        scaffold.content.addView(UiKit.pillButton(
            this, 
            if (isAlipay) "打开支付宝直达付款 ¥$exactAmtStr" else "保存收款码并打开微信",
            if (isAlipay) UiKit.PillStyle.PRIMARY else UiKit.PillStyle.SUCCESS,
            46
        ) {
            // The amount is copied before either branch runs, so it is on the clipboard even when
            // no payment app opens.
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("PayAmount", exactAmtStr))

            if (isAlipay) {
                // 优先通过直达链接唤起支付宝，失败时保存收款码并打开支付宝
                var launched = false
                // The direct link is tried first; runCatching counts any exception from
                // startActivity, such as no matching handler, as a failed launch.
                if (rawAlipayDirectUrl.isNotBlank()) {
                    launched = runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rawAlipayDirectUrl)))
                    }.isSuccess
                }
                // This fallback runs only when there was no direct link or the link failed to
                // start an activity.
                if (!launched) {
                    loadedBitmap?.let { UiKit.saveBitmapToGallery(this, it, "elnotra_alipay_$shortCode") }
                    val openedAlipay = runCatching {
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity, so the custom URI scheme is tried instead; if that
                        // also throws, openedAlipay is false.
                        val launchIntent = packageManager.getLaunchIntentForPackage("com.eg.android.AlipayGphone")
                        if (launchIntent != null) {
                            startActivity(launchIntent)
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?saId=10000007")))
                        }
                    }.isSuccess
                    
                    val toastMsg = if (openedAlipay) {
                        "已复制金额并保存收款码，请扫相册付款 ¥$exactAmtStr"
                    } else {
                        "未检测到支付宝，请使用上方二维码扫码"
                    }
                    Toast.makeText(this@CashierActivity, toastMsg, Toast.LENGTH_LONG).show()
                }
            } else {
                // This is false when the bitmap has not loaded yet or when the save call reports
                // false.
                val saved = loadedBitmap?.let { UiKit.saveBitmapToGallery(this, it, "elnotra_wechat_$shortCode") } ?: false
                val openedWechat = runCatching {
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.tencent.mm")
                    if (launchIntent != null) {
                        startActivity(launchIntent)
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")))
                    }
                }.isSuccess

                // Chooses the toast by outcome: saved and opened, saved only, or neither, in which
                // case the user is told to take a screenshot.
                val toastMsg = if (saved && openedWechat) {
                    "已保存微信收款码并复制金额，请点扫一扫→相册选图付 ¥$exactAmtStr"
                } else if (saved) {
                    "已保存微信收款码到相册，请打开微信扫码付 ¥$exactAmtStr"
                } else {
                    "请长按截图使用微信扫码付款 ¥$exactAmtStr"
                }
                Toast.makeText(this@CashierActivity, toastMsg, Toast.LENGTH_LONG).show()
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(46)).apply { bottomMargin = dp(10) } })

        // Sends the manual payment report on a worker thread. A false first value shows a retry
        // toast, and a true second value stops polling and closes the page. Otherwise the page
        // stays open and polling continues.
        scaffold.content.addView(UiKit.pillButton(this, "我已付款，立即核对入账", UiKit.PillStyle.TINTED, 44) {
            thread {
                val res = api.markPersonalOrderPaid(token, orderId)
                uiHandler.post {
                    if (!res.first) {
                        Toast.makeText(this@CashierActivity, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    } else if (res.second) {
                        isStopped = true
                        Toast.makeText(this@CashierActivity, "已先行放行 2 小时临时守护，核销后自动转正式", Toast.LENGTH_LONG).show()
                        UiKit.popPage(this@CashierActivity)
                    } else {
                        Toast.makeText(this@CashierActivity, "已登记付款，正在等待哨兵自动核销（金额需为 ¥$exactAmtStr）", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(44)) })

        // The first poll starts 2.5 seconds after the page is built, and later polls follow the
        // same interval.
        uiHandler.postDelayed(pollRunnable, 2500)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { UiKit.popPage(this) }

    /**
     * Setting the flag before removing the queued runnable makes any poll already running on a
     * worker thread discard its posted result.
     */
    override fun onDestroy() {
        isStopped = true
        uiHandler.removeCallbacks(pollRunnable)
        super.onDestroy()
    }

    companion object {
        /**
         * The extra keys written here must stay identical to the ones onCreate reads, or those
         * values fall back to their defaults.
         */
        fun createIntent(context: Context, order: PersonalPaymentOrder): Intent {
            return Intent(context, CashierActivity::class.java).apply {
                putExtra("orderId", order.id)
                putExtra("shortCode", order.shortCode)
                putExtra("channel", order.channel)
                putExtra("payAmount", order.payAmount)
                putExtra("discountAmount", order.discountAmount)
                putExtra("qrImageUrl", order.qrImageUrl)
                putExtra("alipayDirectUrl", order.alipayDirectUrl)
                putExtra("sentinelOnline", order.sentinelOnline)
            }
        }
    }
}
