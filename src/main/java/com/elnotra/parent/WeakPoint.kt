/*
 * Error counts for one knowledge point; subject defaults to "general".
 */
package com.elnotra.parent

data class WeakPoint(
    val knowledgePoint: String,
    val total: Int,
    val wrong: Int,
    val errorRate: Double,
    val subject: String = "general",
)
