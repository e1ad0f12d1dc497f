package com.belreria.generationisle.data

/**
 * 物品效果
 */
data class ItemEffect(
    val healthChange: Int = 0,
    val hungerChange: Int = 0,
    val thirstChange: Int = 0,
    val staminaChange: Int = 0,
    val statusEffect: String? = null,  // 状态效果名称
    val statusChance: Float = 0f  // 获得状态效果的概率(0-1)
)
