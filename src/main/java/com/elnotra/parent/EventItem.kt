/*
 * Immutable event record whose createdAt is kept as an unparsed String.
 */
package com.elnotra.parent

data class EventItem(
    val id: String,
    val type: String,
    val category: String,
    val level: String,
    val message: String,
    val count: Int,
    val createdAt: String
)
