/*
 * Describes one device with an optional child link, installed apps, today's seconds and status
 * flags; callers must give only the first five fields.
 */
package com.elnotra.parent

data class DeviceItem(
    val id: String,
    val childId: String?,
    val platform: String,
    val brand: String,
    val model: String,
    val lastSeenAt: String = "",
    val installedApps: List<InstalledAppItem> = emptyList(),
    val todayScreenUseSec: Int = 0,
    val todayQuizSec: Int = 0,
    val todayTotalScreenSec: Int = 0,
    val todayManagedSec: Int = 0,
    val overlayGranted: Boolean? = null,
    val usageStatsGranted: Boolean? = null,
    val accessibilityGranted: Boolean? = null,
    val deviceOwnerActive: Boolean? = null,
    val lockedNow: Boolean = false
)
