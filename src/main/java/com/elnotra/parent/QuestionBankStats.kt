/*
 * Question bank totals, with counts per subject and per age band, plus a note.
 */
package com.elnotra.parent

data class QuestionBankStats(
    val total: Int,
    val bySubject: Map<String, Int>,
    val byAgeBand: Map<String, Int>,
    val teacherNote: String
)
