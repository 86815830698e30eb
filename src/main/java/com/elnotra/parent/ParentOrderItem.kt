/*
 * Holds one parent order: device, scope, payment channel, months, amount, guarantee window, refund
 * eligibility and status, and creation time.
 */
package com.elnotra.parent

data class ParentOrderItem(
    val id: String,
    val deviceId: String,
    val scope: String,
    val paymentChannel: String,
    val months: Int,
    val amount: Double,
    val guaranteeEndsAt: String,
    val canRefund: Boolean,
    val guaranteeDaysLeft: Int,
    val refundStatus: String,
    val refundReason: String,
    val refundDueAt: String,
    val createdAt: String,
)
