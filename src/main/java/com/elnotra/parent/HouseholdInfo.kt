/*
 * Household snapshot; activeInviteCode may be null, and memberDetails defaults to empty.
 */
package com.elnotra.parent

data class HouseholdInfo(
    val householdId: String,
    val members: List<String>,
    val activeInviteCode: String?,
    val memberDetails: List<HouseholdMember> = emptyList()
)
