/*
 * Immutable per-device subscription record; refundGuaranteeEligible defaults to true when omitted.
 */
package com.elnotra.parent

data class DeviceSubscription(
    val deviceId: String,
    val deviceName: String,
    val status: String,
    val daysRemaining: Int,
    val monthlyPriceRmb: Double,
    val refundGuaranteeEligible: Boolean = true
)
