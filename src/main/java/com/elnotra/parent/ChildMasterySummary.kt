package com.elnotra.parent

/** 儿童掌握度汇总(总览) */
data class ChildMasterySummary(
    val childId: String,
    val masteryCorrectThreshold: Int,
    val masteredTotal: Int,
    val totalTracked: Int,
    val items: List<MasteryItem>
)
