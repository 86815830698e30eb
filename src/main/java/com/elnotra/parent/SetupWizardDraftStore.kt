/*
 * Persists the setup wizard's progress in private SharedPreferences so that a half-finished setup
 * can be resumed. save writes a draft and marks it active, and load reads it back with the same
 * defaults and step clamping. markCompleted or clearDraft ends the draft by deactivating it and
 * removing its step, child and device keys. The age band key survives both, and the
 * rules-confirmed flag, set only by markCompleted, is never cleared here.
 */
package com.elnotra.parent

import android.content.Context

object SetupWizardDraftStore {
    private const val PREFS_NAME = "elnotra_setup_wizard"
    private const val KEY_ACTIVE = "active"
    private const val KEY_STEP = "step"
    private const val KEY_CHILD_ID = "child_id"
    private const val KEY_CHILD_NAME = "child_name"
    private const val KEY_AGE_BAND = "age_band"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_RULES_CONFIRMED = "rules_confirmed"

    /**
     * Blank strings read back as null, which undoes the orEmpty in save; a missing or out-of-range
     * step becomes a value in 1..3, so a stored 7 loads as 3.
     */
    fun load(context: Context): SetupWizardDraft {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return SetupWizardDraft(
            active = p.getBoolean(KEY_ACTIVE, false),
            step = p.getInt(KEY_STEP, 1).coerceIn(1, 3),
            childId = p.getString(KEY_CHILD_ID, null)?.takeIf { it.isNotBlank() },
            childName = p.getString(KEY_CHILD_NAME, null)?.takeIf { it.isNotBlank() },
            ageBand = p.getString(KEY_AGE_BAND, "4-6") ?: "4-6",
            deviceId = p.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() },
            deviceName = p.getString(KEY_DEVICE_NAME, null)?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Every save forces active to true and writes through apply, which is asynchronous.
     */
    fun save(
        context: Context,
        step: Int,
        childId: String?,
        childName: String?,
        ageBand: String,
        deviceId: String? = null,
        deviceName: String? = null,
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putInt(KEY_STEP, step.coerceIn(1, 3))
            .putString(KEY_CHILD_ID, childId.orEmpty())
            .putString(KEY_CHILD_NAME, childName.orEmpty())
            .putString(KEY_AGE_BAND, ageBand.ifBlank { "4-6" })
            .putString(KEY_DEVICE_ID, deviceId.orEmpty())
            .putString(KEY_DEVICE_NAME, deviceName.orEmpty())
            .apply()
    }

    /**
     * Unlike clearDraft, this also records that the rules were confirmed, which
     * hasConfirmedRulesOnce reports afterwards.
     */
    fun markCompleted(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, false)
            .putBoolean(KEY_RULES_CONFIRMED, true)
            .remove(KEY_STEP)
            .remove(KEY_CHILD_ID)
            .remove(KEY_CHILD_NAME)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_NAME)
            .apply()
    }

    fun clearDraft(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_STEP)
            .remove(KEY_CHILD_ID)
            .remove(KEY_CHILD_NAME)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_NAME)
            .apply()
    }

    /**
     * Stays false until markCompleted has run at least once.
     */
    fun hasConfirmedRulesOnce(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_RULES_CONFIRMED, false)
}
