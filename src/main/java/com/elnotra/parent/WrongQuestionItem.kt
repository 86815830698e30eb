/*
 * A question record with stem, answer text, explanation and answer time; source defaults to
 * "platform".
 */
package com.elnotra.parent

data class WrongQuestionItem(
    val questionId: String,
    val subject: String,
    val knowledgePoint: String,
    val stem: String,
    val answerText: String,
    val explanation: String,
    val answeredAt: String,
    val source: String = "platform",
)
