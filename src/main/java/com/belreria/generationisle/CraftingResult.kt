/*
 * Outcome of a craft: success flag, message, and any crafted item.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.Item

data class CraftingResult(
    val success: Boolean,
    val message: String,
    val craftedItem: Item? = null
)
