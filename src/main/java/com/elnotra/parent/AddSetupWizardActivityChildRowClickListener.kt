package com.elnotra.parent

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * The refs themselves are passed, so handleChildRowClick gets whatever pinRef and confirmRef hold
 * at click time.
 */
class AddSetupWizardActivityChildRowClickListener(
    val activity: AddSetupWizardActivity,
    val child: ChildItem,
    val row: LinearLayout,
    val pinRef: Ref.ObjectRef<EditText>,
    val confirmRef: Ref.ObjectRef<EditText>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AddSetupWizardActivity.handleChildRowClick(
            activity = activity,
            child = child,
            row = row,
            pinRef = pinRef,
            confirmRef = confirmRef,
            v = view,
        )
    }
}
