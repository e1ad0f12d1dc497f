package com.belreria.generationisle.data

/**
 * Constant order sets the ordinal values and the natural sort order.
 */
enum class ItemCategory {
    MATERIAL, // 材料
    TOOL, // 工具
    WEAPON, // 武器
    FOOD, // 食物
    CONSUMABLE, // 消耗品
    FACILITY, // 设施
    RAFT_COMPONENT // 木筏组件
}
