package com.elnotra.parent

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The two ObjectRef holders are shared cells, so handlePinToggleClick sees whatever they hold at click
 * time, not at construction.
 */
class AddSetupWizardActivityPinToggleClickListener(
    val activity: AddSetupWizardActivity,
    val pinLabel: TextView,
    val btnClose: TextView,
    val pinBlock: LinearLayout,
    val pinRef: Ref.ObjectRef<EditText>,
    val confirmRef: Ref.ObjectRef<EditText>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AddSetupWizardActivity.handlePinToggleClick(
            activity = activity,
            pinLabel = pinLabel,
            btnClose = btnClose,
            pinBlock = pinBlock,
            pinRef = pinRef,
            confirmRef = confirmRef,
            v = view,
        )
    }
}
