/*
 * Row models for a mixed list: category headers with a mutable expanded flag, buildable entries
 * with afford and built flags, and craftable items.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.Item

sealed class ContentItem {
    data class CategoryHeader(
        val name: String,
        var isExpanded: Boolean = true
    ) : ContentItem()
    
    data class BuildingItem(
        val item: Item,
        val canAfford: Boolean,
        val isBuilt: Boolean
    ) : ContentItem()
    
    data class CraftingItem(
        val item: Item,
        val canCraft: Boolean
    ) : ContentItem()
}
