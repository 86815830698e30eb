package com.elnotra.parent

import android.view.View
import android.widget.Button
import android.widget.EditText

/**
 * Holds the activity and these views strongly, keeping them reachable while the listener stays
 * attached. Every click passes the same values, with the clicked view, to wizardLambda0.
 */
class AddSetupWizardActivityExternalSyntheticLambda0(
    val activity: AddSetupWizardActivity,
    val etParentPinIme: EditText,
    val childIdx: Int,
    val etDurationIme: EditText,
    val childIdx2: Int,
    val etChildPinIme: EditText,
    val childIdx3: Int,
    val etConfirmPinIme: EditText,
    val childIdx4: Int,
    val btnSkipIme: Button,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AddSetupWizardActivity.wizardLambda0(
            activity = activity,
            etParentPinIme = etParentPinIme,
            childIdx = childIdx,
            etDurationIme = etDurationIme,
            childIdx2 = childIdx2,
            etChildPinIme = etChildPinIme,
            childIdx3 = childIdx3,
            etConfirmPinIme = etConfirmPinIme,
            childIdx4 = childIdx4,
            btnSkipIme = btnSkipIme,
            v = view,
        )
    }
}
