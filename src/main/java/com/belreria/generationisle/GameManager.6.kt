/*
 * Runs gathering actions on the island and turns each into an ActionResult carrying the outcome
 * type, message text, loot and stamina cost. Both actions follow the same order: check backpack
 * space, then call consumeResources, then change game state through updateGameState, and finally
 * build the message and roll for a snake-bite event. Player data is read through getCurrentPlayer
 * and getCurrentState, and every change is written back as a copied state. A nullable popup
 * callback lets the caller react when the random event fires.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.PlayerStatus
import kotlin.random.Random

class GameManager {

    companion object {
        // 单例实例
        @Volatile
        private var INSTANCE: GameManager? = null
    }
    
    // 随机事件弹窗回调
    private var onEventPopupTriggered: ((String) -> Unit)? = null
    
    /**
     * 执行砍伐树木操作
     */
    private fun performChopTrees(): ActionResult {
        // The player is read once before any state change, so the space check below sees the
        // backpack as it was before this action.
        val player = getCurrentPlayer()
        val equippedTool = player.getEquippedItem(EquipmentSlot.TOOL)
        
        // 基础产出
        var woodAmount = 1
        var vineAmount = 1
        
        // 根据装备的工具提升产量
        when (equippedTool?.item?.id) {
            "stone_axe" -> {
                // With no tool or an unknown tool id, the base yield of one wood and one vine
                // stays.
                woodAmount = 3
                vineAmount = 2
            }
            "iron_axe" -> {
                woodAmount = 5
                vineAmount = 3
            }
        }
        
        // 检查背包空间
        val woodSlots = calculateRequiredSlots(player.backpack, ItemDatabase.WOOD, woodAmount)
        // The slot counts come from the base yields, so the space check does not use the bonus
        // doubling that the message applies later.
        val vineSlots = calculateRequiredSlots(player.backpack, ItemDatabase.VINE, vineAmount)
        val totalRequiredSlots = woodSlots + vineSlots
        val availableSlots = player.getAvailableBackpackSlots()
        
        // Space is checked before consumeResources is called, so a full backpack returns FAILURE
        // before any stamina step.
        if (totalRequiredSlots > availableSlots) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "背包空间不足，无法砍伐树木。需要${totalRequiredSlots}个格子，但只有${availableSlots}个格子。"
            )
        }
        
        // 检查体力
        if (!consumeResources(15)) {
            return ActionResult(
                type = ActionResultType.INSUFFICIENT_STAMINA,
                message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
            )
        }
        
        // 使用工具并检查损坏
        var toolUseResult = ToolUseResult(false, false, null)
        
        // 20%概率获得树脂
        val getResin = Random.nextFloat() < 0.2f
        
        // The resin roll is made before this update, so the inventory change and the message below
        // both use the same outcome.
        updateGameState { state ->
            var updatedPlayer = state.player
            
            // 处理工具耐久度损失
            val currentTool = updatedPlayer.getEquippedItem(EquipmentSlot.TOOL)
            // Only tools with a positive maxDurability lose durability. For example,
            // currentDurability 1 becomes 0 and the tool breaks, while 5 becomes 4.
            if (currentTool != null && currentTool.item.maxDurability > 0) {
                val newDurability = (currentTool.item.currentDurability - 1).coerceAtLeast(0)
                val isBroken = newDurability <= 0
                
                // 更新或移除工具
                val updatedTool = currentTool.item.copy(currentDurability = newDurability)
                var newInventory = updatedPlayer.backpack.map { stack ->
                    if (stack.isEquipped && stack.item.id == currentTool.item.id && stack.item.category == currentTool.item.category) {
                        stack.copy(item = updatedTool)
                    } else {
                        stack
                    }
                }
                
                if (isBroken) {
                    // 工具损坏，从背包移除并取消装备
                    newInventory = newInventory.filterNot { stack ->
                        stack.isEquipped && stack.item.id == currentTool.item.id && stack.item.category == currentTool.item.category
                    }
                    // A broken tool must leave both the backpack and the TOOL slot, or the slot
                    // would keep pointing at an item that is no longer held.
                    val newEquippedItems = updatedPlayer.equippedItems.toMutableMap()
                    newEquippedItems.remove(EquipmentSlot.TOOL)
                    updatedPlayer = updatedPlayer.copy(
                        backpack = newInventory,
                        equippedItems = newEquippedItems
                    )
                    // toolUseResult is set inside the update lambda and read after updateGameState
                    // returns, when the message is built.
                    toolUseResult = ToolUseResult(true, true, currentTool.item)
                } else {
                    // 工具未损坏，更新库存
                    updatedPlayer = updatedPlayer.copy(backpack = newInventory)
                    toolUseResult = ToolUseResult(true, false, currentTool.item)
                }
            }
            
            // 添加资源
            var finalInventory = addItemToInventoryWithBonus(updatedPlayer.backpack, ItemDatabase.WOOD, woodAmount)
            finalInventory = addItemToInventoryWithBonus(finalInventory, ItemDatabase.VINE, vineAmount)
            
            // 如果获得树脂，添加到库存
            if (getResin) {
                // The !! throws if ItemDatabase has no "resin" entry, so that item must exist for
                // this action to work.
                val resinItem = ItemDatabase.getItemById("resin")!!
                finalInventory = addItemToInventoryWithBonus(finalInventory, resinItem, 1)
            }
            
            val finalPlayer = updatedPlayer.copy(backpack = finalInventory)
            
            state.copy(player = finalPlayer)
        }
        
        // 构建消息
        val actualWoodAmount = if (getCurrentState().hasUsedResourceBonusAd) woodAmount * 2 else woodAmount
        val actualVineAmount = if (getCurrentState().hasUsedResourceBonusAd) vineAmount * 2 else vineAmount
        
        val lootedItems = mutableListOf(
            ItemStack(ItemDatabase.WOOD, actualWoodAmount),
            ItemStack(ItemDatabase.VINE, actualVineAmount)
        )
        
        var message = "你挥动工具砍伐树木，获得了${actualWoodAmount}个木材和${actualVineAmount}个藤蔓。"
        if (getCurrentState().hasUsedResourceBonusAd) {
            message += "（资源丰收效果：数量翻倍！）"
        }
        
        if (toolUseResult.isBroken && toolUseResult.tool != null) {
            message += "\n\n你的${toolUseResult.tool!!.name}在使用过程中损坏了！"
            // The repair-by-ad hint is added on only half of the breakages.
            if (kotlin.random.Random.nextFloat() < 0.5f) {
                message += "你可以观看广告来修复它。"
            }
        }
        
        if (getResin) {
            // Resin is reported as 2 with the bonus and 1 without it, which mirrors the doubling
            // used for wood and vine.
            val actualResinAmount = if (getCurrentState().hasUsedResourceBonusAd) 2 else 1
            val resinItem = ItemDatabase.getItemById("resin")!!
            lootedItems.add(ItemStack(resinItem, actualResinAmount))
            message += "\n意外发现了${actualResinAmount}个珍贵的树脂！"
        }
        
        // 大砍树有5%概率触发随机事件
        if (Random.nextFloat() < 0.05f) {
            // 触发毒蛇袭击事件
            applyStatusToPlayer(PlayerStatus.SICK)
            // Both statuses are applied, but the result reports only SICK as its playerStatus.
            applyStatusToPlayer(PlayerStatus.INJURED)
            updateGameState { state ->
                val updatedPlayer = state.player.copy(health = (state.player.health - 20).coerceAtLeast(0))
                state.copy(player = updatedPlayer)
            }
            
            // The event fires after the inventory update, so the player keeps the loot from this
            // action.
            onEventPopupTriggered?.invoke("snake_bite")
            
            // The normal harvest message is appended to the event text only when the tool broke.
            val eventMessage = if (toolUseResult.isBroken) {
                "突然，一条毒蛇从树后窜出咬伤了你！毒液让你感到头晕目眩，伤口也在流血。尽管如此，你还是完成了砍伐工作。$message"
            } else {
                "突然，一条毒蛇从树后窜出咬伤了你！毒液让你感到头晕目眩，伤口也在流血。尽管如此，你还是完成了砍伐工作。"
            }
            
            return ActionResult(
                type = ActionResultType.RANDOM_EVENT,
                message = eventMessage,
                lootedItems = lootedItems,
                staminaConsumed = 15,
                healthChange = -20,
                playerStatus = PlayerStatus.SICK
            )
        }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = message,
            lootedItems = lootedItems,
            staminaConsumed = 15
        )
    }
    
    /**
     * 执行采集浆果操作
     */
    private fun performGatherBerries(): ActionResult {
        // The player is read once here, so the space check and the bonus flag both use the state
        // as it was before stamina is spent.
        val player = getCurrentPlayer()
        
        // 基础产出
        var berryAmount = 2
        
        // 如果使用过资源丰收广告，则翻倍
        if (getCurrentState().hasUsedResourceBonusAd) {
            // Doubling comes before the slot check, so with the bonus the action needs room for 4
            // berries rather than 2.
            berryAmount *= 2
        }
        
        // 检查背包空间
        val requiredSlots = calculateRequiredSlots(player.backpack, ItemDatabase.BERRY, berryAmount)
        val availableSlots = player.getAvailableBackpackSlots()
        
        // A full backpack returns FAILURE before consumeResources is called.
        if (requiredSlots > availableSlots) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "背包空间不足，无法采集浆果。需要${requiredSlots}个格子，但只有${availableSlots}个格子。"
            )
        }
        
        // 检查体力
        if (!consumeResources(10)) {
            return ActionResult(
                type = ActionResultType.INSUFFICIENT_STAMINA,
                message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
            )
        }
        
        // 添加浆果到背包
        addItemToBackpack("berry", 2)
        
        // The loot and message report berryAmount, which is 2 normally and 4 with the bonus.
        val lootedItems = listOf(ItemStack(ItemDatabase.BERRY, berryAmount))
        
        var message = "你小心翼翼地在灌木丛中寻找，采集到了${berryAmount}个饱满的野生浆果。"
        if (getCurrentState().hasUsedResourceBonusAd) {
            message += "（资源丰收效果：数量翻倍！）"
        }
        
        // 大采集有5%概率触发随机事件
        if (Random.nextFloat() < 0.05f) {
            // 触发毒蛇袭击事件
            applyStatusToPlayer(PlayerStatus.SICK)
            applyStatusToPlayer(PlayerStatus.INJURED)
            // This is the same snake-bite penalty as in chopping: health drops by 20, clamped at
            // 0, after the SICK and INJURED statuses are applied.
            updateGameState { state ->
                val updatedPlayer = state.player.copy(health = (state.player.health - 20).coerceAtLeast(0))
                state.copy(player = updatedPlayer)
            }
            
            onEventPopupTriggered?.invoke("snake_bite")
            
            // The event message names the berries gathered, because the harvest was already added
            // to the backpack before the roll.
            return ActionResult(
                type = ActionResultType.RANDOM_EVENT,
                message = "正当你专心采集浆果时，一条毒蛇突然从灌木丛中窜出咬伤了你！毒液和伤口让你痛苦不堪，但你还是收获了${berryAmount}个浆果。",
                lootedItems = lootedItems,
                staminaConsumed = 10,
                healthChange = -20,
                playerStatus = PlayerStatus.SICK
            )
        }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = message,
            lootedItems = lootedItems,
            staminaConsumed = 10
        )
    }
    
}
