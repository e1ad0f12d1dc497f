package com.belreria.generationisle.data

/**
 * 行动结果类型
 */
enum class ActionResultType {
    /**
     * Declaration order sets ordinals; reordering changes any ordinal-based storage or comparison.
     */
    SUCCESS,      // 成功
    FAILURE,      // 失败
    RANDOM_EVENT, // 随机事件
    INSUFFICIENT_STAMINA, // 体力不足
    MISSING_TOOL  // 缺少工具
}
