/*
 * Describes one menu row: its icon resource, title, optional hint, danger flag and click action.
 */
package com.elnotra.parent

data class MenuRowSpec(
    val iconRes: Int,
    val title: String,
    val hint: String = "",
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
