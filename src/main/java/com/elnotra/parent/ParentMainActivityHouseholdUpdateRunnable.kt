/*
 * Packages a household snapshot of children, devices, reports keyed by string, tasks, household
 * info, events and a message, so ParentMainActivity.applyHouseholdUpdate can apply it later when
 * this Runnable is run.
 */
package com.elnotra.parent

class ParentMainActivityHouseholdUpdateRunnable(
    private val activity: ParentMainActivity,
    private val children: List<ChildItem>,
    private val devices: List<DeviceItem>,
    private val reportsByChild: Map<String, ChildReport>,
    private val tasks: List<String>,
    private val household: HouseholdInfo,
    private val events: List<EventItem>,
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
            events,
            message
        )
    }
}
