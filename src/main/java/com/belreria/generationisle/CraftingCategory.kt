package com.belreria.generationisle

import com.belreria.generationisle.data.Item

/**
 * 制作分类数据类
 */
data class CraftingCategory(
    val name: String,
    val items: List<Item>,
    var isExpanded: Boolean = true
)
