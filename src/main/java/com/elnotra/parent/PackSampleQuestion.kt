/*
 * Describes one sample question with its options and answer index; stemHash, correctCount and
 * mastered default to empty, 0 and false.
 */
package com.elnotra.parent

data class PackSampleQuestion(
    val id: String,
    val subject: String,
    val knowledgePoint: String,
    val stem: String,
    val options: List<String>,
    val answerIndex: Int,
    val explanation: String,
    val blocked: Boolean,
    val stemHash: String = "",
    val correctCount: Int = 0,
    val mastered: Boolean = false,
)
