/*
 * Records the kid picked in a selection widget on the activity, then reloads that activity's
 * questions.
 */
package com.elnotra.parent

import android.view.View
import android.widget.AdapterView

class ChildSelectionListener(private val activity: CustomQuestionsActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The position indexes activity.kids directly, so the adapter's items must follow that
        // list's order.
        activity.selectedChildId = activity.kids[position].id
        activity.loadQuestions()
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
