package com.belreria.generationisle.data

// 玩家状态枚举
enum class PlayerStatus {
    HEALTHY,            // 健康
    INJURED,            // 受伤
    SICK,               // 生病
    PREGNANT,           // 怀孕
    CHILD_BORN,         // 新生儿
    /**
     * EXHAUSTED and FATIGUE share the same label but are separate constants with distinct
     * ordinals.
     */
    EXHAUSTED,          // 疲劳
    ENERGETIC,          // 精力充沛
    NIGHTMARE,          // 噩梦
    DROUGHT_AFFECTED,   // 旱灾影响
    ANCESTRAL_REVELATION, // 祖先启示
    INHERITED_WISDOM,   // 传承智慧
    FATIGUE,            // 疲劳
    AGING               // 衰老
}
