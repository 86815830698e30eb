/*
 * Routes each touch event on a child's view to ParentMainActivity.handleChildTouch and returns its
 * result, which tells Android whether the event was consumed.
 */
package com.elnotra.parent

import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are mutable cells, so the start and current coordinates, the moved flag and the
 * pending Runnable persist across the separate events of one gesture, while touchSlop and scale
 * stay fixed.
 */
class ParentMainActivityChildTouchListener(
    private val startX: Ref.FloatRef,
    private val startY: Ref.FloatRef,
    private val currentX: Ref.FloatRef,
    private val moved: Ref.BooleanRef,
    private val pendingAction: Ref.ObjectRef<Runnable?>,
    private val touchSlop: Int,
    private val scale: Float,
    private val activity: ParentMainActivity,
    private val child: ChildItem,
) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return ParentMainActivity.handleChildTouch(
            startX,
            startY,
            currentX,
            moved,
            pendingAction,
            touchSlop,
            scale,
            activity,
            child,
            view,
            motionEvent
        )
    }
}
