package com.elnotra.parent

/**
 * Stores the given references without copying, so run() applies whatever these lists and maps hold
 * when it executes.
 */
class ParentMainActivityHouseholdUpdateRunnable(
    private val activity: ParentMainActivity,
    private val children: List<*>,
    private val devices: List<*>,
    private val reportsByChild: Map<*, *>,
    private val tasks: List<*>,
    private val household: HouseholdInfo,
    private val alerts: List<*>,
    private val message: String,
) : Runnable {
    override fun run() {
        ParentMainActivity.applyHouseholdUpdate(
            activity,
            children,
            devices,
            reportsByChild,
            tasks,
            household,
            alerts,
            message
        )
    }
}
