/*
 * Holds one answered question's stem, correctness, input method and answer time; source defaults
 * to "platform".
 */
package com.elnotra.parent

data class QuizRecordItem(
    val stem: String,
    val isCorrect: Boolean,
    val inputMethod: String,
    val answeredAt: String,
    val source: String = "platform",
)
