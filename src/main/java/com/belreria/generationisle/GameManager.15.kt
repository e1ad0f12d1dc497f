/*
 * Runs the island game's generational cycle, heritage (relic) pickups and map movement, always
 * reading `currentState` and `currentPlayer` and writing changes back only through
 * `updateGameState`. When a character dies, `startNextGeneration` leaves one heritage at the death
 * location, picks a birth spot by facility priority and swaps in a fresh heir. Heritage search
 * actions carry an index into the current location's filtered heritage list, which
 * `performHeritageSearch` parses back out, so action lists must be rebuilt after each pickup.
 * Movement actions list unlocked neighbours, costing more time and using compass wording while a
 * neighbour is unexplored.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.Heritage
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.LocationAction
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect

/**
 * Holds no fields of its own; every method reads and replaces the shared game state, so results
 * depend on the order of calls.
 */
class GameManager {


    /**
     * 开始下一代
     */
    fun startNextGeneration(): ActionResult {
        val player = currentPlayer
        
        // Every later step assumes this gate passed; on failure nothing in the state changes.
        if (!player.canStartNextGeneration()) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "无法开始下一代：角色未死亡或未满足传承条件"
            )
        }
        
        // 1. 查找当前位置是否已有本代留下的遗物
        val currentLocation = currentState.currentLocation
        // Checks the pre-update state, so a heritage is only created once per generation, name and
        // location; a null current location is treated as "beach" for this match.
        val existingHeritage = currentState.heritages.find { 
            it.generation == player.generation && 
            it.playerName == player.name &&
            it.locationId == (currentLocation?.id ?: "beach") 
        }
        
        // 2. 确定落地位置
        val birthLocationId = determineBirthLocation()
        
        // 3. 生成新玩家
        val newPlayer = createNextGenerationPlayer(player, birthLocationId)
        
        // 4. 更新游戏状态
        updateGameState { currentState ->
            // 当前位置没有本代遗物时才创建新的遗物
            val heritages = if (existingHeritage == null) {
                // `createHeritage` receives the possibly null `currentLocation` itself, not the
                // "beach" fallback used by the duplicate check above.
                currentState.heritages + createHeritage(player, currentLocation)
            } else {
                currentState.heritages
            }
            // The heir replaces the player, death and game-over flags are cleared and morale
            // resets to 100, while map, raft, storage and heritages carry over.
            currentState.copy(
                player = newPlayer,
                locations = currentState.locations,
                raftProgress = currentState.raftProgress,
                storageBox = currentState.storageBox,
                storageBoxCapacity = currentState.storageBoxCapacity,
                hasStorageBox = currentState.hasStorageBox,
                heritages = heritages,
                isGameOver = false,
                isPlayerDead = false,
                showDeathDialog = false,
                backpackExpansionCount = currentState.backpackExpansionCount,
                isResting = false,
                morale = 100,
                statistics = currentState.statistics.copy(
                    maxSurvivalDays = maxOf(currentState.statistics.maxSurvivalDays, player.dayCount) // 更新历史最高
                )
            )
        }
        
        // The message shows the raw location id, not its display name.
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "新的一代开始了！${newPlayer.name}在${birthLocationId}醒来，继承了先辈的意志。"
        )
    }
    
    /**
     * 确定落地位置
     */
    private fun determineBirthLocation(): String {
        // 优先级：石头屋 > 木屋 > 简易窝棚 > 篝火 > 海滩
        val priorityFacilities = listOf("stone_house", "wooden_house", "simple_shelter", "campfire")
        // Facility priority beats map order: a location with a wooden_house wins over an earlier
        // one with only a campfire; among equal facilities the first in `values` iteration order
        // wins.
        val locations = currentState.locations.values
        
        for (facilityId in priorityFacilities) {
            val bestLocation = locations.firstOrNull { location -> location.hasFacility(facilityId) }
            if (bestLocation != null) {
                return bestLocation.id
            }
        }
        
        // Reached only when no location has any listed facility.
        return "beach"
    }
    
    /**
     * 创建下一代角色
     */
    private fun createNextGenerationPlayer(oldPlayer: Player, birthLocationId: String): Player {
        // 确定遗传状态
        val inheritedStatuses = mutableListOf<StatusEffect>()
        
        // ANCESTRAL_REVELATION -> INHERITED_WISDOM
        if (oldPlayer.hasStatus(PlayerStatus.ANCESTRAL_REVELATION)) {
            // Only this one status passes down, converted to a different status; all other
            // statuses of the old player are dropped.
            inheritedStatuses.add(StatusEffect(
                type = PlayerStatus.INHERITED_WISDOM,
                durationDays = -1
            ))
        }
        
        // Example: generation 3 dying on day 42 yields generation 4 starting on day 43, with full
        // stats, an empty backpack, no knowledge and 3 slots.
        return Player(
            name = "愚公",
            generation = oldPlayer.generation + 1,
            dayCount = oldPlayer.dayCount + 1, // 延续上一代的天数
            health = 100,
            hunger = 100,
            thirst = 100,
            energy = 100,
            spiritualHealth = 100,
            mood = 100,
            stamina = 100,
            maxWeight = 500,
            activeStatuses = inheritedStatuses,
            backpack = emptyList(),
            knowledge = emptyMap(),
            locationId = birthLocationId,
            isResting = false,
            maxInventorySlots = 3, // 初始3格
            backpackExpansionCount = 0,
            isAlive = true
        )
    }
    
    // ========== 遗物系统 ==========
    
    /**
     * 获取指定位置的遗物列表
     */
    fun getHeritagesAtLocation(locationId: String): List<Heritage> {
        // Order follows `heritages`, and the indices callers pass to the search methods refer to
        // positions in this filtered list, not the full list.
        return currentState.heritages.filter { it.locationId == locationId }
    }
    
    /**
     * 搜索遗物
     */
    fun searchHeritage(heritageIndex: Int): ActionResult {
        // Both search methods resolve the index against the current location, not a location
        // passed in.
        val currentLoc = currentState.currentLocation
        if (currentLoc == null) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "无法确定当前位置"
            )
        }
        
        // Example: if heritages at this location are [A, B], index 1 selects B even if B sits at
        // position 5 of the full list.
        val heritages = getHeritagesAtLocation(currentLoc.id)
        if (heritageIndex < 0 || heritageIndex >= heritages.size) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "未找到指定的遗物"
            )
        }
        
        // `player` is a snapshot taken before any items are added, so every slot estimate below
        // uses the unchanged backpack.
        val heritage = heritages[heritageIndex]
        val player = currentPlayer
        
        // 检查背包空间
        val slotsNeeded = heritage.items.sumOf { stack ->
            calculateRequiredSlots(player.backpack, stack.item, stack.quantity)
        }
        
        // Example: two stacks each needing 1 slot against 1 free slot gives 2 > 1, and nothing is
        // taken.
        if (slotsNeeded > player.availableBackpackSlots) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "背包空间不足，需要${slotsNeeded}个格子，但只有${player.availableBackpackSlots}个格子"
            )
        }
        
        // 尝试添加物品
        val gainedItems = mutableListOf<ItemStack>()
        for (itemStack in heritage.items) {
            // Only stacks that `addItemToBackpack` accepts are reported back to the caller.
            if (addItemToBackpack(itemStack.item.id, itemStack.quantity)) {
                gainedItems.add(itemStack)
            }
        }
        
        // 从游戏状态中移除遗物
        updateGameState { currentState ->
            currentState.copy(
                heritages = currentState.heritages.filter { it != heritage }
            )
        }
        
        // Lists only the gained stacks, so the message and `itemChanges` agree.
        val itemsDescription = gainedItems.joinToString(", ") { "${it.item.name} x${it.quantity}" }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你搜索了第${heritage.generation}代${heritage.playerName}留下的遗物，获得了：${itemsDescription}",
            itemChanges = gainedItems
        )
    }
    
    /**
     * 选择性搜索遗物（从选定的遗物中取出指定物品）
     * 支持部分取出：取出后遗物移除已取物品，保留未取物品
     */
    fun searchHeritageSelective(heritageIndex: Int, selectedItems: List<ItemStack>): ActionResult {
        // Shares the location and index checks of `searchHeritage`, but takes only the stacks the
        // caller chose.
        val currentLoc = currentState.currentLocation
        if (currentLoc == null) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "无法确定当前位置"
            )
        }
        
        val heritages = getHeritagesAtLocation(currentLoc.id)
        if (heritageIndex < 0 || heritageIndex >= heritages.size) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "未找到指定的遗物"
            )
        }
        
        val heritage = heritages[heritageIndex]
        val player = currentPlayer
        
        // Checked after the index, so a bad index reports a missing heritage first.
        if (selectedItems.isEmpty()) {
            return ActionResult(type = ActionResultType.FAILURE, message = "没有选择任何物品")
        }
        
        // 计算所有选定物品需要的背包格子数
        val totalSlotsNeeded = selectedItems.sumOf { stack ->
            calculateRequiredSlots(player.backpack, stack.item, stack.quantity)
        }
        
        // Only the selected stacks are counted, so a partial pickup can fit where a full search
        // would not.
        if (totalSlotsNeeded > player.availableBackpackSlots) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "背包空间不足，需要${totalSlotsNeeded}个格子，但只有${player.availableBackpackSlots}个格子"
            )
        }
        
        // 尝试添加物品
        val gainedItems = mutableListOf<ItemStack>()
        for (itemStack in selectedItems) {
            // Adds are made one by one, so later stacks see the backpack as changed by earlier
            // ones.
            if (addItemToBackpack(itemStack.item.id, itemStack.quantity)) {
                gainedItems.add(itemStack)
            }
        }
        
        // 从遗物中移除已取走的物品，保留未取的物品
        val remainingItems = heritage.items.toMutableList()
        for (selected in selectedItems) {
            // A stack leaves the heritage only when id and quantity both match; with wood x5 and
            // rope x2, selecting wood x5 leaves rope x2, while selecting wood x3 leaves both.
            remainingItems.removeAll { it.item.id == selected.item.id && it.quantity == selected.quantity }
        }
        
        // Matches the old heritage by equality, so any entry equal to it is removed or replaced.
        updateGameState { currentState ->
            if (remainingItems.isEmpty()) {
                // 遗物已取空，删除整个遗物
                currentState.copy(
                    heritages = currentState.heritages.filter { it != heritage }
                )
            } else {
                // 遗物未取空，更新剩余物品
                val updatedHeritage = heritage.copy(items = remainingItems)
                // Replaces the matching entry in place, keeping its position so later index-based
                // actions still line up.
                currentState.copy(
                    heritages = currentState.heritages.map { 
                        if (it == heritage) updatedHeritage else it 
                    }
                )
            }
        }
        
        // Built from gained stacks, as in the full search.
        val itemsDescription = gainedItems.joinToString(", ") { "${it.item.name} x${it.quantity}" }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你从第${heritage.generation}代${heritage.playerName}的遗物中拿取了：${itemsDescription}",
            itemChanges = gainedItems
        )
    }
    
    /**
     * 获取遗物搜索行动列表（作为地点行动）
     */
    fun getHeritageSearchActions(locationId: String): List<LocationAction> {
        // Indices here must match those resolved by `searchHeritage`, so actions are valid only
        // while the list is unchanged.
        val heritages = getHeritagesAtLocation(locationId)
        // Each id ends with the list index, which `performHeritageSearch` parses back.
        return heritages.mapIndexed { index, heritage ->
            LocationAction(
                id = "search_heritage_$index",
                name = "搜索第${heritage.generation}代遗物",
                description = "搜索第${heritage.generation}代${heritage.playerName}留下的遗物（第${heritage.deathDay}天，${heritage.deathCause}）",
                timeCost = 0
            )
        }
    }
    
    /**
     * 执行遗物搜索（通过ActionResult处理）
     */
    fun performHeritageSearch(actionId: String): ActionResult {
        // Example: "search_heritage_2" passes this check and parses to 2; "search_heritage_x"
        // passes it but fails parsing below.
        if (!actionId.startsWith("search_heritage_")) {
            return ActionResult(type = ActionResultType.FAILURE, message = "无效的遗物搜索行动")
        }
        
        val heritageIndex = actionId.removePrefix("search_heritage_").toIntOrNull()
        // A negative or too-large number is rejected later by the range check in `searchHeritage`.
        if (heritageIndex == null) {
            return ActionResult(type = ActionResultType.FAILURE, message = "无效的遗物索引")
        }
        
        // Always runs the full search, never the selective one.
        return searchHeritage(heritageIndex)
    }
    
    // ========== 移动系统 ==========
    
    /**
     * 获取移动行动
     */
    fun getMovementActions(currentLocationId: String): List<LocationAction> {
        // An unknown current id gives no actions rather than an error.
        val currentLoc = currentState.locations[currentLocationId]
        if (currentLoc == null) return emptyList()
        
        val player = currentPlayer
        val actions = mutableListOf<LocationAction>()
        
        // Ids with no entry in `locations` and locked neighbours are skipped silently.
        for (connectedId in currentLoc.connectedLocations) {
            val connectedLoc = currentState.locations[connectedId]
            
            if (connectedLoc != null && connectedLoc.isUnlocked) {
                val isExplored = connectedLoc.isExplored
                // For explored targets the returned direction is not used; the description uses
                // the location name instead.
                val (actionName, direction) = getMovementActionName(currentLocationId, connectedId, isExplored)
                
                // Example: an unexplored neighbour costs 10, an explored one 5.
                val timeCost = when {
                    !isExplored -> 10  // 未探索地点时间消耗更高
                    else -> 5
                }
                
                actions.add(LocationAction(
                    id = "move_to_$connectedId",
                    name = actionName,
                    description = if (isExplored) {
                        "前往${connectedLoc.name}"
                    } else {
                        "朝${direction}探索"
                    },
                    timeCost = timeCost
                ))
            }
        }
        
        return actions
    }
    
    /**
     * 获取移动行动名称和方向
     */
    private fun getMovementActionName(fromLocationId: String, toLocationId: String, isExplored: Boolean): Pair<String, String> {
        if (isExplored) {
            // A missing target falls back to a generic name instead of failing.
            val toLoc = currentState.locations[toLocationId]
            return "前往${toLoc?.name ?: "未知地点"}" to ""
        }
        
        // 未探索地点使用方向命名
        val direction = when (fromLocationId to toLocationId) {
            "beach" to "jungle" -> "北"
            "jungle" to "beach" -> "南"
            "jungle" to "cave" -> "北"
            "jungle" to "bamboo" -> "东"
            "jungle" to "swamp" -> "西"
            "cave" to "jungle" -> "南"
            "cave" to "peak" -> "北"
            "bamboo" to "jungle" -> "西"
            "bamboo" to "river" -> "北"
            "swamp" to "jungle" -> "东"
            "river" to "bamboo" -> "南"
            "peak" to "cave" -> "南"
            else -> "未知"
        }
        
        // Directions come from fixed id pairs, so routes outside the table read "往未知走".
        return "往${direction}走" to direction
    }
}
