/*
 * Holds one date's total minutes and answered count as plain values.
 */
package com.elnotra.parent

data class DayTrend(
    val date: String,
    val totalMinutes: Int,
    val answeredCount: Int
)
