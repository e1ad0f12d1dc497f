/*
 * Carries out three survival actions: gathering herbs, setting or checking a trap, and mining
 * stone. Each returns an ActionResult that tells the caller what happened. Every action reads the
 * current player and state, then checks backpack room or other prerequisites before spending
 * stamina through consumeResources. It then writes the new inventory and flags back through
 * updateGameState, which takes a copy-based transform of the state. The resource bonus flag
 * doubles every yield, and the herb and mining actions then roll a 5% random event that adds
 * statuses, lowers health (clamped at zero) and may notify the popup callback with an event key.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.PlayerStatus
import kotlin.random.Random

class GameManager {
    
    companion object {
        @Volatile
        private var INSTANCE: GameManager? = null
    }
    
    /**
     * Optional listener given an event key, "snake_bite" or "rockfall", when a random event fires.
     * When it is null, the event still changes state but no popup is requested.
     */
    private var onEventPopupTriggered: ((String) -> Unit)? = null
    
    // 行动实现
    private fun performGatherHerbs(): ActionResult {
        // Gathering herbs yields 1 herb, or 2 while the resource bonus flag is set, and costs 10
        // stamina.
        val player = currentPlayer
        val baseHerbCount = 1
        val herbCount = if (currentState.hasUsedResourceBonusAd) baseHerbCount * 2 else baseHerbCount
        
        val herb = ItemDatabase.getItemById("herb")!!
        val requiredSlots = calculateRequiredSlots(player.backpack, herb, herbCount)
        
        // 检查背包空间是否足够
        val availableSlots = player.availableBackpackSlots
        // Room is checked before stamina is spent, so a full backpack rejects the action at no
        // stamina cost.
        if (requiredSlots > availableSlots) {
            return ActionResult(
                message = "背包空间不足，无法采集草药。需要${requiredSlots}个格子，但只有${availableSlots}个格子。",
                type = ActionResultType.FAILURE
            )
        }
        
        // Stamina is taken only after the space check passes, and if consumeResources returns
        // false nothing has been added yet.
        if (!consumeResources(10)) {
            return ActionResult(
                message = "体力不足，无法执行此行动。请通过休息来恢复体力。",
                type = ActionResultType.INSUFFICIENT_STAMINA
            )
        }
        
        // 只在有足够空间时添加物品
        addItemToBackpack("herb", herbCount)
        
        var description = "你仔细辨认植物的特征，找到了${herbCount}个具有药用价值的草药。"
        if (currentState.hasUsedResourceBonusAd) {
            description += "（资源丰收效果：数量翻倍！）"
        }
        
        // 随机事件检查
        val eventChance = Random.nextFloat()
        // nextFloat returns a value in [0,1), so values below 0.05 give a 5% chance. The herbs are
        // already in the backpack by now, so the event result still lists them as gained.
        if (eventChance < 0.05f) { // 5%概率触发蛇咬事件
            applyStatusToPlayer(PlayerStatus.SICK)
            applyStatusToPlayer(PlayerStatus.INJURED)
            updateGameState {
                // Health drops by 20 but is clamped at zero, e.g. 15 becomes 0, not -5.
                it.copy(player = it.player.copy(health = (it.player.health - 20).coerceAtLeast(0)))
            }
            onEventPopupTriggered?.invoke("snake_bite")
            return ActionResult(
                message = "在寻找草药时，你不小心惊扰了一条毒蛇，被它咬伤了！毒液和伤口让你痛苦不堪。讽刺的是，你刚好找到了${herbCount}个治疗用的草药。",
                type = ActionResultType.RANDOM_EVENT,
                staminaCost = 10,
                itemsGained = listOf(ItemStack(ItemDatabase.getItemById("herb")!!, herbCount)),
                appliedStatus = PlayerStatus.SICK,
                healthChange = -20
            )
        }
        
        return ActionResult(
            message = description,
            type = ActionResultType.SUCCESS,
            staminaCost = 10,
            itemsGained = listOf(ItemStack(ItemDatabase.getItemById("herb")!!, herbCount))
        )
    }
    
    private fun performTrapAction(): ActionResult {
        val player = currentPlayer
        val currentDay = player.dayCount
        // Without a current location the id falls back to "jungle", and both the trap comparison
        // and a newly set trap use that value.
        val currentLocationId = currentState.currentLocation?.id ?: "jungle"
        
        // 检查是否需要检查陷阱（第二天或以上）
        if (currentState.trapSetDay != -1 && 
            currentState.trapLocationId == currentLocationId) {
            // A trapSetDay of -1 means no trap is set. A trap at this location set today returns a
            // waiting message and costs no stamina. For example, a trap set on day 3 pays out from
            // day 4 on. A trap recorded at another location skips this branch, and the code goes
            // on to set a new one, overwriting the stored day and location.
            if (currentDay == currentState.trapSetDay) {
                // 当天不能检查，不消耗体力
                return ActionResult(
                    message = "现在还没有动物被捕获，再等等吧。",
                    type = ActionResultType.SUCCESS
                )
            }
            
            // 第二天或之后检查陷阱收益
            if (!consumeResources(5)) {
                return ActionResult(
                    message = "体力不足，无法检查陷阱。",
                    type = ActionResultType.INSUFFICIENT_STAMINA
                )
            }
            
            // The catch is one raw meat and one hide, each doubled while the resource bonus is
            // active.
            val baseMeatCount = 1
            val baseHideCount = 1
            val meatCount = if (currentState.hasUsedResourceBonusAd) baseMeatCount * 2 else baseMeatCount
            val hideCount = if (currentState.hasUsedResourceBonusAd) baseHideCount * 2 else baseHideCount
            
            // 添加猎物并重置陷阱状态
            updateGameState {
                // Raw meat is stored as a copy with freshness set to 3.
                val rawMeat = ItemDatabase.getItemById("raw_meat")!!.copy(freshness = 3)
                val hide = ItemDatabase.getItemById("hide")!!
                // Both additions and the trap reset happen in one state update, so the trap is
                // cleared in the same step the catch is added.
                val newInventory = addItemToInventory(
                    addItemToInventory(it.player.backpack, rawMeat, meatCount),
                    hide,
                    hideCount
                )
                it.copy(
                    player = it.player.copy(backpack = newInventory),
                    trapSetDay = -1,
                    trapLocationId = ""
                )
            }
            
            var description = "你检查了陷阱，捕获了一些动物！获得了${meatCount}个生肉和${hideCount}个兽皮。"
            if (currentState.hasUsedResourceBonusAd) {
                description += "（资源丰收效果：数量翻倍！）"
            }
            
            return ActionResult(
                message = description,
                type = ActionResultType.SUCCESS,
                staminaCost = 5,
                itemsGained = listOf(
                    ItemStack(ItemDatabase.getItemById("raw_meat")!!, meatCount),
                    ItemStack(ItemDatabase.getItemById("hide")!!, hideCount)
                )
            )
        }
        
        // 设置新陷阱，需要绳索
        if (player.getItemCount("rope") <= 0) {
            // Setting a trap needs at least one rope, and this check runs before stamina, so a
            // missing rope costs nothing.
            return ActionResult(
                message = "需要绳索才能设置陷阱",
                type = ActionResultType.MISSING_TOOL
            )
        }
        
        // Setting costs 20 stamina, and the rope is removed only after that succeeds.
        if (!consumeResources(20)) {
            return ActionResult(
                message = "体力不足，无法设置陷阱。",
                type = ActionResultType.INSUFFICIENT_STAMINA
            )
        }
        
        removeItemFromBackpack("rope", 1)
        // Recording the day and location arms the trap for the checking branch above.
        updateGameState {
            it.copy(trapSetDay = currentDay, trapLocationId = currentLocationId)
        }
        
        return ActionResult(
            message = "你设置了陷阱，明天再来检查收获吧。",
            type = ActionResultType.SUCCESS,
            staminaCost = 20
        )
    }
    
    private fun performMineStone(): ActionResult {
        val player = currentPlayer
        // The equipped TOOL item picks the yield: an iron pickaxe gives 6 stone and 3 saltpeter,
        // and a stone pickaxe gives 4 and 2. Anything else, or nothing equipped, gives 2 and 1.
        val pickaxe = player.getEquippedItem(EquipmentSlot.TOOL)
        val pickaxeId = pickaxe?.item?.id
        val (baseStoneCount, baseSaltPeterCount) = when (pickaxeId) {
            "iron_pickaxe" -> 6 to 3
            "stone_pickaxe" -> 4 to 2
            else -> 2 to 1
        }
        
        // With the bonus both counts double, e.g. a stone pickaxe gives 8 stone and 4 saltpeter.
        val stoneCount = if (currentState.hasUsedResourceBonusAd) baseStoneCount * 2 else baseStoneCount
        val saltPeterCount = if (currentState.hasUsedResourceBonusAd) baseSaltPeterCount * 2 else baseSaltPeterCount
        
        val stone = ItemDatabase.STONE
        val saltPeter = ItemDatabase.getItemById("saltpeter")!!
        
        val stoneSlots = calculateRequiredSlots(player.backpack, stone, stoneCount)
        val saltPeterSlots = calculateRequiredSlots(player.backpack, saltPeter, saltPeterCount)
        // Both item counts must fit together, so their slot needs are summed and compared once
        // against the free slots.
        val totalRequiredSlots = stoneSlots + saltPeterSlots
        
        val availableSlots = player.availableBackpackSlots
        if (totalRequiredSlots > availableSlots) {
            return ActionResult(
                message = "背包空间不足，无法开采矿石。需要${totalRequiredSlots}个格子，但只有${availableSlots}个格子。",
                type = ActionResultType.FAILURE
            )
        }
        
        // Mining costs 15 stamina, spent only after the room check passes.
        if (!consumeResources(15)) {
            return ActionResult(
                message = "体力不足，无法执行此行动。请通过休息来恢复体力。",
                type = ActionResultType.INSUFFICIENT_STAMINA
            )
        }
        
        // 工具耐久度处理
        val toolResult = if (pickaxe?.item?.category == ItemCategory.TOOL && 
                            (pickaxe.item.id.contains("pickaxe") || pickaxe.item.id.contains("镐"))) {
            // Durability is used only when the equipped item is in the TOOL category and its id
            // contains "pickaxe" or "镐". Otherwise a result with isBroken false and no tool is
            // built, so the break message below is skipped.
            useTool(EquipmentSlot.TOOL)
        } else {
            GameManager.ToolUseResult(false, false, null)
        }
        
        // 添加物品
        updateGameState {
            // Stone is added first and saltpeter is added to that result, so both land in a single
            // state update.
            val newInventory1 = addItemToInventory(it.player.backpack, stone, stoneCount)
            val newInventory2 = addItemToInventory(newInventory1, saltPeter, saltPeterCount)
            it.copy(player = it.player.copy(backpack = newInventory2))
        }
        
        var description = "你开采了矿石，获得了${stoneCount}个石头和${saltPeterCount}个硝石"
        if (currentState.hasUsedResourceBonusAd) {
            description += "（资源丰收效果：数量翻倍！）"
        }
        
        // A break note is appended only when useTool reported a broken tool with a non-null item.
        if (toolResult.isBroken && toolResult.tool != null) {
            description += "。你的${toolResult.tool?.name}在开采过程中损坏了！"
        }
        
        // 随机事件检查
        val eventChance = Random.nextFloat()
        // Rockfall has a 5% chance. It adds INJURED, requests the "rockfall" popup and removes 15
        // health clamped at zero. The yield description follows the injury text in the message.
        if (eventChance < 0.05f) { // 5%概率触发落石事件
            applyStatusToPlayer(PlayerStatus.INJURED)
            onEventPopupTriggered?.invoke("rockfall")
            updateGameState {
                it.copy(player = it.player.copy(health = (it.player.health - 15).coerceAtLeast(0)))
            }
            return ActionResult(
                message = "突然的落石砸中了你！你受到了伤害。${description}",
                type = ActionResultType.RANDOM_EVENT,
                staminaCost = 15,
                itemsGained = listOf(
                    ItemStack(ItemDatabase.STONE, stoneCount),
                    ItemStack(ItemDatabase.getItemById("saltpeter")!!, saltPeterCount)
                ),
                appliedStatus = PlayerStatus.INJURED,
                healthChange = -15
            )
        }
        
        return ActionResult(
            message = description,
            type = ActionResultType.SUCCESS,
            staminaCost = 15,
            itemsGained = listOf(
                ItemStack(ItemDatabase.STONE, stoneCount),
                ItemStack(ItemDatabase.getItemById("saltpeter")!!, saltPeterCount)
            )
        )
    }
    
}
