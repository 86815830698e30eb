/*
 * Bundles a pack with its sample questions; the mastery threshold defaults to 3.
 */
package com.elnotra.parent

data class PackPreviewResult(
    val pack: QuestionPackItem,
    val samples: List<PackSampleQuestion>,
    val masteryThreshold: Int = 3,
)
