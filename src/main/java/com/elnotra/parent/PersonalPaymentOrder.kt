/*
 * Holds one payment order's amounts, status, expiry and payment links as an immutable value with
 * generated equality, hashing and copy.
 */
package com.elnotra.parent

data class PersonalPaymentOrder(
    val id: String,
    val shortCode: String,
    val channel: String,
    val baseAmount: Double,
    val payAmount: Double,
    val discountAmount: Double,
    val status: String,
    val expiresAt: String,
    val alipayDirectUrl: String,
    val qrImageUrl: String,
    val sentinelOnline: Boolean,
)
