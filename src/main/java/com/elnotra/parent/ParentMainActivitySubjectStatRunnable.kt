/*
 * Defers ParentMainActivity.showSubjectStat for one subject statistic, holding its container,
 * ratio and index until this Runnable is run.
 */
package com.elnotra.parent

import android.widget.FrameLayout

class ParentMainActivitySubjectStatRunnable(
    private val container: FrameLayout,
    private val stat: SubjectStat,
    private val activity: ParentMainActivity,
    private val ratio: Float,
    private val index: Int,
) : Runnable {
    override fun run() {
        ParentMainActivity.showSubjectStat(container, stat, activity, ratio, index)
    }
}
