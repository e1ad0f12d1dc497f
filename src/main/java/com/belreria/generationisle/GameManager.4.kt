/*
 * Rolls one random positive or negative island event per call and applies it to an immutable
 * GameState, returning the new state paired with a message for the player. Each event function
 * picks an event key at random and builds a changed copy of the player, weather or supply-drop
 * fields. It fires the optional popup callback only when the event actually lands. Item grants
 * first compare calculateRequiredSlots against availableBackpackSlots, and removals or durability
 * loss replace backpack entries by copying the list. When an event cannot apply, the result is the
 * original or a lightly changed state, with an explanatory or empty message.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.Weather
import kotlin.random.Random

/**
 * Keeps no game state apart from the popup callback, so callers must keep the returned GameState
 * from each event.
 */
class GameManager {

    // 事件弹窗触发回调
    private var onEventPopupTriggered: ((String) -> Unit)? = null

    /**
     * Chooses one of four positive events with equal odds; the else branch is never reached,
     * because the key always comes from this fixed list.
     */
    private fun triggerPositiveEvent(state: GameState): Pair<GameState, String> {
        val event = listOf("rain", "shipwreck", "supply_drop", "energetic").random()
        return when (event) {
            "rain" -> {
                // 触发事件：收集雨水，获得3个干净的淡水
                val itemId = "clean_water"
                val item = ItemDatabase.getItemById(itemId)!!
                val quantityToAdd = 3
                
                // 验证背包空间
                val requiredSlots = calculateRequiredSlots(state.player.backpack, item, quantityToAdd)
                // Slots are measured against the current backpack; on a shortfall the rain still
                // sets one day of RAINY weather and the failure text goes into dailySummary, but
                // no water is added and no popup fires.
                if (requiredSlots > state.player.availableBackpackSlots) {
                    val errorMessage = "一场甘霖般的暴雨突然降临，但你的背包已满，无法收集雨水。背包空间不足，需要${requiredSlots}个格子，但只有${state.player.availableBackpackSlots}个格子。"
                    return state.copy(
                        weather = Weather.RAINY,
                        weatherDuration = 1,
                        dailySummary = errorMessage
                    ) to errorMessage
                }

                // Only reached when there is room; the popup key here is heavy_rain rather than
                // the event name.
                val newInventory = addItemToInventory(state.player.backpack, item, quantityToAdd)
                val message = "一场甘霖般的暴雨突然降临，你迅速用容器接住了珍贵的雨水。获得了干净的淡水x3。"
                
                // 触发事件弹窗
                onEventPopupTriggered?.invoke("heavy_rain")
                
                state.copy(
                    player = state.player.copy(backpack = newInventory),
                    weather = Weather.RAINY,
                    weatherDuration = 1
                ) to message
            }
            "shipwreck" -> {
                // 触发事件：赠送2个绳索，并赠送1把耐久度为25的随机石制工具
                val ropeId = "rope"
                val ropeItem = ItemDatabase.getItemById(ropeId)!!
                val quantityToAdd = 2
                
                // 随机选择石质工具
                val toolId = if (Random.nextBoolean()) "stone_axe" else "stone_pickaxe"
                // Stone axe or stone pickaxe with even odds; the copy keeps the database item but
                // sets currentDurability to 25, and toolName below repeats the same choice for the
                // message.
                val baseItem = ItemDatabase.getItemById(toolId)!!
                val toolItem = baseItem.copy(
                    currentDurability = 25 // 破旧的工具，只有25点耐久度
                )
                val toolName = if (toolId == "stone_axe") "石斧" else "石镐"
                
                // 验证总共需要的背包空间
                val requiredSlotsRope = calculateRequiredSlots(state.player.backpack, ropeItem, quantityToAdd)
                val requiredSlotsTool = calculateRequiredSlots(state.player.backpack, toolItem, 1)
                // Both needs are computed against the same untouched backpack and summed, e.g.
                // rope needing 1 slot and the tool needing 1 requires 2 free; unlike rain, a
                // shortfall leaves the state wholly unchanged.
                val totalRequiredSlots = requiredSlotsRope + requiredSlotsTool
                if (totalRequiredSlots > state.player.availableBackpackSlots) {
                    val errorMessage = "海滩上出现了一块船只残骸，但你的背包已满，无法拾取物品。背包空间不足，需要${totalRequiredSlots}个格子，但只有${state.player.availableBackpackSlots}个格子。"
                    return state to errorMessage // 不改变状态，返回错误消息
                }
                
                // 依次放入绳索和工具
                val inventoryWithRope = addItemToInventory(state.player.backpack, ropeItem, quantityToAdd)
                // The tool goes into the list that already holds the rope, so both additions are
                // kept.
                val newInventory = addItemToInventory(inventoryWithRope, toolItem, 1)
                
                val message = "海滩上出现了一块船只残骸，你在其中找到了一些有用的物品。获得了绳索x2和一把损坏的${toolName}。"
                
                // 触发事件弹窗
                onEventPopupTriggered?.invoke("shipwreck")
                
                state.copy(player = state.player.copy(backpack = newInventory)) to message
            }
            "supply_drop" -> {
                // Only one supply drop may be pending: a second roll reruns the whole
                // positive-event picker on a copy with the flag cleared, then forces the flag back
                // on and restores the original reward list over whatever the rerun produced.
                if (state.hasSupplyDrop) {
                    // 如果当前天已有空投，改为重新随机执行一个正向事件，并保留原有空投
                    val otherEvents = listOf("rain", "shipwreck", "energetic")
                    val otherEvent = otherEvents.random()
                    val otherEventResult = when (otherEvent) {
                        "rain" -> triggerPositiveEvent(state.copy(hasSupplyDrop = false))
                        "shipwreck" -> triggerPositiveEvent(state.copy(hasSupplyDrop = false))
                        "energetic" -> triggerPositiveEvent(state.copy(hasSupplyDrop = false))
                        else -> triggerPositiveEvent(state.copy(hasSupplyDrop = false))
                    }
                    // 保持空投状态
                    val newState = otherEventResult.first.copy(hasSupplyDrop = true, supplyDropRewards = state.supplyDropRewards)
                    newState to otherEventResult.second
                } else {
                    // 触发空投事件：补给箱缓缓降落在人物附近。玩家可以点击屏幕右上方的宝箱来观看广告获取奖励。
                    val supplyDropRewards = listOf(
                        Pair("cooked_meat", 2),
                        Pair("bandage", 1),
                        Pair("iron_ingot", 1)
                    )
                    // Rewards are stored on the state as item id and quantity pairs; nothing
                    // enters the backpack here.
                    val newState = state.copy(
                        hasSupplyDrop = true,
                        supplyDropRewards = supplyDropRewards
                    )
                    
                    // 触发事件弹窗
                    onEventPopupTriggered?.invoke("supply_drop")
                    
                    val message = "天空中突然出现了一个神秘的补给箱，缓缓降落在不远处。你可以点击屏幕右上方的宝箱来观看广告获取奖励。"
                    newState to message
                }
            }
            "energetic" -> {
                // 触发事件：应用一个临时Buff（精力充沛）
                val energeticStatus = PlayerStatus.ENERGETIC
                // Only the statusEffects of the returned player are used, copied onto the state's
                // player; the trailing number matches the day counts given in the event messages.
                val playerWithStatus = addStatusToPlayer(state.player, energeticStatus, 1)
                val message = "你感到全身充满了活力和干劲，今天你的体力似乎格外充沛！（精力充沛状态：体力恢复+20）"
                
                // 触发事件弹窗
                onEventPopupTriggered?.invoke("energetic")
                
                state.copy(
                    player = state.player.copy(statusEffects = playerWithStatus.statusEffects)
                ) to message
            }
            else -> state to ""
        }
    }

    /**
     * Chooses one of four negative events with equal odds; tool_damage and food_theft change state
     * only when the backpack holds a matching item.
     */
    private fun triggerNegativeEvent(state: GameState): Pair<GameState, String> {
        val event = listOf("drought", "tool_damage", "nightmare", "food_theft").random()
        return when (event) {
            "drought" -> {
                // 触发事件：干旱，玩家获得持续2天的干旱状态。
                val droughtStatus = PlayerStatus.DROUGHT_AFFECTED
                // Besides the status, the returned state adds drought with 2 to eventCooldowns;
                // adding a pair to a map replaces any earlier drought entry.
                val playerWithStatus = addStatusToPlayer(state.player, droughtStatus, 2)
                val message = "可怕的干旱降临了这座岛屿，母子河开始干涸，你发现很难从母子河获得水源。（持续干旱状态：2天内无法从河流获得脏水）"
                
                // 触发事件弹窗
                onEventPopupTriggered?.invoke("drought")
                
                // 将干旱记录到事件冷却中
                state.copy(
                    player = state.player.copy(statusEffects = playerWithStatus.statusEffects),
                    eventCooldowns = state.eventCooldowns + ("drought" to 2) // 2天冷却
                ) to message
            }
            "tool_damage" -> {
                // 触发事件：随机找一把工具或武器，耐久度减少最大耐久度的25%。
                val allTools = state.player.backpack.filter { 
                    // Tools and weapons are both candidates, so an equipped weapon can be the one
                    // damaged.
                    it.item.category == ItemCategory.TOOL || it.item.category == ItemCategory.WEAPON 
                }
                if (allTools.isNotEmpty()) {
                    val toolStack = allTools.random()
                    // Damage is a quarter of maxDurability rounded down, at least 1: maxDurability
                    // 100 gives 25, while 3 gives 0.75, truncated to 0 and raised to 1.
                    val damage = (toolStack.item.maxDurability * 0.25f).toInt().coerceAtLeast(1)
                    // Durability bottoms out at zero, e.g. current 20 minus damage 25 gives 0,
                    // which takes the removal branch below.
                    val newDurability = (toolStack.item.currentDurability - damage).coerceAtLeast(0)
                    val updatedTool = toolStack.item.copy(currentDurability = newDurability)
                    
                    // 替换背包中的物品
                    val toolIndex = state.player.backpack.indexOf(toolStack)
                    val newInventory = state.player.backpack.toMutableList()
                    // indexOf finds the first entry equal to the chosen stack; if none matches,
                    // control falls through to the unchanged state with an empty message.
                    if (toolIndex >= 0) {
                        // 如果工具损坏完全（耐久度为0），移除它
                        if (newDurability <= 0) {
                            // 从背包中移除
                            newInventory.removeAt(toolIndex)
                            
                            // 从装备中移除
                            val newEquipped = state.player.equippedItems.toMutableMap()
                            // The equipment slot follows the item category, and it is cleared only
                            // when the broken stack was marked equipped; otherwise equippedItems
                            // is copied unchanged.
                            val slot = when (toolStack.item.category) {
                                ItemCategory.TOOL -> EquipmentSlot.TOOL
                                ItemCategory.WEAPON -> EquipmentSlot.WEAPON
                                else -> null
                            }
                            if (slot != null && toolStack.isEquipped) {
                                newEquipped.remove(slot)
                            }
                            
                            val message = "你的${toolStack.item.name}意外损坏了！"
                            
                            // 触发事件弹窗
                            onEventPopupTriggered?.invoke("tool_damage")
                            
                            return state.copy(
                                player = state.player.copy(
                                    backpack = newInventory,
                                    equippedItems = newEquipped
                                )
                            ) to message
                        } else {
                            // 如果工具未损坏完全，更新耐久度
                            newInventory[toolIndex] = toolStack.copy(item = updatedTool)
                            
                            // The stack keeps its place in the backpack with only its item
                            // replaced by the lower-durability copy.
                            val message = "你的${toolStack.item.name}受到了损坏，耐久度降低了${damage}点。"
                            
                            // 触发事件弹窗
                            onEventPopupTriggered?.invoke("tool_damage")
                            
                            return state.copy(
                                player = state.player.copy(
                                    backpack = newInventory
                                )
                            ) to message
                        }
                    }
                }
                // Reached when no tool or weapon is carried, returning no change, no popup and an
                // empty message.
                state to ""
            }
            "nightmare" -> {
                // 触发事件：体力瞬间下降10点。
                val newStamina = (state.player.stamina - 10).coerceAtLeast(0)
                // Stamina drops by 10 but never below zero, e.g. 6 becomes 0, and the nightmare
                // status is added alongside.
                val nightmareStatus = PlayerStatus.NIGHTMARE
                val playerWithStatus = addStatusToPlayer(state.player, nightmareStatus, 1)
                val message = "夜里你被可怕的噩梦困扰，醒来时感到精神萎靡不振，立即失去了10点体力。"
                
                // 触发事件弹窗
                onEventPopupTriggered?.invoke("nightmare")
                
                state.copy(
                    player = state.player.copy(stamina = newStamina, statusEffects = playerWithStatus.statusEffects)
                ) to message
            }
            "food_theft" -> {
                // 触发事件：小动物偷吃。如果玩家有背包食材，随机消耗1份；否则只留警告。
                val availableFoods = state.player.backpack.filter { it.item.category == ItemCategory.FOOD }
                if (availableFoods.isNotEmpty()) {
                    // The food is picked by stack, but one unit is then removed by its item id
                    // through removeItemFromInventoryFIFO rather than from the picked stack
                    // directly.
                    val foodToSteal = availableFoods.random()
                    // 从背包中移除1个食物
                    val newInventory = removeItemFromInventoryFIFO(state.player.backpack, foodToSteal.item.id, 1)
                    val message = "夜里有小动物偷吃了你储存的食物！你发现${foodToSteal.item.name}被偷走了一份。"
                    
                    // 触发事件弹窗
                    onEventPopupTriggered?.invoke("food_theft")
                    
                    return state.copy(
                        player = state.player.copy(backpack = newInventory)
                    ) to message
                } else {
                    // With no food, only the warning text comes back; the state is unchanged and
                    // no popup fires.
                    val message = "小动物来偷食物，但你目前没有任何食物可偷。"
                    state to message
                }
            }
            else -> state to ""
        }
    }

}
