/*
 * Member entry with permission flags: rule editing allowed by default, unbinding and paying not.
 */
package com.elnotra.parent

data class HouseholdMember(
    val id: String,
    val phone: String,
    val isPrimary: Boolean,
    val isSelf: Boolean,
    val canEditRules: Boolean = true,
    val canUnbind: Boolean = false,
    val canPay: Boolean = false
)
