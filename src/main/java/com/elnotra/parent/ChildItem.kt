/*
 * Holds a child's identity with today's usage and quiz figures, defaulting unset counts.
 */
package com.elnotra.parent

data class ChildItem(
    val id: String,
    val nickname: String,
    val ageBand: String,
    val usedMinutes: Int = 0,
    val dailyCapMinutes: Int = 60,
    val answeredCount: Int = 0,
    val accuracyPercent: Int? = null,
)
