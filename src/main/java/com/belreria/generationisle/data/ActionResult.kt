package com.belreria.generationisle.data

/**
 * 行动结果
 */
data class ActionResult(
    val type: ActionResultType, // 结果类型
    val message: String, // 结果描述
    val rewards: List<ItemStack> = emptyList(), // 奖励物品
    val staminaCost: Int = 0, // 体力消耗
    val hungerCost: Int = 0, // 饥饿消耗
    val thirstCost: Int = 0, // 口渴消耗
    val healthChange: Int = 0, // 健康变化
    val statusEffect: PlayerStatus? = null, // 状态效果
    val eventChance: Float = 0f // 随机事件触发概率
)
