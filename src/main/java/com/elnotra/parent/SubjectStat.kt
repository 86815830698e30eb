/*
 * Answer totals for one subject, with its correct count and accuracy.
 */
package com.elnotra.parent

data class SubjectStat(
    val subject: String,
    val total: Int,
    val correct: Int,
    val accuracy: Double,
)
