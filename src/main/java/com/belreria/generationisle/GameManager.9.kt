/*
 * Runs island actions and status changes against the current game state. Fishing and iron mining
 * each check the equipped tool and then call consumeResources. After that they call useTool, add
 * the catch to the backpack and return an ActionResult with a message, reward stacks and a stamina
 * cost. Statuses are added by applyStatusToPlayer, which writes through updateGameState and fires
 * the popup callback, or by addStatusToPlayer, which only returns a changed Player copy. The debug
 * functions use these same paths and put before and after readings into the message text.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect
import kotlin.random.Random

class GameManager {
    /**
     * Invoked with each status that applyStatusToPlayer actually adds; while it is null, no popup
     * fires.
     */
    private var onStatusPopupTriggered: ((PlayerStatus) -> Unit)? = null
    private fun performFishing(): ActionResult {
        val player = currentPlayer

        // 检查是否装备了竹矛
        val equippedWeapon = player.getEquippedItem(EquipmentSlot.WEAPON)
        // Any weapon other than bamboo_spear, or no weapon at all, ends the action here before
        // stamina or the backpack is touched.
        if (equippedWeapon?.item?.id != "bamboo_spear") {
            return ActionResult(
                ActionResultType.MISSING_TOOL,
                "需要装备竹矛才能捕鱼"
            )
        }

        // 资源丰收效果：数量翻倍
        val baseFishAmount = 1
        // With the bonus flag set, 1 becomes 2; this figure feeds the slot check, the message and
        // the reward stack.
        val fishAmount = if (currentState.hasUsedResourceBonusAd) baseFishAmount * 2 else baseFishAmount

        // 检查背包空间是否足够
        val fishItem = ItemDatabase.getItemById("raw_fish")!!
        // The slot check runs before consumeResources, so a full backpack fails without spending
        // the 15 stamina.
        val requiredSlots = calculateRequiredSlots(player.backpack, fishItem, fishAmount)
        val availableSlots = player.getAvailableBackpackSlots()
        if (requiredSlots > availableSlots) {
            return ActionResult(
                ActionResultType.FAILURE,
                "背包空间不足，无法钓鱼。需要${requiredSlots}个格子，但只有${availableSlots}个格子。"
            )
        }

        // 精力不足则动作失败
        if (!consumeResources(15)) {
            // Reached when consumeResources(15) returns false; the spear has not been used yet, so
            // it takes no wear.
            return ActionResult(
                ActionResultType.INSUFFICIENT_STAMINA,
                "体力不足，无法执行此行动。请通过休息来恢复体力。"
            )
        }

        // Wear is applied only after stamina has been spent; toolResult reports whether the spear
        // broke.
        val toolResult = useTool(EquipmentSlot.WEAPON)

        // 钓鱼后给予生鱼
        addItemToBackpack("raw_fish", baseFishAmount)

        var successMessage = "你用竹矛耐心地等待，终于捕到了${fishAmount}条鱼。"

        // 拼接资源丰收效果消息
        if (currentState.hasUsedResourceBonusAd) {
            successMessage += "（资源丰收效果：数量翻倍！）"
        }

        // The breakage note needs both the flag and a non-null tool, so that the tool's name can
        // be read.
        if (toolResult.isBroken && toolResult.tool != null) {
            successMessage += "\n你的${toolResult.tool.name}在捕鱼过程中损坏了！"
        }

        // The trailing 15 is the reported stamina cost and matches the consumeResources call
        // above.
        return ActionResult(
            ActionResultType.SUCCESS,
            successMessage,
            listOf(ItemStack(ItemDatabase.RAW_FISH, fishAmount)),
            15
        )
    }
    private fun performMineIron(): ActionResult {
        val player = currentPlayer

        // 检查是否装备了镐子
        val equippedTool = player.getEquippedItem(EquipmentSlot.TOOL)
        // Pickaxe tier sets the base yield: iron gives 4, stone gives 2, and anything else gives
        // 0, which the next check turns into MISSING_TOOL.
        val miningAmount = when (equippedTool?.item?.id) {
            "iron_pickaxe" -> 4
            "stone_pickaxe" -> 2
            else -> 0
        }

        if (miningAmount == 0) {
            return ActionResult(
                ActionResultType.MISSING_TOOL,
                "需要镐子才能开采铁矿"
            )
        }

        // 精力不足则动作失败
        if (!consumeResources(25)) {
            return ActionResult(
                ActionResultType.INSUFFICIENT_STAMINA,
                "体力不足，无法执行此行动。请通过休息来恢复体力。"
            )
        }

        // Runs only after the 25 stamina has been spent, so a tired player's pickaxe takes no
        // wear.
        val toolResult = useTool(EquipmentSlot.TOOL)

        // 资源丰收效果：数量翻倍
        val finalAmount = if (currentState.hasUsedResourceBonusAd) miningAmount * 2 else miningAmount

        // 100%获得铁矿石（数量根据镐子类型决定：石镐2个，铁镐4个）
        addItemToBackpack("iron_ore", miningAmount)

        // The message uses the doubled figure; for example, a stone pickaxe with the bonus reads
        // 4.
        var successMessage = "你开采了${finalAmount}个珍贵的铁矿石"

        // 拼接资源丰收效果消息
        if (currentState.hasUsedResourceBonusAd) {
            successMessage += "（资源丰收效果：数量翻倍！）"
        }

        if (toolResult.isBroken && toolResult.tool != null) {
            successMessage += "。你的${toolResult.tool.name}在开采过程中损坏了！"
        }

        // A mutable list, so the blueprint stack can be appended when it drops.
        val itemsToReward = mutableListOf(ItemStack(ItemDatabase.getItemById("iron_ore")!!, finalAmount))

        // 5%概率，玩家在矿石中找到"残破的古老图纸"
        // 检查是否已拥有图纸（背包拥有、祖先的启示、继承的智慧，三者同一时间只给一个）
        val updatedPlayer = currentPlayer
        // Read after the ore is added so the state is current; holding any one of these three
        // sources blocks the blueprint drop.
        val hasTornBlueprint = updatedPlayer.getItemCount("torn_blueprint") > 0
        val hasAncestralRevelation = updatedPlayer.hasStatus(PlayerStatus.ANCESTRAL_REVELATION)
        val hasInheritedWisdom = updatedPlayer.hasStatus(PlayerStatus.INHERITED_WISDOM)

        // This 5% roll is independent of the rock-fall roll below, so both can happen in one
        // swing.
        if (Random.nextFloat() < 0.05f && !hasTornBlueprint && !hasAncestralRevelation && !hasInheritedWisdom) {
            addItemToBackpack("torn_blueprint", 1)
            itemsToReward.add(ItemStack(ItemDatabase.TORN_BLUEPRINT, 1))
            successMessage += "\n在矿石中，你意外发现了一张残破的古老图纸！"
        }

        // 5%概率被落石砸伤
        if (Random.nextFloat() < 0.05f) {
            // The status is applied before health drops; if the player is already INJURED, the add
            // is skipped but the 15 damage still lands.
            applyStatusToPlayer(PlayerStatus.INJURED) // 添加受伤状态
            // Health is floored at 0: with 10 health the player ends at 0, yet the result still
            // reports -15.
            updateGameState { state ->
                state.copy(
                    player = state.player.copy(
                        health = (state.player.health - 15).coerceAtLeast(0) // 一次性减少15生命值，不低于0
                    )
                )
            }
            val damageMessage = "突然的落石砸中了你！"
            // RANDOM_EVENT replaces SUCCESS but keeps the rewards and the cost of 25, with the
            // damage text placed in front of the success text.
            return ActionResult(
                ActionResultType.RANDOM_EVENT,
                damageMessage + successMessage,
                itemsToReward,
                25,
                statusEffectApplied = PlayerStatus.INJURED,
                healthChange = -15
            )
        }

        return ActionResult(
            ActionResultType.SUCCESS,
            successMessage,
            itemsToReward,
            25
        )
    }
    /**
     * The default is 3 for INJURED and -1 for everything else. -1 means the table below supplies
     * the days: passing 4 for INJURED gives 4, omitting it gives 3, and omitting it for PREGNANT
     * gives 8.
     */
    private fun applyStatusToPlayer(status: PlayerStatus, days: Int = if (status == PlayerStatus.INJURED) 3 else -1) {
        updateGameState { state ->
            // 检查玩家是否已经有这个状态，避免重复添加
            if (state.player.hasStatus(status)) {
                // An existing status is left as it is, so its remaining days are not reset and no
                // popup fires.
                return@updateGameState state
            }
            
            // This when covers every PlayerStatus, so a new enum value will not compile until it
            // gets a default here and in addStatusToPlayer.
            val defaultDays = when(status) {
                PlayerStatus.INJURED -> 3
                PlayerStatus.SICK -> -1
                PlayerStatus.CHILD_BORN -> -1
                PlayerStatus.PREGNANT -> 8
                PlayerStatus.ANCESTRAL_REVELATION -> -1
                PlayerStatus.INHERITED_WISDOM -> -1
                PlayerStatus.EXHAUSTED -> 1
                PlayerStatus.FATIGUE -> -1
                PlayerStatus.AGING -> -1
                PlayerStatus.ENERGETIC -> 1
                PlayerStatus.HEALTHY -> -1
                PlayerStatus.DROUGHT_AFFECTED -> 2
                PlayerStatus.NIGHTMARE -> 1
            }
            
            val newStatusEffect = StatusEffect(
                status = status,
                remainingDays = if (days != -1) days else defaultDays
            )
            
            val newPlayer = state.player.copy(
                statusEffects = state.player.statusEffects + newStatusEffect
            )

            // The callback fires inside the update lambda, before the new state is returned.
            onStatusPopupTriggered?.invoke(status)

            state.copy(player = newPlayer)
        }
    }

    /**
     * Follows the same duplicate and default-day rules as applyStatusToPlayer but only returns a
     * Player; game state and the popup callback are untouched.
     */
    private fun addStatusToPlayer(player: Player, status: PlayerStatus, days: Int = -1): Player {
        if (player.hasStatus(status)) {
            return player
        }
        
        val defaultDays = when(status) {
            PlayerStatus.INJURED -> 3
            PlayerStatus.SICK -> -1
            PlayerStatus.CHILD_BORN -> -1
            PlayerStatus.PREGNANT -> 8
            PlayerStatus.ANCESTRAL_REVELATION -> -1
            PlayerStatus.INHERITED_WISDOM -> -1
            PlayerStatus.EXHAUSTED -> 1
            PlayerStatus.FATIGUE -> -1
            PlayerStatus.AGING -> -1
            PlayerStatus.ENERGETIC -> 1
            PlayerStatus.HEALTHY -> -1
            PlayerStatus.DROUGHT_AFFECTED -> 2
            PlayerStatus.NIGHTMARE -> 1
        }
        
        val newStatusEffect = StatusEffect(
            status = status,
            remainingDays = if (days != -1) days else defaultDays
        )
        
        return player.copy(
            statusEffects = player.statusEffects + newStatusEffect
        )
    }

    /**
     * 调试功能：同时应用多个状态，测试状态叠加功能
     * @param statuses 要应用的状态列表，每个状态包含状态类型和持续天数
     */
    fun applyMultipleStatuses(statuses: List<Pair<PlayerStatus, Int>>) {
        // Entries are applied in list order, each as its own state update; a status the player
        // already has keeps its old days.
        statuses.forEach { (status, days) ->
            applyStatusToPlayer(status, days)
        }
    }

    /**
     * 调试功能：测试状态叠加 - 同时应用受伤和生病
     */
    fun debugTestStatusStacking(): ActionResult {
        // 同时应用受伤（4天）和生病（2天）
        val statusesToApply = listOf(
            PlayerStatus.INJURED to 4,  // 受伤4天
            PlayerStatus.SICK to 2      // 生病2天
        )

        // If the player is already injured or sick, that entry is skipped and the status keeps its
        // old days rather than 4 or 2.
        applyMultipleStatuses(statusesToApply)

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "调试：同时应用了受伤和生病状态，测试状态叠加功能。"
        )
    }

    /**
     * 调试功能：测试背包物品问题
     */
    fun debugTestBackpackItems(): ActionResult {
        // Counts are read before and after the adds, so the message shows whether
        // addItemToBackpack changed them.
        val initialBerries = currentPlayer.getItemCount("berry")
        val initialBamboo = currentPlayer.getItemCount("bamboo_shoot")

        // 尝试添加一些物品
        val berryAdded = addItemToBackpack("berry", 3)
        val bambooAdded = addItemToBackpack("bamboo_shoot", 2)

        val finalBerries = currentPlayer.getItemCount("berry")
        val finalBamboo = currentPlayer.getItemCount("bamboo_shoot")

        // 检查物品实例
        val berryConstant = ItemDatabase.BERRY
        // The message compares with ===, which is true only when the ID lookup returns the very
        // object the constant holds.
        val berryFromId = ItemDatabase.getItemById("berry")
        val bambooConstant = ItemDatabase.BAMBOO_SHOOT
        val bambooFromId = ItemDatabase.getItemById("bamboo_shoot")

        // 获取背包详情
        val backpackDetails = currentPlayer.backpack.joinToString("\n") {
            "  ${it.item.name}(id:${it.item.id}, icon:${it.item.icon}):${it.quantity}"
        }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = """调试背包物品问题：
初始：浆果=$initialBerries, 竹笋=$initialBamboo
添加结果：浆果=$berryAdded, 竹笋=$bambooAdded
最终：浆果=$finalBerries, 竹笋=$finalBamboo
物品实例检查：
浆果常量==ID查找: ${berryConstant === berryFromId}
竹笋常量==ID查找: ${bambooConstant === bambooFromId}
背包详情：
$backpackDetails"""
        )
    }

    /**
     * 调试功能：测试精疲力竭状态
     */
    fun debugTestExhaustedStatus(): ActionResult {
        // The stamina multiplier is read on both sides of the add, so the message shows whether
        // EXHAUSTED changes it.
        val initialExhausted = currentPlayer.hasStatus(PlayerStatus.EXHAUSTED)
        val initialMultiplier = currentPlayer.getStaminaConsumptionMultiplier()

        // 添加精疲力竭状态
        applyStatusToPlayer(PlayerStatus.EXHAUSTED, days = 1)

        // If the player was already exhausted, the add is skipped and the two readings match.
        val finalExhausted = currentPlayer.hasStatus(PlayerStatus.EXHAUSTED)
        val finalMultiplier = currentPlayer.getStaminaConsumptionMultiplier()

        // Lists every active status with its remaining days, so stacked statuses can be checked.
        val statusList = currentPlayer.statusEffects.joinToString("\n") { "  ${it.status}(剩余${it.remainingDays}天)" }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = """调试精疲力竭状态：
初始状态：有精疲力竭=$initialExhausted, 体力倍数=$initialMultiplier
添加后：有精疲力竭=$finalExhausted, 体力倍数=$finalMultiplier
当前所有状态：
$statusList"""
        )
    }

}
