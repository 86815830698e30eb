/*
 * Describes one labelled time span with string start, end and enabled flag.
 */
package com.elnotra.parent

data class CustomPeriod(
  val id: String,
  val label: String,
  val start: String,
  val end: String,
  val enabled: Boolean,
)
