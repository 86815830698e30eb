/*
 * Covers the membership screen's two tabs, chosen by the "tab" extra: 0 for guard plans per bound
 * device, 1 for the parent's orders and refunds. Orders are created through the stub API. Where a
 * paid order is needed, it is marked paid in the stub's billing state before the screen opens. The
 * last test checks that a tab switch made while replies are pending shows only the tab finally
 * chosen.
 */
package com.elnotra.parent

import android.content.Intent
import android.view.View
import com.elnotra.parent.stub.markOrderPaidForTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Marks a stub order paid by setting the stub's state directly; no HTTP path does this. */
@RunWith(RobolectricTestRunner::class)
class MembershipActivityTest {
    private fun open(tab: Int) = Robolectric.buildActivity(MembershipActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MembershipActivity::class.java).putExtra("tab", tab)).setup().get()

    @Test
    fun planForBoundDeviceCreatesOrderForCashier() {
        val token = StubSession.signIn()
        val child = StubSession.api.createChildReturning(token, "小明", "7-9")!!
        assertTrue(StubSession.api.bindDevice(token, "345678", child.id).first)
        val a = open(0)
        // The device name is what the stub reports for the bound code, and its card shows as
        // awaiting payment.
        StubSession.idleUntil { a.root.findText("海信 Vidaa 55E3") != null }
        assertNotNull(a.root.findText("待付款激活"))
        assertNotNull(a.root.findText("单台 ¥19.9/月 · 未激活前孩子端安全待机"))
        a.root.clickText("立即付款激活（7天可退）")
        assertNotNull(sheetRoot().findText("为 海信 Vidaa 55E3 激活守护"))
        // The quarterly option costs 19.9 × 3 × 0.9 = 53.73, shown as ¥53.7 and passed to the
        // cashier as 53.7; the tappable option below is the parent of its text.
        assertNotNull(sheetRoot().findText("¥53.7 ›"))
        (sheetRoot().findText("3 个月 · 季卡 9 折")!!.parent as View).performClick()
        sheetRoot().clickText("微信支付（自动存码 · 扫相册秒级核销）")
        // Waits because the order is created by a server call before the cashier opens.
        StubSession.idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val cashier = shadowOf(a).nextStartedActivity
        assertEquals(CashierActivity::class.java.name, cashier.component!!.className)
        assertEquals("wechat", cashier.getStringExtra("channel"))
        assertEquals(53.7, cashier.getDoubleExtra("payAmount", 0.0), 0.001)
        // The order exists but stays pending, and unpaid orders are not in the order list.
        assertEquals("pending_pay", StubSession.api.pollPersonalOrderStatus(token, cashier.getStringExtra("orderId")!!)!!.first)
        assertTrue(StubSession.api.listMyOrders(token).isEmpty())
    }

    @Test
    fun paidOrderShowsGuaranteeAndTakesRefundRequest() {
        val token = StubSession.signIn()
        val order = StubSession.api.createPersonalOrder(token, "family", null, 1, "alipay").first!!
        StubSession.server.billing.markOrderPaidForTest(order.id)
        // A second, 12-month order costing 248.0 is created but left unpaid, so it must not appear
        // in the list below.
        assertEquals(248.0, StubSession.api.createPersonalOrder(token, "family", null, 12, "alipay").first!!.payAmount, 0.001)
        val a = open(1)
        StubSession.idleUntil { a.root.findText("家庭全设备 1个月 · ¥29.90") != null }
        // Only the paid one-month order is listed.
        assertNull(a.root.findText("家庭全设备 12个月"))
        assertNotNull(a.root.findText("7天保障中(7天)"))
        assertNotNull(a.root.findText("不满意可随时申请全额退款"))
        a.root.clickText("不满意 · 申请 7 天全额退款（24h到账）")
        val sheet = sheetRoot()
        assertNotNull(sheet.findText("申请 7 天全额退款（¥29.90）"))
        val account = sheet.editWithHint("收款支付宝账号 / 微信号（必填）")
        // A padded, too-short account is refused before submitting.
        account.setText(" ab ")
        expectToast("请填写准确的收款账号") { sheet.clickText("确认提交退款申请") }
        account.setText("parent@example.com")
        sheet.editWithHint("收款实名末字（核对防转错）").setText("明")
        sheet.editWithHint("不满意原因（帮助我们改进）").setText("孩子用不上")
        expectToast("退款申请已提交，24 小时内到账") { sheet.clickText("确认提交退款申请") }
        StubSession.idleUntil { a.root.findText("退款处理中") != null }
        assertNotNull(a.root.findText("已提交退款，预计 24 小时内原路转回（权益已回收）"))
        val listed = StubSession.api.listMyOrders(token).single()
        // After the request the order records it and can no longer be refunded.
        assertEquals("requested" to false, listed.refundStatus to listed.canRefund)
    }

    @Test
    fun lateReplyOfTheLeftTabIsDropped() {
        val token = StubSession.signIn()
        StubSession.server.billing.markOrderPaidForTest(StubSession.api.createPersonalOrder(token, "family", null, 1, "alipay").first!!.id)
        val a = open(0)
        // Waits for tab 0 to finish loading its no-device state.
        StubSession.idleUntil { a.root.findText("暂未绑定受控设备") != null }
        // The orders reply can come back after the plans reply.
        StubSession.tapWhileServerHeld({ a.root.clickText("我的订单与退款") }, { a.root.clickText("守护套餐") })
        // After both replies, tab 0's content remains and the orders reply has not replaced it.
        assertNotNull(a.root.findText("暂未绑定受控设备"))
        assertNull(a.root.findText("家庭全设备 1个月"))
    }
}
