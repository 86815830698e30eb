/*
 * Holds a per-stem count and mastered flag, along with its subject, pack and last question id.
 */
package com.elnotra.parent

data class MasteryItem(
    val stemHash: String,
    val count: Int,
    val mastered: Boolean,
    val stem: String,
    val subject: String,
    val packId: String,
    val lastQuestionId: String,
)
