/*
 * Immutable record tying a generation and player name to a location, an item list, a death day and
 * a cause.
 */
package com.belreria.generationisle.data

data class Heritage(
    val generation: Int,
    val playerName: String,
    val locationId: String,
    val items: List<ItemStack>,
    val deathDay: Int,
    val deathCause: String = "未知原因"
)
