package com.elnotra.parent

import android.os.Looper
import com.elnotra.parent.stub.markOrderPaidForTest
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CashierActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Lets the 2.5 s poll fire and waits until its answer has scheduled the next poll. */
    private fun pollOnce() {
        looper.idleFor(Duration.ofMillis(2600))
        val after = SystemClock.uptimeMillis()
        StubSession.idleUntil { looper.nextScheduledTaskTime.toMillis() > after || ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun pollsStayUnpaidAndClaimGrantsNothing() {
        val token = StubSession.signIn()
        val order = StubSession.api.createPersonalOrder(token, "family", null, 1, "alipay").first!!
        val a = Robolectric.buildActivity(CashierActivity::class.java,
            CashierActivity.createIntent(RuntimeEnvironment.getApplication(), order)).setup().get()
        assertNotNull(a.root.findText("¥29.90"))
        assertNotNull(a.root.findText("打开支付宝直达付款 ¥29.90"))
        pollOnce()
        pollOnce()
        assertFalse(a.isFinishing)
        assertEquals("pending_pay", StubSession.api.pollPersonalOrderStatus(token, order.id)!!.first)

        expectToast("已登记付款，正在等待哨兵自动核销（金额需为 ¥29.90）") { a.root.clickText("我已付款，立即核对入账") }
        assertFalse(a.isFinishing)
        assertEquals("pending_pay", StubSession.api.pollPersonalOrderStatus(token, order.id)!!.first)
        val phone = RuntimeEnvironment.getApplication().getSharedPreferences("elnotra_parent", 0).getString("phone", null)
        assertNull(StubSession.server.accounts[phone]!!.hh.familyPaidUntil)
        ShadowToast.reset()

        // Paid set in the stub's state by the test; the next poll closes the cashier.
        StubSession.server.billing.markOrderPaidForTest(order.id)
        pollOnce()
        StubSession.idleUntil { a.isFinishing }
        assertEquals("支付成功！守护已激活（享 7 天不满意全额退）", ShadowToast.getTextOfLatestToast())
    }
}
