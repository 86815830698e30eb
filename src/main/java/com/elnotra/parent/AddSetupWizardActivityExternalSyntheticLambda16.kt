package com.elnotra.parent

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * The refs themselves are passed, so wizardLambda16 gets whatever etPinRef and etConfirmRef hold
 * at click time.
 */
class AddSetupWizardActivityExternalSyntheticLambda16(
    val activity: AddSetupWizardActivity,
    val child: ChildItem,
    val line: LinearLayout,
    val etPinRef: Ref.ObjectRef<*>,
    val etConfirmRef: Ref.ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        AddSetupWizardActivity.wizardLambda16(
            activity = activity,
            child = child,
            line = line,
            etPinRef = etPinRef,
            etConfirmRef = etConfirmRef,
            v = view,
        )
    }
}
