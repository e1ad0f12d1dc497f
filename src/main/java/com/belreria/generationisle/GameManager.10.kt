/*
 * Turns item IDs into crafted items in the backpack or facilities at the current location, and
 * reports each outcome as a CraftingResult with a success flag, a message and, on success, the
 * item. craftItem runs all checks in a fixed order and hands off to executeCrafting.
 * executeCrafting re-checks against the player read again, then applies material removal, stamina
 * and the new item in one state update. buildFacility and forceBuildFacility check and then change
 * state in several separate steps: materials, then stamina, then the location's facility list.
 * Every method reads currentPlayer and currentState and writes only through lambdas that return a
 * copied state.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect
import kotlin.random.Random

/**
 * Has no fields of its own, so every result depends on the game state at the moment of the call.
 */
class GameManager {

    /**
     * Returns the first failing check, so a player short of both stamina and materials sees only
     * the stamina message; no state changes unless every check passes and executeCrafting runs.
     */
    fun craftItem(itemId: String): CraftingResult {
        val item = ItemDatabase.getItemById(itemId) ?: return CraftingResult(false, "未找到指定物品")
        
        if (!item.isCraftable) {
            return CraftingResult(false, "${item.name}无法制造")
        }

        // One player snapshot serves all checks below; executeCrafting reads the player again
        // rather than reusing this value.
        val player = currentPlayer
        val currentLocation = currentState.currentLocation
        
        // The sturdy keel requires inherited wisdom
        if (itemId == "sturdy_keel") {
            // Only INHERITED_WISDOM lets the keel through; ANCESTRAL_REVELATION without it picks
            // the hint message, and lacking both picks the plain not-learned message.
            if (player.hasStatus(PlayerStatus.ANCESTRAL_REVELATION) && !player.hasStatus(PlayerStatus.INHERITED_WISDOM)) {
                return CraftingResult(false, "这古老的工艺似乎超越了你的理解，或许下一代人能领悟其中的奥秘。")
            }
            if (!player.hasStatus(PlayerStatus.INHERITED_WISDOM)) {
                return CraftingResult(false, "你还没有掌握制造${item.name}的技艺。")
            }
        }
        
        // Check stamina cost
        if (!player.canPerformAction(item.staminaCost)) {
            return CraftingResult(
                false,
                "体力不足，无法制造。需要${item.staminaCost}点体力，请通过休息来恢复体力。"
            )
        }
        
        // Check if required facility exists
        if (item.requiredFacility.isNotEmpty() && 
            (currentLocation == null || !currentLocation.hasFacility(item.requiredFacility))) {
            // An empty requiredFacility means none is needed, while a null current location fails
            // any item that does need one.
            return CraftingResult(false, "需要${item.requiredFacility}才能制造${item.name}")
        }
        
        // Check material availability
        val missingMaterialList = mutableListOf<String>()
        // Every material is checked before failing, so the message lists all shortfalls at once,
        // e.g. 1 of 3 wood and 0 of 2 rope give two entries joined by a comma.
        for (material in item.materials) {
            val itemCount = player.getItemCount(material.itemId)
            if (itemCount < material.quantity) {
                // Falls back to the raw material ID when the database has no entry for it.
                val itemName = ItemDatabase.getItemById(material.itemId)?.name ?: material.itemId
                missingMaterialList.add("$itemName (需要${material.quantity}，拥有$itemCount)")
            }
        }
        
        if (missingMaterialList.isNotEmpty()) {
            return CraftingResult(false, "材料不足：${missingMaterialList.joinToString(", ")}")
        }
        
        // Check backpack space before consuming materials or stamina
        val requiredSlots = calculateRequiredSlots(player.backpack, item, 1)
        val availableSlots = player.availableBackpackSlots
        
        if (requiredSlots > availableSlots) {
            return CraftingResult(false, "背包空间不足，无法制造${item.name}")
        }
        
        return executeCrafting(item)
    }
    
    /**
     * Repeats the material, stamina and space checks, so a direct call still fails cleanly; all
     * changes then go into one updateGameStateWithAutoSave lambda, so materials, stamina and the
     * new item land in one new state.
     */
    private fun executeCrafting(item: Item): CraftingResult {
        val player = currentPlayer
        // Category setup replaces this with copies, so the item returned from ItemDatabase is not
        // modified.
        var craftedItem = item // Declare as var to allow modifications
        
        // Double-check materials (should already be verified in craftItem)
        for (material in item.materials) {
            if (player.getItemCount(material.itemId) < material.quantity) {
                return CraftingResult(false, "材料不足：需要${material.quantity}个${material.itemId}")
            }
        }
        
        // Double-check stamina (should already be verified in craftItem)
        // Note: Pregnant characters have 10% chance to not consume stamina
        val shouldConsumeStamina = if (player.hasStatus(PlayerStatus.PREGNANT)) {
            Random.nextFloat() >= 0.1f // 90% chance to consume stamina
        } else {
            true // Always consume stamina for non-pregnant characters
        }
        
        if (shouldConsumeStamina) {
            // Apply stamina consumption multiplier
            val staminaCost = (item.staminaCost * player.staminaConsumptionMultiplier).toInt()
            if (staminaCost > player.stamina) {
                return CraftingResult(false, "体力不足，无法制造。请通过休息来恢复体力。")
            }
        }
        
        // Double-check backpack space before execution
        val requiredSlots = calculateRequiredSlots(player.backpack, item, 1)
        val availableSlots = player.availableBackpackSlots
        
        if (requiredSlots > availableSlots) {
            return CraftingResult(false, "背包空间不足，无法制造${item.name}。需要${requiredSlots}个格子，但只有${availableSlots}个格子。")
        }
        
        // Initialize category-specific state of the crafted item
        when (item.category) {
            ItemCategory.TOOL, ItemCategory.WEAPON -> {
                // Tools and weapons start at full durability
                craftedItem = craftedItem.copy(
                    currentDurability = craftedItem.maxDurability
                )
            }
            ItemCategory.FOOD -> {
                // Set remaining days for food items when crafted using their shelfLife as initial value
                craftedItem = craftedItem.copy(
                    remainingDays = craftedItem.shelfLife
                )
            }
            else -> {
                // Other items don't need special handling
            }
        }
        
        // Update game state
        updateGameStateWithAutoSave { state ->
            // Remove materials from player backpack
            var updatedPlayer = state.player
            // Each removal works on the player returned by the previous one, and the crafted item
            // is added only after every removal.
            for (material in item.materials) {
                updatedPlayer = removeItemFromPlayerBackpack(updatedPlayer, material.itemId, material.quantity)
            }
            
            // Apply stamina consumption (pregnant characters have 10% chance to not consume stamina)
            if (shouldConsumeStamina) {
                updatedPlayer = consumeResourcesForPlayer(updatedPlayer, item.staminaCost)
            }
            
            // Add crafted item to backpack
            updatedPlayer = addCraftedItemToPlayerBackpack(updatedPlayer, craftedItem, 1)
            
            // The new player and the crafted-item count go into a single state copy.
            state.copy(
                player = updatedPlayer,
                statistics = state.statistics.copy(
                    totalItemsCrafted = state.statistics.totalItemsCrafted + 1
                )
            )
        }
        
        // Build result message
        var message = "成功制造了${item.name}"
        
        // Add pregnancy effect info if stamina wasn't consumed
        if (!shouldConsumeStamina) {
            message += " (怀孕状态，未消耗体力)"
        }
        
        // Check if death happened during consumption
        if (currentPlayer.isDead) {
            message += "，但是由于饥渴导致的生命损失，你已经死亡。"
            return CraftingResult(true, message, craftedItem)
        }
        
        return CraftingResult(true, message, craftedItem)
    }

    /**
     * Unlike craftItem there is no isCraftable or backpack-space check, since the facility goes
     * onto the location rather than into the backpack; materials, stamina and the location are
     * updated in separate calls.
     */
    fun buildFacility(facilityId: String): CraftingResult {
        val item = ItemDatabase.getItemById(facilityId) ?: return CraftingResult(false, "未找到指定设施")
        
        if (item.category != ItemCategory.FACILITY) {
            return CraftingResult(false, "${item.name}不是设施")
        }

        // A facility has to attach to a location, so an unknown position fails before any check
        // that needs it.
        val currentLocation = currentState.currentLocation ?: return CraftingResult(false, "无法确定当前位置")
        // A location never gets the same facility twice through this path.
        if (currentLocation.hasFacility(facilityId)) {
            return CraftingResult(false, "该地点已经建造了${item.name}")
        }

        // This snapshot feeds the stamina, material and pregnancy checks; stamina is later
        // deducted from the state inside the update instead.
        val player = currentPlayer
        
        // Check stamina cost
        if (!player.canPerformAction(item.staminaCost)) {
            return CraftingResult(
                false,
                "体力不足，无法建造。需要${item.staminaCost}点体力，请通过休息来恢复体力。"
            )
        }
        
        // Check required facility
        if (item.requiredFacility.isNotEmpty() && !currentLocation.hasFacility(item.requiredFacility)) {
            return CraftingResult(false, "需要${item.requiredFacility}才能建造${item.name}")
        }

        // Check material availability
        val missingMaterialList = mutableListOf<String>()
        for (material in item.materials) {
            val itemCount = player.getItemCount(material.itemId)
            if (itemCount < material.quantity) {
                val itemName = ItemDatabase.getItemById(material.itemId)?.name ?: material.itemId
                missingMaterialList.add("$itemName (需要${material.quantity}，拥有$itemCount)")
            }
        }
        
        if (missingMaterialList.isNotEmpty()) {
            return CraftingResult(false, "材料不足：${missingMaterialList.joinToString(", ")}")
        }
        
        // Consume materials
        for (material in item.materials) {
            removeItemFromBackpack(material.itemId, material.quantity)
        }
        
        // Consume stamina
        val shouldConsumeStamina = !player.hasStatus(PlayerStatus.PREGNANT) // Pregnant check
        if (shouldConsumeStamina) {
            updateGameState { state ->
                val newStamina = (state.player.stamina - item.staminaCost).coerceAtLeast(0)
                state.copy(player = state.player.copy(stamina = newStamina))
            }
        }
        
        // Add facility to location
        updateGameState { state ->
            val updatedLocations = state.locations.toMutableMap()
            // toMutableMap makes a new map, and addFacility's result replaces the entry under the
            // location's id; currentLocation is the value read before the earlier updates.
            val updatedLocation = currentLocation.addFacility(facilityId)
            updatedLocations[currentLocation.id] = updatedLocation
            
            // The advanced workbench unlocks building the boat
            if (facilityId == "advanced_workbench") {
                // Only advanced_workbench also sets isBoatBuilt; both branches add one to
                // totalItemsCrafted.
                state.copy(
                    locations = updatedLocations,
                    isBoatBuilt = true,
                    statistics = state.statistics.copy(
                        totalItemsCrafted = state.statistics.totalItemsCrafted + 1
                    )
                )
            } else {
                state.copy(
                    locations = updatedLocations,
                    statistics = state.statistics.copy(
                        totalItemsCrafted = state.statistics.totalItemsCrafted + 1
                    )
                )
            }
        }
        
        val staminaInfo = if (!shouldConsumeStamina) " (怀孕状态，未消耗体力)" else ""
        // The boat hint is appended only for advanced_workbench.
        val boatInfo = if (facilityId == "advanced_workbench") "\n\n你可以在沙滩打造木船逃离这里了！" else ""
        // Returns the database item itself, with no copy or category setup as in crafting.
        return CraftingResult(true, "成功建造了${item.name}$staminaInfo$boatInfo", item)
    }

    /**
     * Same checks as buildFacility minus the stamina gate, so low stamina never rejects; unlike
     * buildFacility it never sets isBoatBuilt, even for advanced_workbench.
     */
    fun forceBuildFacility(facilityId: String): CraftingResult {
        val item = ItemDatabase.getItemById(facilityId) ?: return CraftingResult(false, "未找到指定设施")
        
        if (item.category != ItemCategory.FACILITY) {
            return CraftingResult(false, "${item.name}不是设施")
        }

        val currentLocation = currentState.currentLocation ?: return CraftingResult(false, "无法确定当前位置")
        if (currentLocation.hasFacility(facilityId)) {
            return CraftingResult(false, "该地点已经建造了${item.name}")
        }

        val player = currentPlayer
        
        // Check required facility
        if (item.requiredFacility.isNotEmpty() && !currentLocation.hasFacility(item.requiredFacility)) {
            return CraftingResult(false, "需要${item.requiredFacility}才能建造${item.name}")
        }

        // Check material availability
        val missingMaterialList = mutableListOf<String>()
        for (material in item.materials) {
            val itemCount = player.getItemCount(material.itemId)
            if (itemCount < material.quantity) {
                val itemName = ItemDatabase.getItemById(material.itemId)?.name ?: material.itemId
                missingMaterialList.add("$itemName (需要${material.quantity}，拥有$itemCount)")
            }
        }
        
        if (missingMaterialList.isNotEmpty()) {
            return CraftingResult(false, "材料不足：${missingMaterialList.joinToString(", ")}")
        }
        
        // Consume materials
        for (material in item.materials) {
            removeItemFromBackpack(material.itemId, material.quantity)
        }
        
        // Consume stamina (force build is allowed even without enough stamina)
        val shouldConsumeStamina = !player.hasStatus(PlayerStatus.PREGNANT)
        var collapsedInfo = ""
        
        if (shouldConsumeStamina) {
            val staminaCost = item.staminaCost
            val currentStamina = player.stamina
            // Deficit comes from the snapshot, e.g. cost 30 with stamina 20 gives 10 and a
            // collapse, while stamina 30 gives 0, leaving stamina at 0 without EXHAUSTED.
            val deficit = staminaCost - currentStamina
            
            updateGameState { state ->
                val newStamina = (state.player.stamina - staminaCost).coerceAtLeast(0)
                
                // With a stamina deficit the player collapses: stamina drops to 0
                // and the EXHAUSTED status is added
                val updatedPlayer = if (deficit > 0) {
                    // A collapse both zeroes stamina and adds EXHAUSTED with 1 as its second
                    // argument, instead of the plain deduction in the other branch.
                    state.player.copy(
                        stamina = 0,
                        statusEffects = state.player.statusEffects + StatusEffect(PlayerStatus.EXHAUSTED, 1)
                    )
                } else {
                    state.player.copy(stamina = newStamina)
                }
                
                state.copy(player = updatedPlayer)
            }
            
            if (deficit > 0) {
                // Set only when stamina was charged and fell short, so it never appears together
                // with the pregnancy note.
                collapsedInfo = "\n由于体力不足，你晕倒了！"
            }
        }
        
        // Add facility to location
        updateGameState { state ->
            val updatedLocations = state.locations.toMutableMap()
            val updatedLocation = currentLocation.addFacility(facilityId)
            updatedLocations[currentLocation.id] = updatedLocation
            
            // Counts as one crafted item, like a normal build.
            state.copy(
                locations = updatedLocations,
                statistics = state.statistics.copy(
                    totalItemsCrafted = state.statistics.totalItemsCrafted + 1
                )
            )
        }
        
        val staminaInfo = if (!shouldConsumeStamina) " (怀孕状态，未消耗体力)" else ""
        // The message opens with "forced" wording, so the caller can tell this path from
        // buildFacility.
        return CraftingResult(true, "你强行建造了${item.name}$staminaInfo$collapsedInfo", item)
    }
    
}
