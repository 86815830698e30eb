/*
 * Groups a pack list with subscription status and overall pack and question totals.
 */
package com.elnotra.parent

data class QuestionPackListResult(
    val packs: List<QuestionPackItem>,
    val subscriptionActive: Boolean,
    val totalPacks: Int,
    val totalQuestions: Int,
)
