/*
 * Holds one question linked to a child by childId, with its options, answer index and explanation.
 */
package com.elnotra.parent

data class CustomQuestionItem(
    val id: String,
    val childId: String,
    val subject: String,
    val knowledgePoint: String,
    val stem: String,
    val options: List<String>,
    val answerIndex: Int,
    val explanation: String
)
