// Stand-in for the billing side of the parent API server. It never takes money and answers unpaid: personal orders stay
// "pending_pay" on every poll (the order list holds paid orders only), mark-paid only records the claim (provisionalGranted false), subscriptions stay
// "pending_payment", subscription checkout is refused and paid packs stay locked. The order QR image is a blank PNG
// made in code. Only tests may make something paid, by code that lies among the tests (src/test/.../stub/PaidForTest.kt).
package com.elnotra.parent.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.OffsetDateTime
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * Holds personal orders in an insertion-ordered map keyed by order id, each tied to its household,
 * and adds the billing routes to the shared ParentApiStub, whose init calls register. Handlers
 * read and change state kept on the parent stub, such as a device's paidUntil and revoked flags
 * and the household's familyPaidUntil, and they log through its event call. Each time an order is
 * read, orderJson adds canRefund and guaranteeDaysLeft to the stored order JSON; an order paid two
 * days ago shows 5 days left. Three device months cost 19.9 times 3 times 0.9 = 53.73, which
 * rounds to 53.7 against a base of 59.7, giving a discount of 6.0.
 */
class BillingStub(internal val s: ParentApiStub) {
    class Order(val id: String, val hh: Household, val json: JSONObject) {
        var paidAt: OffsetDateTime? = null
    }

    internal val orders = LinkedHashMap<String, Order>()
    private val devicePrice = 19.9
    private val familyPrice = 29.9

    fun subscriptionActive(hh: Household): Boolean = hh.familyPaidUntil?.isAfter(s.now()) == true ||
        s.devices.values.any { it.hh === hh && !it.revoked && it.paidUntil?.isAfter(s.now()) == true }

    fun dropHousehold(hh: Household) { orders.values.removeAll { it.hh === hh } }

    private fun orderJson(o: Order): JSONObject {
        val paid = o.paidAt
        val left = paid?.let { 7 - Duration.between(it, s.now()).toDays().toInt() } ?: 0
        return o.json.copy().put("canRefund", paid != null && left > 0 && o.json.optString("refundStatus") == "none")
            .put("guaranteeDaysLeft", maxOf(0, left))
    }

    private fun order(r: Req, id: String) = orders[id]?.takeIf { it.hh === r.hh } ?: throw ApiError(404, "ORDER_NOT_FOUND")

    private fun blankPng(): ByteArray {
        val img = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 120) for (y in 0 until 120) img.setRGB(x, y, if (x < 4 || y < 4 || x > 115 || y > 115) 0x999999 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun register() {
        s.route("GET", "/api/v1/subscriptions") { r ->
            val now = s.now()
            jo("familyActive" to (r.hh.familyPaidUntil?.isAfter(now) == true), "subscriptions" to s.devices.values.filter { it.hh === r.hh }.map { d ->
                val until = listOfNotNull(d.paidUntil, r.hh.familyPaidUntil).maxOrNull()
                val status = when {
                    d.revoked -> "refunded_revoked"
                    until == null -> "pending_payment"
                    until.isAfter(now) -> "active"
                    else -> "expired"
                }
                jo("deviceId" to d.id, "deviceName" to d.name, "status" to status, "monthlyPriceRmb" to devicePrice,
                    "daysRemaining" to if (status == "active") Duration.between(now, until).toDays().toInt() else 0,
                    "refundGuaranteeEligible" to !d.revoked)
            })
        }
        s.route("POST", "/api/v1/subscriptions/checkout") { r ->
            val dev = r.str("deviceId")
            if (dev.isNotEmpty() && s.devices[dev]?.hh !== r.hh) throw ApiError(404, "DEVICE_NOT_FOUND")
            throw ApiError(402, "PAYMENT_REQUIRED")
        }
        s.route("GET", "/api/v1/orders") { r -> jo("orders" to orders.values.filter { it.hh === r.hh && it.paidAt != null }.reversed().map(::orderJson)) }
        s.route("POST", "/api/v1/payments/personal-order") { r ->
            if (!r.me.can(r.me.canPay)) throw ApiError(403, "PERMISSION_DENIED")
            val scope = r.str("scope").ifEmpty { "device" }; val months = r.body.optInt("months", 1)
            val channel = r.str("channel").ifEmpty { "alipay" }; val dev = r.str("deviceId")
            if (scope !in setOf("device", "family")) throw ApiError(400, "INVALID_SCOPE")
            if (months !in 1..24) throw ApiError(400, "INVALID_MONTHS")
            if (scope == "device" && s.devices[dev]?.hh !== r.hh) throw ApiError(404, "DEVICE_NOT_FOUND")
            val monthly = if (scope == "family") familyPrice else devicePrice
            val base = round2(monthly * months)
            // The prices MembershipActivity's duration sheet shows: 3 months at 10% off, 12 months at a fixed yearly price.
            val pay = when (months) {
                3 -> Math.round(monthly * 3 * 0.9 * 10) / 10.0
                12 -> if (scope == "family") 248.0 else if (monthly < 15) 88.0 else 148.0
                else -> base
            }
            val discount = round2(base - pay)
            val id = s.nextId("ord_"); val now = s.now()
            val json = jo("id" to id, "shortCode" to s.randomDigits(6), "deviceId" to (if (scope == "device") dev else ""), "scope" to scope,
                "channel" to channel, "paymentChannel" to channel, "months" to months, "baseAmount" to base, "discountAmount" to discount,
                "payAmount" to pay, "amount" to pay, "status" to "pending_pay",
                "expiresAt" to now.plusMinutes(30).iso(), "createdAt" to now.iso(), "guaranteeEndsAt" to "",
                "refundStatus" to "none", "refundReason" to "", "refundDueAt" to "", "paidClaims" to 0)
            orders[id] = Order(id, r.hh, json)
            s.event(r.hh, "order_created", "billing", "已创建订单 ${json.getString("shortCode")}，待付款 ¥${json.getDouble("payAmount")}")
            jo("order" to json, "alipayDirectUrl" to "", "qrImageUrl" to "/api/v1/payments/personal-orders/$id/qr.png", "sentinelOnline" to false)
        }
        s.route("GET", "/api/v1/payments/personal-orders/{id}") { r -> jo("order" to orderJson(order(r, r.groups[0])), "sentinelOnline" to false) }
        s.route("POST", "/api/v1/payments/personal-orders/{id}/mark-paid") { r ->
            val o = order(r, r.groups[0])
            o.json.put("paidClaims", o.json.optInt("paidClaims") + 1).put("paidClaimNote", r.str("note")).put("paidClaimAt", s.now().iso())
            s.event(r.hh, "order_paid_claimed", "billing", "已提交订单 ${o.json.optString("shortCode")} 的付款确认，等待核实")
            jo("ok" to true, "status" to o.json.optString("status"), "provisionalGranted" to false)
        }
        // No token: ParentApiClient.fetchBitmap sends none. The order id in the path is the only key.
        s.route("GET", "/api/v1/payments/personal-orders/{id}/qr.png", auth = false) { r ->
            orders[r.groups[0]] ?: throw ApiError(404, "ORDER_NOT_FOUND")
            Resp(200, blankPng(), "image/png")
        }
        s.route("POST", "/api/v1/orders/{id}/refund-request") { r ->
            val o = order(r, r.groups[0])
            if (r.str("reason").isEmpty()) throw ApiError(400, "REASON_REQUIRED")
            if (o.paidAt == null) throw ApiError(409, "ORDER_NOT_PAID")
            if (o.json.optString("refundStatus") != "none") throw ApiError(409, "REFUND_ALREADY_REQUESTED")
            if (!orderJson(o).optBoolean("canRefund")) throw ApiError(409, "GUARANTEE_EXPIRED")
            o.json.put("refundStatus", "requested").put("refundReason", r.str("reason")).put("refundDueAt", s.now().plusHours(24).iso())
                .put("payoutAccount", r.str("payoutAccount")).put("payoutNameHint", r.str("payoutNameHint"))
            if (o.json.optString("scope") == "family") o.hh.familyPaidUntil = null else s.devices[o.json.optString("deviceId")]?.revoked = true
            s.event(r.hh, "refund_requested", "billing", "订单 ${o.json.optString("shortCode")} 已申请退款，权益已回收", "warning")
            jo("ok" to true, "order" to orderJson(o))
        }
    }
}
