/*
 * Forwards a pay click for one child to ParentMainActivity.handleChildPayClick with the label,
 * preferences, child, completion callback and activity fixed at construction.
 */
package com.elnotra.parent

import android.content.SharedPreferences
import android.view.View

class ParentMainActivityChildPayClickListener(
    private val label: String,
    private val prefs: SharedPreferences,
    private val child: ChildItem,
    private val onDone: () -> Unit,
    private val activity: ParentMainActivity,
) : View.OnClickListener {
    override fun onClick(view: View) {
        ParentMainActivity.handleChildPayClick(label, prefs, child, onDone, activity, view)
    }
}
