/*
 * Forwards a click on an event filter to ParentMainActivity.handleEventFilterClick along with the
 * filter name, layout, item list and selection callback.
 */
package com.elnotra.parent

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Because selected is a mutable Ref cell, a choice written through it stays visible to every
 * listener built with the same Ref.
 */
class ParentMainActivityEventFilterClickListener(
    private val selected: Ref.ObjectRef<String>,
    private val name: String,
    private val layout: LinearLayout,
    private val items: List<EventItem>,
    private val activity: ParentMainActivity,
    private val onSelect: (List<EventItem>) -> Unit,
) : View.OnClickListener {
    override fun onClick(view: View) {
        ParentMainActivity.handleEventFilterClick(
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
