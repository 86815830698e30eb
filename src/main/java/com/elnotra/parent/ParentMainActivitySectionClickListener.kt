package com.elnotra.parent

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * selected is a shared mutable holder, so listeners built with the same Ref see one current
 * selection.
 */
class ParentMainActivitySectionClickListener(
    private val selected: Ref.ObjectRef<*>,
    private val name: String,
    private val layout: LinearLayout,
    private val items: List<*>,
    private val activity: ParentMainActivity,
    private val onSelect: Function1<*, *>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        ParentMainActivity.handleSectionClick(
            selected,
            name,
            layout,
            items,
            activity,
            onSelect,
            view
        )
    }
}
