package com.elnotra.parent

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The two ObjectRef holders are shared cells, so wizardLambda1 sees whatever they hold at click
 * time, not at construction.
 */
class AddSetupWizardActivityExternalSyntheticLambda1(
    val activity: AddSetupWizardActivity,
    val imeLabel: TextView,
    val btnClose: TextView,
    val line: LinearLayout,
    val etParentRef: Ref.ObjectRef<*>,
    val etConfirmRef: Ref.ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AddSetupWizardActivity.wizardLambda1(
            activity = activity,
            imeLabel = imeLabel,
            btnClose = btnClose,
            line = line,
            etParentRef = etParentRef,
            etConfirmRef = etConfirmRef,
            v = view,
        )
    }
}
