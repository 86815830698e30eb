package com.elnotra.parent

import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationBarView

class ParentMainActivityNavItemListener(
    private val homeTab: LinearLayout,
    private val ordersTab: LinearLayout,
    private val devicesTab: LinearLayout,
    private val profileTab: LinearLayout,
    private val settingsTab: LinearLayout,
    private val helpTab: LinearLayout,
    private val titleView: TextView,
    private val activity: ParentMainActivity,
) : NavigationBarView.OnItemSelectedListener {
    /**
     * Returning true lets the bar show menuItem as selected; false keeps the previous selection,
     * so the handler's result decides which tab looks active.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        return ParentMainActivity.handleNavItemSelected(
            homeTab,
            ordersTab,
            devicesTab,
            profileTab,
            settingsTab,
            helpTab,
            titleView,
            activity,
            menuItem
        )
    }
}
