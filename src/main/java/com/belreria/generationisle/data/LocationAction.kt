/*
 * Describes one action a player can take at a location and turns the player's current state into
 * an ActionResult. The execute method checks stamina first, then checks for the required tool, and
 * returns early if either check fails. Otherwise it collects rewards, rolls the random events, and
 * derives hunger and thirst costs from durationMinutes scaled by the player's multipliers. A
 * triggered event replaces the success type and message, and supplies the health change and status
 * effect.
 */
package com.belreria.generationisle.data

/**
 * 地点行动数据类
 * 表示在特定地点可以执行的行动
 */
data class LocationAction(
    val id: String,
    val name: String,
    val description: String,
    val durationMinutes: Int, // 体力消耗
    val requiredTool: String? = null,
    val unlockCondition: String = "",
    val itemRewards: List<Pair<String, Int>> = emptyList(),
    val toolRecipes: Map<String, List<Pair<String, Int>>> = emptyMap(),
    val randomEvents: List<RandomEvent> = emptyList(),
    @Transient // 标记此属性不被序列化
    val isAvailable: (Player) -> Boolean = { true }
) {
    /**
     * 执行行动
     * @param player 执行行动的玩家
     * @return 行动执行结果
     */
    fun execute(player: Player): ActionResult {
        // 检查体力是否足够
        if (!player.canPerformAction(durationMinutes)) {
            // Returning here skips the tool check, the rewards and the random rolls, so a stamina
            // failure carries no costs.
            return ActionResult(
                type = ActionResultType.INSUFFICIENT_STAMINA,
                message = "体力不足，无法执行此行动"
            )
        }

        // 检查是否需要工具
        requiredTool?.let { tool ->
            val hasTool = player.equippedItems.values.any { it.item.id == tool }
            // The match is by item id across every equipped slot, so the tool counts no matter
            // which slot holds it.
            if (!hasTool) {
                return ActionResult(
                    type = ActionResultType.MISSING_TOOL,
                    message = "需要装备 $tool 才能执行此行动"
                )
            }
        }

        // 计算奖励
        val rewards = calculateRewards(player)

        // 检查随机事件
        val randomEvent = checkRandomEvents()

        // 计算状态消耗
        val hungerCost = (durationMinutes * 0.1f * player.hungerConsumptionMultiplier).toInt()
        // toInt() truncates. With durationMinutes 15 and multiplier 1.0, 1.5 becomes 1, and any
        // durationMinutes below 10 at multiplier 1.0 costs nothing.
        val thirstCost = (durationMinutes * 0.1f * player.thirstConsumptionMultiplier).toInt()

        // 返回行动结果
        return ActionResult(
            type = if (randomEvent != null) ActionResultType.RANDOM_EVENT else ActionResultType.SUCCESS,
            message = randomEvent?.description ?: "成功执行了 $name",
            rewards = rewards,
            staminaCost = durationMinutes,
            hungerCost = hungerCost,
            thirstCost = thirstCost,
            healthChange = randomEvent?.fitnessChange ?: 0,
            statusEffect = randomEvent?.statusEffect
        )
    }

    /**
     * 计算行动奖励
     * 目前只遍历奖励配置，不生成任何物品，返回空列表
     */
    private fun calculateRewards(player: Player): List<ItemStack> {
        val rewards = mutableListOf<ItemStack>()
        
        // 遍历基础奖励
        itemRewards.forEach { (itemId, count) ->
        }
        
        // 遍历装备对应的额外奖励
        player.equippedItems.values.forEach { equipment ->
            toolRecipes[equipment.item.id]?.let { bonusRewards ->
                bonusRewards.forEach { (itemId, count) ->
                }
            }
        }
        
        return rewards
    }

    /**
     * 检查随机事件
     */
    private fun checkRandomEvents(): RandomEvent? {
        // Each event gets its own draw, in list order, and the first hit wins. With two events at
        // 0.5, the first fires half the time and the second a quarter. An empty list yields null.
        return randomEvents.find { event ->
            Math.random() < event.probability
        }
    }
}
