/*
 * Holds one blocked question's id, stem, subject, pack and block time.
 */
package com.elnotra.parent

/**
 * Equality and copy cover all five string fields.
 */
data class BlockedQuestionItem(val id: String, val stem: String, val subject: String, val packId: String, val blockedAt: String)
