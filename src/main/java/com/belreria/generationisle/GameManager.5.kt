/*
 * Runs a location action chosen by id, and holds the beach driftwood search, stone gathering, raft
 * progress report and tool-durability helpers. performLocationAction first checks that the current
 * location offers the id to this player, then dispatches on the raw id string: fixed ids go to
 * their handlers, and the move_to_ and search_heritage_ prefixes are routed separately. Handlers
 * that grant items call consumeResources before changing the backpack, and read
 * currentState.hasUsedResourceBonusAd to double quantities. The durability helpers write their
 * changes through updateGameState, and useTool passes its outcome out of the update lambda through
 * a captured variable.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import kotlin.random.Random

// This excerpt is one section of a larger class. It holds the handlers that run a
// location's action by its id, plus the driftwood, stone, raft and tool-use logic.
// Members used here but declared elsewhere in the class:
//   val currentState: GameState
//   fun updateGameState(update: (GameState) -> GameState)
//   private fun triggerAutoSave()
//   val currentPlayer: Player
//   fun consumeResources(staminaCost: Int): Boolean
//   fun addItemToBackpack(itemId: String, quantity: Int): Boolean
//   private fun addItemToBackpackDirect(itemId: String, quantity: Int): Boolean
//   private fun isResourceItem(itemId: String): Boolean
//   fun calculateRequiredSlots(inventory: List<ItemStack>, item: Item, quantity: Int): Int
//   private fun performChopTrees(): ActionResult
//   private fun performGatherBerries(): ActionResult
//   private fun performGatherHerbs(): ActionResult
//   private fun performTrapAction(): ActionResult
//   private fun performMineStone(): ActionResult
//   private fun performGoToPeak(): ActionResult
//   private fun performOpenStorageBox(): ActionResult
//   private fun performChopBamboo(): ActionResult
//   private fun performFindBambooShoots(): ActionResult
//   private fun performDigClay(): ActionResult
//   private fun performDrinkRiverWater(): ActionResult
//   private fun performCollectCleanWater(): ActionResult
//   private fun performFishing(): ActionResult
//   private fun performMineIron(): ActionResult
//   fun moveToLocation(locationId: String): ActionResult
//   private fun performRestOutdoors(): ActionResult
//   private fun performRestInShelter(): ActionResult
//   fun performHeritageSearch(actionId: String): ActionResult
//   class ToolUseResult(wasUsed: Boolean, broken: Boolean, item: Item?)
class GameManager {

    /**
     * 执行位置行动
     */
    fun performLocationAction(actionId: String): ActionResult {
        // With no current location, the call fails before the action list is looked at or any
        // state changes.
        val currentLocation = currentState.currentLocation ?: return ActionResult(
            type = ActionResultType.FAILURE,
            message = "无法确定当前位置"
        )

        // The id must be among the actions the location offers this player, so a known handler id
        // is still refused where it isn't listed.
        val availableActions = currentLocation.getAvailableActions(currentPlayer)
        val action = availableActions.find { it.id == actionId } ?: return ActionResult(
            type = ActionResultType.FAILURE,
            message = "未找到指定行动"
        )

        // Dispatch keys on actionId itself; the matched action is used only as the availability
        // check above.
        return when (actionId) {
            "chop_trees" -> performChopTrees()
            "gather_berries" -> performGatherBerries()
            "gather_herbs" -> performGatherHerbs()
            "find_stones" -> performFindStones()
            "trap_action" -> performTrapAction()
            "mine_stone" -> performMineStone()
            "search_driftwood" -> performSearchDriftwood()
            "go_to_peak" -> performGoToPeak()
            "open_storage_box" -> performOpenStorageBox()
            "rest_outdoors" -> performRestOutdoors()
            "rest_in_shelter" -> performRestInShelter()
            
            "chop_bamboo" -> performChopBamboo()
            "find_bamboo_shoots" -> performFindBambooShoots()
            "dig_clay" -> performDigClay()
            
            "drink_river_water" -> performDrinkRiverWater()
            "collect_clean_water" -> performCollectCleanWater()
            
            "fishing" -> performFishing()
            "check_raft" -> performCheckRaft()
            
            "mine_iron" -> performMineIron()
            
            // 移动相关行动
            else -> {
                // The prefix is stripped to get the target id, e.g. "move_to_x" becomes "x", which
                // is passed to moveToLocation.
                if (actionId.startsWith("move_to_")) {
                    val targetLocationId = actionId.removePrefix("move_to_")
                    moveToLocation(targetLocationId)
                } else if (actionId.startsWith("search_heritage_")) {
                    // The full id, prefix included, is passed on to performHeritageSearch.
                    performHeritageSearch(actionId)
                } else {
                    // This covers ids the location offers that have no handler here; the id is
                    // named in the failure message.
                    ActionResult(
                        type = ActionResultType.FAILURE,
                        message = "未实现的行动: $actionId"
                    )
                }
            }
        }
    }

    /**
     * 搜寻漂流物 - 随机小概率获得额外物品
     */
    private fun performSearchDriftwood(): ActionResult {
        // Ten stamina is taken up front; on failure the method returns before any item is added.
        if (!consumeResources(10)) {
            return ActionResult(type = ActionResultType.INSUFFICIENT_STAMINA, message = "体力不足，无法执行此行动。请通过休息来恢复体力。")
        }

        // 触发条件 (40% 基础概率)
        val triggerChance = 0.4f
        // This single draw decides whether a driftwood find happens; getRandomDriftwoodItem makes
        // a second, independent draw to pick which item.
        val randomValue = Random.nextFloat()

        // 数量翻倍
        val woodQuantity = if (currentState.hasUsedResourceBonusAd) 2 else 1
        addItemToBackpack("wood", 1) // 基础获得

        // The reported list starts with the wood stack sized by woodQuantity, and any driftwood
        // find is appended to it.
        val gainedItems = mutableListOf(ItemStack(item = ItemDatabase.WOOD, quantity = woodQuantity))
        var message = "你沿着海滩仔细搜寻，海浪冲上岸的漂流物中找到了${woodQuantity}个木材。"
        
        if (currentState.hasUsedResourceBonusAd) {
            message += "（资源丰收效果：数量翻倍！）"
        }

        // randomValue is in [0, 1), so values below 0.4 trigger a find; e.g. 0.25 triggers and 0.4
        // does not.
        if (randomValue < triggerChance) {
            // 调用辅助函数来决定获得哪个漂流物
            val driftwoodResult = getRandomDriftwoodItem()

            // 检查 Pair 是否为 null，并解构
            if (driftwoodResult != null) {
                val (itemId, baseQuantity) = driftwoodResult
                // Doubling applies only when the bonus flag is set and isResourceItem accepts the
                // found id.
                val bonusQuantity = if (currentState.hasUsedResourceBonusAd && isResourceItem(itemId)) {
                    baseQuantity * 2
                } else {
                    baseQuantity
                }
                
                // 正常添加到背包和记录
                addItemToBackpack(itemId, baseQuantity)
                // The non-null assertion requires every id returned by getRandomDriftwoodItem to
                // exist in ItemDatabase, otherwise this line throws.
                val foundItemStack = ItemStack(item = ItemDatabase.getItemById(itemId)!!, quantity = bonusQuantity)
                gainedItems.add(foundItemStack)
                message += "\n还意外发现了${bonusQuantity}个${ItemDatabase.getItemById(itemId)?.name}！"
            }
        }

        // Once stamina is paid the search always reports success, with or without a driftwood
        // find.
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = message,
            itemsGained = gainedItems,
            staminaConsumed = 10
        )
    }

    /**
     * 辅助函数：根据概率表，随机决定一个漂流物
     */
    private fun getRandomDriftwoodItem(): Pair<String, Int>? {
        // Random.nextFloat returns a value in [0, 1), compared against cumulative thresholds.
        val rand = Random.nextFloat()

        // Branches are checked in order, so each band is the gap between thresholds; e.g. 0.62
        // fails 0.60 and passes 0.75, giving bamboo (15%). Reordering or editing one threshold
        // changes the neighbouring bands.
        return when {
            // 绳子 (Vine): 35%
            rand < 0.35f -> Pair("vine", 1)
            // 脏水 (Dirty Water): 累计 60%
            rand < 0.60f -> Pair("dirty_water", 1)
            // 竹子 (Bamboo): 累计 75%
            rand < 0.75f -> Pair("bamboo", 1)
            // 绳索 (Rope): 累计 83%
            rand < 0.83f -> Pair("rope", 1)
            // 兽皮 (Hide): 累计 89%
            rand < 0.89f -> Pair("hide", 1)
            // 生鱼 (Raw Fish): 累计 93%
            rand < 0.93f -> Pair("raw_fish", 1)
            // 竹笋 (Bamboo Shoot): 累计 97%
            rand < 0.97f -> Pair("bamboo_shoot", 1)
            // 树脂 (Resin): 累计 99%
            rand < 0.99f -> Pair("resin", 1)
            // 获得清水 (Clean Water): 累计 100%
            rand < 1.00f -> Pair("clean_water", 1)
            // 什么都没发现
            else -> null
        }
    }

    /**
     * 执行找石头逻辑
     */
    private fun performFindStones(): ActionResult {
        val player = currentPlayer
        val baseQuantity = 2
        // Two stones normally, four with the resource bonus.
        val quantity = if (currentState.hasUsedResourceBonusAd) baseQuantity * 2 else baseQuantity

        val stoneItem = ItemDatabase.STONE
        // The slot check comes before stamina, so a full backpack refuses the action without
        // spending stamina.
        val requiredSlots = calculateRequiredSlots(player.backpack, stoneItem, quantity)
        if (requiredSlots > player.availableBackpackSlots) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "背包空间不足，无法寻找石头。需要${requiredSlots}个格子，但只有${player.availableBackpackSlots}个格子。"
            )
        }

        // Five stamina is taken only after room is confirmed.
        if (!consumeResources(5)) {
            return ActionResult(type = ActionResultType.INSUFFICIENT_STAMINA, message = "体力不足，无法执行此行动。请通过休息来恢复体力。")
        }

        // The direct add is used here because the slot check above has already been passed.
        addItemToBackpackDirect("stone", quantity)

        var message = "你在海滩上仔细寻找，收集了${quantity}个大小合适的石头。"
        if (currentState.hasUsedResourceBonusAd) {
            message += "（资源丰收效果：数量翻倍！）"
        }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = message,
            itemsGained = listOf(ItemStack(item = ItemDatabase.STONE, quantity = quantity)),
            staminaConsumed = 5
        )
    }

    /**
     * 检查木筏进度
     */
    private fun performCheckRaft(): ActionResult {
        // Checking the raft reads state only; it costs no stamina and changes nothing.
        val progress = currentState.raftProgress
        
        // 显示当前进度
        val progressMessage = """
            木船建造进度:
            硬木: ${progress.hardwood}/100
            结实的绳索: ${progress.strongRope}/50
            防水的油布: ${progress.waterproofCloth}/10
            金属零件: ${progress.metalParts}/20
            稳固的龙骨: ${progress.sturdyKeel}/1
            总进度: ${(progress.progressPercentage * 100).toInt()}%
        """.trimIndent()
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = progressMessage
        )
    }

    /**
     * 使用装备栏中的工具，消耗一点耐久度
     */
    private fun useTool(toolSlot: EquipmentSlot): ToolUseResult {
        // updateGameState takes a lambda, so the outcome is written to this captured variable and
        // read after the update.
        var result: ToolUseResult? = null
        
        updateGameState { state ->
            val equippedItemStack = state.player.getEquippedItem(toolSlot)
            // With nothing in the slot the state is returned unchanged and wasUsed is false.
            if (equippedItemStack == null) {
                result = ToolUseResult(wasUsed = false, broken = false, item = null)
                return@updateGameState state
            }
            
            val toolItem = equippedItemStack.item
            // A maxDurability of zero or less marks the item as not wearing out, so nothing is
            // changed.
            if (toolItem.maxDurability <= 0) {
                // 不是可损坏物品
                result = ToolUseResult(wasUsed = false, broken = false, item = null)
                return@updateGameState state
            }
            
            // Durability drops by one and counts as broken at zero or below; e.g. 1 becomes 0, and
            // 0 becomes -1, stored as 0.
            val newDurability = toolItem.currentDurability - 1
            val isBroken = newDurability <= 0
            val newDurabilityFixed = newDurability.coerceAtLeast(0)
            
            val updatedItem = toolItem.copy(currentDurability = newDurabilityFixed)
            
            // Every equipped stack matching both id and category receives the worn copy.
            val newBackpack = state.player.backpack.map { stack ->
                if (stack.isEquipped && stack.item.id == toolItem.id && stack.item.category == toolItem.category) {
                    stack.copy(item = updatedItem)
                } else {
                    stack
                }
            }.toMutableList()

            // The lookup runs on the updated backpack, so the equipped map entry gets the worn
            // item.
            val newEquippedItem = newBackpack.find { it.isEquipped && it.item.id == toolItem.id }
            var newEquippedItems = state.player.equippedItems

            if (isBroken) {
                // 损坏时移除背包中的堆叠
                newBackpack.removeAll { it.item.id == toolItem.id && it.item.currentDurability <= 0 }
                newEquippedItems = newEquippedItems.toMutableMap().apply { remove(toolSlot) }
            } else {
                if (newEquippedItem != null) {
                    // The slot is refreshed only when an equipped stack with this id was found.
                    newEquippedItems = newEquippedItems.toMutableMap().apply { put(toolSlot, newEquippedItem) }
                }
            }
            
            // The returned item is the worn copy, carrying the new durability.
            result = ToolUseResult(wasUsed = true, broken = isBroken, item = updatedItem)
            
            // Backpack and equipped map are replaced together in one state copy.
            state.copy(player = state.player.copy(backpack = newBackpack, equippedItems = newEquippedItems))
        }

        currentPlayer.getEquippedItem(toolSlot)

        // Autosave runs only when durability was actually spent.
        if (result?.wasUsed == true) {
            triggerAutoSave()
            currentPlayer.getEquippedItem(toolSlot)
        }

        // The fallback covers the case where the lambda never assigned a result.
        return result ?: ToolUseResult(wasUsed = false, broken = false, item = null)
    }
    
    /**
     * 使用背包中的武器，消耗一点耐久度
     */
    private fun useWeaponFromBackpack(weaponId: String): ToolUseResult {
        // The first stack with this id is used, equipped or not.
        val backpackItem = currentPlayer.backpack.find { it.item.id == weaponId }
        if (backpackItem == null) {
            return ToolUseResult(wasUsed = false, broken = false, item = null)
        }
        
        val weapon = backpackItem.item
        if (weapon.maxDurability <= 0) {
            return ToolUseResult(wasUsed = false, broken = false, item = null)
        }
        
        // Durability is computed from currentPlayer before the update, not from the state the
        // lambda receives.
        val newDurability = weapon.currentDurability - 1
        val isBroken = newDurability <= 0
        
        // Every stack with this id is either removed when broken or set to the same new
        // durability.
        updateGameState { state ->
            val newBackpack = state.player.backpack.mapNotNull { stack ->
                if (stack.item.id == weaponId) {
                    if (isBroken) {
                        // 移除损坏的武器
                        null
                    } else {
                        // 更新耐久度
                        val updatedWeapon = stack.item.copy(currentDurability = newDurability)
                        stack.copy(item = updatedWeapon)
                    }
                } else {
                    stack
                }
            }
            
            state.copy(player = state.player.copy(backpack = newBackpack))
        }
        
        // The returned item is the weapon as read before use; e.g. durability 3 leaves stacks at
        // 2, but the returned item still shows 3.
        return ToolUseResult(wasUsed = true, broken = isBroken, item = weapon)
    }
    
}
