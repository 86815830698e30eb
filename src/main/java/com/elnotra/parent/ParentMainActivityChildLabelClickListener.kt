/*
 * Forwards a click on a child's label to ParentMainActivity.handleChildLabelClick, passing the
 * label text, its view, the container, the activity and the child captured at construction.
 */
package com.elnotra.parent

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class ParentMainActivityChildLabelClickListener(
    private val label: String,
    private val labelView: TextView,
    private val container: FrameLayout,
    private val activity: ParentMainActivity,
    private val child: ChildItem,
) : View.OnClickListener {
    override fun onClick(view: View) {
        ParentMainActivity.handleChildLabelClick(label, labelView, container, activity, child, view)
    }
}
