package com.elnotra.parent

import android.view.View
import android.widget.Button
import android.widget.EditText

/**
 * Holds the activity and these views strongly, keeping them reachable while the listener stays
 * attached. Every click passes the same values, with the clicked view, to handlePinApplyClick.
 */
class AddSetupWizardActivityPinApplyClickListener(
    val activity: AddSetupWizardActivity,
    val etParentPin: EditText,
    val parentPinIndex: Int,
    val etDuration: EditText,
    val durationIndex: Int,
    val etChildPin: EditText,
    val childPinIndex: Int,
    val etConfirmPin: EditText,
    val confirmPinIndex: Int,
    val btnSkip: Button,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AddSetupWizardActivity.handlePinApplyClick(
            activity = activity,
            etParentPin = etParentPin,
            parentPinIndex = parentPinIndex,
            etDuration = etDuration,
            durationIndex = durationIndex,
            etChildPin = etChildPin,
            childPinIndex = childPinIndex,
            etConfirmPin = etConfirmPin,
            confirmPinIndex = confirmPinIndex,
            btnSkip = btnSkip,
            v = view,
        )
    }
}
