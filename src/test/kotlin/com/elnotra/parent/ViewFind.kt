package com.elnotra.parent

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/** Every view under this one, itself first. */
fun View.allViews(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).allViews() } else listOf(this)

/** The first text view whose text is [s], else the first whose text contains it, or null. */
fun View.findText(s: String): TextView? = allViews().filterIsInstance<TextView>().let { l ->
    l.firstOrNull { it.text.toString() == s } ?: l.firstOrNull { it.text.toString().contains(s) }
}

fun View.clickText(s: String) = checkNotNull(findText(s)) { "no view with text \"$s\"" }.performClick()

val Activity.root: View get() = window.decorView

/** The decor view of the latest shown dialog (bottom sheets included). */
fun sheetRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Runs [click], waits for a toast and checks its text. */
fun expectToast(expected: String, click: () -> Unit) {
    org.robolectric.shadows.ShadowToast.reset()
    click()
    StubSession.idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
    org.junit.Assert.assertEquals(expected, org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
}

/** The edit text whose hint is exactly [hint]. */
fun View.editWithHint(hint: String): android.widget.EditText =
    allViews().filterIsInstance<android.widget.EditText>().first { it.hint?.toString() == hint }
