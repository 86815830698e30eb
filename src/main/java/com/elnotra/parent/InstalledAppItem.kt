/*
 * Pairs packageName with appName; generated equals compares both fields.
 */
package com.elnotra.parent

data class InstalledAppItem(
    val packageName: String,
    val appName: String
)
