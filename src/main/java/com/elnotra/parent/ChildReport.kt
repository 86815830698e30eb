/*
 * Bundles a child's minutes used against a daily cap with quiz counts, accuracy, weak points and
 * trends into one immutable value.
 */
package com.elnotra.parent

/**
 * The subject breakdown and wrong-answer lists default to empty, so callers may leave them out.
 */
data class ChildReport(
    val usedMinutes: Int,
    val dailyCapMinutes: Int,
    val answeredCount: Int,
    val accuracyPercent: Int?,
    val weakPoints: List<WeakPoint>,
    val weekDays: List<DayTrend>,
    val recentRecords: List<QuizRecordItem>,
    val subjectBreakdown: List<SubjectStat> = emptyList(),
    val wrongRecords: List<WrongQuestionItem> = emptyList()
)
