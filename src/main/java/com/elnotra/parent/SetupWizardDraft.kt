/*
 * Immutable snapshot of an in-progress setup wizard, as read back from storage.
 */
package com.elnotra.parent

data class SetupWizardDraft(
    val active: Boolean,
    val step: Int,
    val childId: String?,
    val childName: String?,
    val ageBand: String,
    val deviceId: String?,
    val deviceName: String?,
)
