package com.elnotra.parent

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

// SKELETON: being written (issue 4-6).
class ParentMainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_main)
        setupMineTab()
    }

    // TEMPORARY no-op for the mine tab branch; the real showTab comes with the main activity.
    fun showTab(tabId: Int) {}

    companion object {
        fun handleNavItemSelected(
            kidsTab: LinearLayout, devicesTab: LinearLayout, reportTab: LinearLayout, mineTab: LinearLayout,
            rulesTab: LinearLayout, eventsTab: LinearLayout, titleView: TextView, activity: ParentMainActivity, menuItem: MenuItem,
        ): Boolean = true

        fun applyHouseholdUpdate(
            activity: ParentMainActivity, children: List<*>, devices: List<*>, reportsByChild: Map<*, *>,
            tasks: List<*>, household: HouseholdInfo, alerts: List<*>, message: String,
        ) {}

        fun handleChildTouch(
            startX: Ref.FloatRef, startY: Ref.FloatRef, currentX: Ref.FloatRef, moved: Ref.BooleanRef,
            pendingAction: Ref.ObjectRef<*>, touchSlop: Int, scale: Float, activity: ParentMainActivity,
            child: ChildItem, view: View, event: MotionEvent,
        ): Boolean = false

        fun handleChildLabelClick(label: String, labelView: TextView, container: FrameLayout, activity: ParentMainActivity, child: ChildItem, view: View) {}

        fun handleChildPayClick(label: String, prefs: SharedPreferences, child: ChildItem, onDone: kotlin.jvm.functions.Function0<*>, activity: ParentMainActivity, view: View) {}

        fun handleSectionClick(
            selected: Ref.ObjectRef<*>, name: String, layout: LinearLayout, items: List<*>,
            activity: ParentMainActivity, onSelect: Function1<*, *>, view: View,
        ) {}

        fun showSubjectStat(container: FrameLayout, stat: SubjectStat, activity: ParentMainActivity, ratio: Float, index: Int) {}
    }
}
