// Test-only: the one way to make an order or a subscription paid in the billing stand-in.
package com.elnotra.parent.stub

/** For tests only (no HTTP route does this): marks a personal order paid and grants what it bought. */
fun BillingStub.markOrderPaidForTest(orderId: String): Boolean = synchronized(s.lock) {
    val o = orders[orderId] ?: return false
    if (o.paidAt != null) return true
    val now = s.now(); o.paidAt = now
    o.json.put("status", "paid").put("paidAt", now.iso()).put("guaranteeEndsAt", now.plusDays(7).iso())
    val days = 30L * o.json.optInt("months", 1)
    if (o.json.optString("scope") == "family") o.hh.familyPaidUntil = maxOf(o.hh.familyPaidUntil ?: now, now).plusDays(days)
    else s.devices[o.json.optString("deviceId")]?.let { markSubscriptionPaidForTest(it.id, days.toInt()) }
    s.event(o.hh, "order_paid", "billing", "订单 ${o.json.optString("shortCode")} 已到账")
    true
}

/** For tests only (no HTTP route does this): makes a bound device's subscription active for [days] days. */
fun BillingStub.markSubscriptionPaidForTest(deviceId: String, days: Int = 30): Boolean = synchronized(s.lock) {
    val d = s.devices[deviceId] ?: return false
    val now = s.now()
    d.paidUntil = maxOf(d.paidUntil ?: now, now).plusDays(days.toLong()); d.revoked = false
    true
}
