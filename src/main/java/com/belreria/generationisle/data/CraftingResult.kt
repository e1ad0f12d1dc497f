package com.belreria.generationisle.data

/**
 * 制造尝试结果
 */
data class CraftingResult(
    val success: Boolean,
    val message: String,
    val craftedItem: Item? = null,
)
