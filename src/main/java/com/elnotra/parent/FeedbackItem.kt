/*
 * Immutable feedback record; adminReply and repliedAt are non-nullable, so callers must always
 * supply both.
 */
package com.elnotra.parent

data class FeedbackItem(
    val id: String,
    val category: String,
    val content: String,
    val contact: String,
    val status: String,
    val adminReply: String,
    val createdAt: String,
    val repliedAt: String
)
