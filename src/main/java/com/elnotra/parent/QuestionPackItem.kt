/*
 * Immutable value holder for one question pack's catalogue details, size in bytes, licensing text,
 * and access, install and update flags.
 */
package com.elnotra.parent

/**
 * As a data class, its equality, hashing and copy cover all seventeen fields.
 */
data class QuestionPackItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val ageBand: String,
    val subject: String,
    val language: String,
    val version: Int,
    val questionCount: Int,
    val sizeBytes: Long,
    val isFreeStarter: Boolean,
    val accessible: Boolean,
    val installed: Boolean,
    val installedVersion: Int,
    val updateAvailable: Boolean,
    val recommendedForChild: Boolean,
    val license: String,
    val attribution: String,
)
