/*
 * Holds one sample question's text, answer and explanation; options default to empty and
 * answerIndex to zero.
 */
package com.elnotra.parent

data class QuestionPreview(
    val subject: String,
    val ageBand: String,
    val stem: String,
    val answerText: String,
    val explanation: String,
    val options: List<String> = emptyList(),
    val answerIndex: Int = 0,
)
