/*
 * Decides which craftable items and facilities the player may see, craft or build, and moves the
 * player between island locations. The crafting and building checks read the current player and
 * location and compare stamina, required facility and materials; crafting items other than
 * facilities also needs backpack room. getCraftableItems passes the item database through
 * canSeeItem plus a category key. moveToLocation checks that the target is connected and unlocked,
 * and may spend a key item to unlock it. In one state update passed to updateGameStateWithAutoSave
 * it then marks the target explored, opens item-free neighbours on a first visit, charges stamina
 * and moves the player. Only after that does it roll for a movement event and merge the result
 * with an arrival message.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.Location
import com.belreria.generationisle.data.PlayerStatus
import kotlin.random.Random

// This file is an excerpt of the GameManager class. It covers crafting and building checks,
// item visibility, location unlocking and movement, arrival messages and random movement events.
// Members used here that are declared in other parts of the class:
//   fun getCurrentState(): GameState
//   fun updateGameState(update: (GameState) -> GameState)
//   private fun updateGameStateWithAutoSave(update: (GameState) -> GameState)
//   fun getCurrentPlayer(): Player
//   private fun consumeResourcesForPlayer(player: Player, staminaCost: Int): Player
//   fun removeItemFromBackpack(itemId: String, quantity: Int): Boolean
//   fun calculateRequiredSlots(inventory: List<ItemStack>, item: Item, quantity: Int): Int
//   private fun checkRopeBreakEvent(): ActionResult
//   private fun triggerMovementEvent(location: Location): ActionResult
class GameManager {
    
    /**
     * 获取可合成的物品列表
     * @param category 设施分类，可以是 "consumables"（消耗品）、"facilities"（设施）、"tools"（工具）、"all"（所有可合成物品）
     */
    fun getCraftableItems(category: String): List<Item> {
        val player = getCurrentPlayer()
        val currentLocation = getCurrentState().currentLocation
        
        // An item is kept only if it passes canSeeItem and matches the category key, so items the
        // player cannot yet afford still appear as long as they are visible.
        return ItemDatabase.craftableItems.filter { item ->
            // 首先过滤掉不可见的物品（完全隐藏）
            val visibilityCheck = canSeeItem(item.id)
            
            // 'consumables' also takes FOOD items, 'basic' means no facility is needed, and the
            // facility keys compare requiredFacility exactly; any unknown key matches everything,
            // just like 'all'.
            val matchesCategory = when (category) {
                "consumables" -> item.category == ItemCategory.CONSUMABLE || item.category == ItemCategory.FOOD
                "facilities" -> item.category == ItemCategory.FACILITY
                "tools" -> item.category == ItemCategory.TOOL
                "all" -> true
                "basic" -> item.requiredFacility.isEmpty()
                "campfire" -> item.requiredFacility == "campfire"
                "furnace" -> item.requiredFacility == "furnace"
                "workbench" -> item.requiredFacility == "workbench"
                "advanced_workbench" -> item.requiredFacility == "advanced_workbench"
                "drying_rack" -> item.requiredFacility == "drying_rack"
                else -> true
            }
            matchesCategory && visibilityCheck
        }
    }
    
    /**
     * 检查是否满足制作物品的所有条件
     */
    fun canCraftItem(itemId: String): Boolean {
        // Checks return false at the first failure, in this order: unknown id, not craftable, the
        // sturdy_keel status gate, stamina, facility at the current location, materials, and last
        // backpack room.
        val item = ItemDatabase.getItemById(itemId) ?: return false
        val player = getCurrentPlayer()
        val currentLocation = getCurrentState().currentLocation
        
        // 检查物品是否可合成
        if (!item.isCraftable) return false
        
        // 特殊物品：制作需要祖传智慧状态
        if (itemId == "sturdy_keel" && !player.hasStatus(PlayerStatus.INHERITED_WISDOM)) return false
        
        // 检查体力
        if (!player.canPerformAction(item.staminaCost)) return false
        
        // 检查是否需要设施
        if (item.requiredFacility.isNotEmpty()) {
            // With no current location the facility counts as missing, so recipes that need a
            // facility cannot be crafted.
            val hasRequiredFacility = currentLocation?.hasFacility(item.requiredFacility) ?: false
            if (!hasRequiredFacility) return false
        }
        
        // 检查材料
        val hasAllMaterials = item.materials.all { material ->
            player.getItemCount(material.itemId) >= material.quantity
        }
        // Each material needs at least its quantity in the player's item count; a recipe with no
        // materials passes, since all on an empty list is true. After that, FACILITY items skip
        // the slot check, while any other item needs the slots that calculateRequiredSlots gives
        // for one unit to fit in availableBackpackSlots.
        if (!hasAllMaterials) return false
        
        // 设施不占用背包空间，其他物品需要有足够的背包空间
        return item.category == ItemCategory.FACILITY ||
               calculateRequiredSlots(player.backpack, item, 1) <= player.availableBackpackSlots
    }
    
    /**
     * 检查是否可以看到物品（基于特殊条件和玩家状态）
     * 与canCraftItem的区别在于，canSeeItem检查的是玩家是否有资格查看物品，
     * 而canCraftItem检查的是玩家是否满足了制作所有条件。
     */
    fun canSeeItem(itemId: String): Boolean {
        // Ignores stamina, materials and backpack room, so only craftability, the sturdy_keel
        // status gate and the local facility can hide an item from getCraftableItems.
        val item = ItemDatabase.getItemById(itemId) ?: return false
        val player = getCurrentPlayer()
        val currentLocation = getCurrentState().currentLocation
        
        // 检查物品是否可合成
        if (!item.isCraftable) return false
        
        // 特殊物品：需要祖传智慧或祖先启示状态才能看到
        if (itemId == "sturdy_keel") {
            // Either status makes sturdy_keel visible, but canCraftItem accepts only
            // INHERITED_WISDOM, so with ANCESTRAL_REVELATION alone it is listed but cannot be
            // crafted; this branch also returns before any facility check.
            return player.hasStatus(PlayerStatus.INHERITED_WISDOM) || 
                   player.hasStatus(PlayerStatus.ANCESTRAL_REVELATION)
        }
        
        // 检查设施是否已经建造（简化版设施检查，其他条件在canCraftItem中检查）
        if (item.requiredFacility.isNotEmpty()) {
            // Uses the same rule as canCraftItem: a recipe that needs a facility is hidden unless
            // the current location already has it, and it is also hidden when there is no current
            // location.
            val hasFacility = currentLocation?.hasFacility(item.requiredFacility) ?: false
            if (!hasFacility) return false
        }
        
        return true
    }
    
    /**
     * 检查是否可以建造设施
     */
    fun canBuildFacility(facilityId: String): Boolean {
        // Works like canCraftItem, but only for FACILITY items. It rejects a facility the current
        // location already has, and it makes no backpack check.
        val facility = ItemDatabase.getItemById(facilityId) ?: return false
        val player = getCurrentPlayer()
        val currentLocation = getCurrentState().currentLocation
        
        // 检查是否为设施
        if (facility.category != ItemCategory.FACILITY) return false
        
        // 检查是否可以合成
        if (!facility.isCraftable) return false
        
        // 检查是否已经建造
        if (currentLocation?.hasFacility(facilityId) == true) return false
        
        // 检查体力
        if (!player.canPerformAction(facility.staminaCost)) return false
        
        // 检查是否需要其他设施
        if (facility.requiredFacility.isNotEmpty()) {
            // A facility can depend on another one at the same location, e.g. one whose
            // requiredFacility is "workbench" needs a workbench here first.
            val hasRequiredFacility = currentLocation?.hasFacility(facility.requiredFacility) ?: false
            if (!hasRequiredFacility) return false
        }
        
        // 检查材料
        val hasAllMaterials = facility.materials.all { material ->
            player.getItemCount(material.itemId) >= material.quantity
        }
        
        // Materials are the last check; a facility with an empty materials list passes.
        return hasAllMaterials
    }
    
    /**
     * 解锁地点
     */
    private fun unlockLocation(locationId: String) {
        // Unlocks only when the location exists and is still locked; otherwise the state comes
        // back unchanged, so unknown or repeated ids do nothing. The map is copied and the state
        // rebuilt, never changed in place.
        updateGameState { currentState ->
            val location = currentState.locations[locationId]
            if (location != null && !location.isUnlocked) {
                val updatedLocations = currentState.locations.toMutableMap()
                updatedLocations[locationId] = location.copy(isUnlocked = true)
                currentState.copy(locations = updatedLocations)
            } else {
                currentState
            }
        }
    }
    
    /**
     * Returns FAILURE without changing state when there is no current location, the target is
     * unknown or not connected, or the target is locked with no way to unlock it. An item unlock
     * happens before the stamina check, so it stays in effect even if the move then fails for lack
     * of stamina.
     */
    fun moveToLocation(locationId: String): ActionResult {
        val currentLocation = getCurrentState().currentLocation ?: return ActionResult(
            type = ActionResultType.FAILURE,
            message = "无法确定当前位置"
        )
        
        val targetLocation = getCurrentState().locations[locationId] ?: return ActionResult(
            type = ActionResultType.FAILURE,
            message = "未找到目标地点"
        )
        
        // 检查目标地点是否与当前地点连接
        if (!currentLocation.connectedLocations.contains(locationId)) {
            // Connections are read only from the current location's list, so travel is allowed
            // only in the directions that list names.
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "无法直接到达${targetLocation.name}"
            )
        }
        
        // 检查目标地点是否已解锁
        if (!targetLocation.isUnlocked) {
            // 检查是否需要物品解锁
            val requiredItemId = targetLocation.unlockItemRequired
            if (requiredItemId != null) {
                val player = getCurrentPlayer()
                // Any positive count of the item is enough; exactly one unit is removed.
                val hasRequiredItem = player.getItemCount(requiredItemId) > 0
                
                if (hasRequiredItem) {
                    // 消耗物品并解锁地点
                    removeItemFromBackpack(requiredItemId, 1)
                    
                    // 更新地点解锁状态
                    updateGameState { currentState ->
                        val updatedLocations = currentState.locations.toMutableMap()
                        // targetLocation is the snapshot read at the start of the call, copied
                        // here with isUnlocked set.
                        updatedLocations[locationId] = targetLocation.copy(isUnlocked = true)
                        currentState.copy(locations = updatedLocations)
                    }
                } else {
                    // unlockRequirement is only the display text; unlockItemRequired is the id
                    // actually checked.
                    return ActionResult(
                        type = ActionResultType.FAILURE,
                        message = "需要${targetLocation.unlockRequirement}才能解锁${targetLocation.name}"
                    )
                }
            } else {
                // A locked target with no unlock item cannot be entered through this path; the
                // first-discovery step below can open it from a neighbouring location.
                return ActionResult(
                    type = ActionResultType.FAILURE,
                    message = "${targetLocation.name}尚未解锁"
                )
            }
        }
        
        // 检查体力（首次发现需要更多体力消耗）
        val player = getCurrentPlayer()
        val isFirstDiscovery = !targetLocation.isExplored
        // Example: the first trip to an unexplored target costs 10; this move sets isExplored, so
        // every later trip there costs 5.
        val staminaCost = if (isFirstDiscovery) 10 else 5  // 首次发现消耗10点体力，已发现过的地点消耗5点体力
        
        // A stamina failure returns INSUFFICIENT_STAMINA, not FAILURE, before any stamina is spent
        // or the player moves.
        if (!player.canPerformAction(staminaCost)) {
            return ActionResult(
                type = ActionResultType.INSUFFICIENT_STAMINA,
                message = "体力不足，无法移动。需要${staminaCost}点体力，请通过休息来恢复体力。"
            )
        }
        
        // 更新游戏状态
        updateGameStateWithAutoSave { currentState ->
            val updatedLocations = currentState.locations.toMutableMap()
            // 能到达的地点此时必然已解锁
            updatedLocations[locationId] = targetLocation.copy(isUnlocked = true, isExplored = true)
            
            // 如果是首次发现，解锁相邻地点（如果该地点不需要物品解锁）
            if (isFirstDiscovery) {
                // A first visit opens every still-locked neighbour that needs no item; neighbours
                // gated by an item stay locked until the player arrives carrying it.
                targetLocation.connectedLocations.forEach { connectedId ->
                    val connected = updatedLocations[connectedId]
                    if (connected != null && !connected.isUnlocked && connected.unlockItemRequired == null) {
                    updatedLocations[connectedId] = connected.copy(isUnlocked = true)
                    }
                }
            }
            
            // The stamina cost and the new currentLocationId are applied to the player inside this
            // same update, so the move and its cost always land together.
            val updatedPlayerState = consumeResourcesForPlayer(currentState.player, staminaCost).copy(
                currentLocationId = locationId
            )
            currentState.copy(
                locations = updatedLocations,
                player = updatedPlayerState
            )
        }
        
        // 检查移动过程中的事件
        val movementEvent = checkMovementEvents(currentLocation, targetLocation)
        
        // 获取地点特色到达信息
        val locationFlavor = getLocationArrivalMessage(targetLocation, isFirstDiscovery)
        
        // Events are rolled only after the move is applied, so they never undo it. When an event
        // fires, its result type is kept, the arrival text goes before its message, and
        // staminaChange is set to the travel cost in both branches.
        return if (movementEvent != null) {
            val combinedMessage = "$locationFlavor ${movementEvent.message}"
            movementEvent.copy(message = combinedMessage, staminaChange = staminaCost)
        } else {
            ActionResult(
                type = ActionResultType.SUCCESS,
                message = locationFlavor,
                staminaChange = staminaCost
            )
        }
    }
    
    /**
     * 获取地点到达时的特色消息
     */
    private fun getLocationArrivalMessage(location: Location, isFirstDiscovery: Boolean): String {
        // 根据地点ID返回特定的特色消息
        val locationSpecificMessage = when (location.id) {
            "bamboo" -> {
                // Each listed id has a first-visit text and a return text, chosen by
                // isFirstDiscovery; unlisted ids give null and fall through to the generic text
                // below.
                if (isFirstDiscovery) {
                    "你发现了一片竹林，高耸的竹子在微风中轻摆。这些竹子看起来是制作工具的好材料。"
                } else {
                    "你来到竹林，竹叶的沙沙声在耳边轻柔地响起。"
                }
            }
            "jungle" -> {
                if (isFirstDiscovery) {
                    "你推开茂密的枝叶，踏入了神秘的丛林。鸟鸣声和树叶沙沙声提醒你这里充满了机遇与危险。"
                } else {
                    "你再次进入丛林，对这里的地形已经有了一定的了解。"
                }
            }
            "mountain" -> {
                if (isFirstDiscovery) {
                    "经过艰难的攀爬，你终于到达了山顶。从这里可以俯瞰整座岛屿，视野令人震撼。"
                } else {
                    "你再次登上山顶，广阔的视野让你对岛屿有了更深的认识。"
                }
            }
            "cave" -> {
                if (isFirstDiscovery) {
                    "你发现了一个神秘的洞穴，洞口深邃黑暗。里面似乎隐藏着什么重要的秘密。"
                } else {
                    "你再次来到洞穴入口，对里面的神秘依然充满好奇。"
                }
            }
            "beach" -> {
                if (isFirstDiscovery) {
                    "你流落到了荒岛，发誓一定要逃离这里。即使自己逃离不了，也要自己的子孙逃离！可是你是一个男人，又何来子孙呢？"
                } else {
                    "你回到了海滩，海浪依然在岸边轻柔地拍打着。"
                }
            }
            "river" -> {
                if (isFirstDiscovery) {
                    "你听到了潺潺的流水声，发现了一条清澈的河流。这里的淡水资源对你的生存至关重要。"
                } else {
                    "你来到河边，清澈的流水依然在静静地流淌着。"
                }
            }
            "swamp" -> {
                if (isFirstDiscovery) {
                    "你小心地踏入沼泽地带，脚下的泥土湿润松软。空气中弥漫着潮湿的气息和未知的危险。"
                } else {
                    "你再次来到沼泽边缘，已经学会如何在这里安全行走。"
                }
            }
            else -> null
        }
        
        // The generic text uses location.name, so a location without a branch, such as "peak",
        // still gets a message.
        return if (locationSpecificMessage != null) {
            locationSpecificMessage
        } else {
            // 默认消息
            if (isFirstDiscovery) {
                "你首次到达了${location.name}，这里充满了未知的可能性。"
            } else {
                "你来到了${location.name}。"
            }
        }
    }
    
    /**
     * Returns unlocked locations whether or not they have been explored, so places opened by a
     * neighbour's first visit are listed before anyone has been there.
     */
    fun getVisibleLocations(): Map<String, Location> {
        val gameState = getCurrentState()
        return gameState.locations.filterValues { it.isUnlocked }
    }
    
    /**
     * Returns null when nothing happens. The peak-to-cave rope check comes first and applies even
     * during newbie protection; when it applies, no random roll is made.
     */
    private fun checkMovementEvents(from: Location, to: Location): ActionResult? {
        val player = getCurrentPlayer()
        
        // 特殊事件：从山顶到山洞时可能断绳
        if (from.id == "peak" && to.id == "cave" && getCurrentState().usedRopeType.isNotEmpty()) {
            // Runs only when usedRopeType is non-empty, that is, after a rope type has been
            // recorded.
            return checkRopeBreakEvent()
        }
        
        // 新手保护期内不触发随机事件
        if (player.isInNewbieProtection) {
            // Protection skips only the random roll below, not the rope check above.
            return null
        }
        
        // 根据目标地点的危险性触发事件
        val eventProbability = when (to.id) {
            "beach" -> 0.02f // 2%概率
            "river" -> 0.05f // 5%概率
            "bamboo" -> 0.05f // 5%概率（竹林事件）
            "jungle" -> 0.15f // 15%概率
            "swamp" -> 0.15f // 15%概率
            "cave" -> 0.10f // 10%概率
            "mountain" -> 0.10f // 10%概率
            "peak" -> 0.10f // 10%概率
            else -> 0.1f // 默认10%概率
        }
        
        // Random.nextFloat is in [0, 1), so an event fires with chance equal to eventProbability;
        // e.g. for jungle the draw must be below 0.15, about 15 moves in 100. Ids not listed use
        // 0.1.
        if (Random.nextFloat() < eventProbability) {
            return triggerMovementEvent(to)
        }
        
        return null
    }
}
