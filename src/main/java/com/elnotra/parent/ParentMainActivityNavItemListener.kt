/*
 * Hands bottom navigation selections to ParentMainActivity.handleNavItemSelected, so the handler
 * receives the chosen menu item together with all six tab layouts and the title view.
 */
package com.elnotra.parent

import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationBarView

class ParentMainActivityNavItemListener(
    private val kidsTab: LinearLayout,
    private val devicesTab: LinearLayout,
    private val reportTab: LinearLayout,
    private val mineTab: LinearLayout,
    private val rulesTab: LinearLayout,
    private val eventsTab: LinearLayout,
    private val titleView: TextView,
    private val activity: ParentMainActivity,
) : NavigationBarView.OnItemSelectedListener {
    /**
     * The handler's Boolean is returned unchanged; for NavigationBarView, true shows the item as
     * selected and false leaves the current selection in place.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        return ParentMainActivity.handleNavItemSelected(
            kidsTab,
            devicesTab,
            reportTab,
            mineTab,
            rulesTab,
            eventsTab,
            titleView,
            activity,
            menuItem
        )
    }
}
