/*
 * Manages the player's backpack, equipment, item use and stamina events by building new immutable
 * copies of the player and game state. Public entry points read the current player with
 * getCurrentPlayer to validate a request, then commit changes through updateGameState, which
 * receives a function that maps the old state to a new one. Private helpers either return a
 * changed Player copy for a caller to store or commit through updateGameState themselves. Every
 * method returns false, or the player unchanged, when an item id is unknown or a check fails, and
 * it leaves the state untouched.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemEffect
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.Location
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StackRule
import kotlin.random.Random

class GameManager {
    
    companion object {
        /**
         * Volatile makes a write to this field visible to other threads at once.
         */
        @Volatile
        private var INSTANCE: GameManager? = null
    }
    
    /**
     * Returns a new Player rather than committing to the game state, and ignores unknown ids. For
     * a stackable item, only the first stack that is not full gets topped up. For example, with
     * maxStack 10, an existing stack of 7 and 5 added, 3 go into that stack and the other 2 form
     * one new stack. A NO_STACK item is added as quantity separate stacks of 1.
     */
    private fun addItemToPlayerBackpack(player: Player, itemId: String, quantity: Int): Player {
        val item = ItemDatabase.getItemById(itemId) ?: return player
        val currentBackpack = player.backpack.toMutableList()
        
        if (item.stackRule != StackRule.NO_STACK) {
            val existingStack = currentBackpack.find { 
                it.item.id == itemId && it.quantity < it.item.stackRule.maxStack 
            }
            
            if (existingStack != null) {
                val spaceLeft = existingStack.item.stackRule.maxStack - existingStack.quantity
                val canAdd = spaceLeft.coerceAtMost(quantity)
                val index = currentBackpack.indexOf(existingStack)
                currentBackpack[index] = existingStack.copy(quantity = existingStack.quantity + canAdd)
                
                val remaining = quantity - canAdd
                if (remaining > 0) {
                    currentBackpack.add(ItemStack(item, remaining))
                }
            } else {
                currentBackpack.add(ItemStack(item, quantity))
            }
        } else {
            repeat(quantity) {
                currentBackpack.add(ItemStack(item, 1))
            }
        }
        
        return player.copy(backpack = currentBackpack)
    }
    
    /**
     * Returns true when the backpack holds at least one of the listed shelter ids. A null location
     * always gives false.
     */
    private fun isInShelter(location: Location?): Boolean {
        if (location == null) return false
        val player = getCurrentPlayer()
        return listOf("campfire", "simple_shelter", "wooden_house", "stone_house").any { shelterId ->
            player.getItemCount(shelterId) > 0
        }
    }
    
    private fun triggerStaminaExhaustionEvent(amount: Int) {
        collapseFromExhaustion()
    }
    
    /**
     * Adds 20 stamina, capped at effectiveMaxStamina, so stamina 90 with a cap of 100 ends at 100.
     */
    private fun recoverStaminaFromAd() {
        updateGameState { state ->
            state.copy(
                player = state.player.copy(
                    stamina = minOf(state.player.stamina + 20, state.player.effectiveMaxStamina)
                )
            )
        }
    }
    
    /**
     * Runs in a fixed order: it zeroes stamina, applies EXHAUSTED and then calls
     * performRestOutdoors, so the rest begins from an empty stamina bar.
     */
    private fun collapseFromExhaustion() {
        updateGameState { state ->
            state.copy(
                player = state.player.copy(
                    stamina = 0
                )
            )
        }
        applyStatusToPlayer(PlayerStatus.EXHAUSTED, 1)
        performRestOutdoors()
    }
    
    /**
     * Each stat at zero or below adds staminaCost to the health loss. With both at zero, a cost of
     * 5 and health 8, the loss is 10 and health is clamped to 0.
     */
    private fun applyHungerThirstPenalty(player: Player, staminaCost: Int): Player {
        var healthPenalty = 0
        if (player.hunger <= 0) healthPenalty += staminaCost
        if (player.thirst <= 0) healthPenalty += staminaCost
        
        return if (healthPenalty > 0) {
            player.copy(health = maxOf(player.health - healthPenalty, 0))
        } else {
            player
        }
    }
    
    /**
     * Items with a shelf life are stored with shelfLifeRemaining reset to the full shelfLife. When
     * the resource bonus ad has been used, a listed resource counts double, so adding 3 wood
     * stores 6. If the needed slots exceed the free slots, it returns false and changes nothing.
     */
    fun addItemToBackpack(itemId: String, quantity: Int): Boolean {
        val item = ItemDatabase.getItemById(itemId) ?: return false
        val player = getCurrentPlayer()
        val actualItem = if (item.shelfLife > 0) item.copy(shelfLifeRemaining = item.shelfLife) else item
        val actualQuantity = if (getCurrentState().hasUsedResourceBonusAd && isResourceItem(itemId)) quantity * 2 else quantity
        
        val requiredSlots = calculateRequiredSlots(player.backpack, actualItem, actualQuantity)
        
        return if (requiredSlots > player.availableBackpackSlots) {
            false
        } else {
            updateGameState { state ->
                state.copy(
                    player = state.player.copy(
                        backpack = addItemToInventory(state.player.backpack, actualItem, actualQuantity)
                    )
                )
            }
            true
        }
    }
    
    /**
     * Follows the same path as addItemToBackpack but never applies the resource bonus doubling.
     */
    private fun addItemToBackpackDirect(itemId: String, quantity: Int): Boolean {
        val item = ItemDatabase.getItemById(itemId) ?: return false
        val player = getCurrentPlayer()
        val actualItem = if (item.shelfLife > 0) item.copy(shelfLifeRemaining = item.shelfLife) else item
        
        val requiredSlots = calculateRequiredSlots(player.backpack, actualItem, quantity)
        
        return if (requiredSlots > player.availableBackpackSlots) {
            false
        } else {
            updateGameState { state ->
                state.copy(
                    player = state.player.copy(
                        backpack = addItemToInventory(state.player.backpack, actualItem, quantity)
                    )
                )
            }
            true
        }
    }
    
    /**
     * Only these ids count as resources for the bonus doubling in addItemToBackpack.
     */
    private fun isResourceItem(itemId: String): Boolean {
        return when (itemId) {
            "wood", "stone", "clay", "vine", "bamboo", "bamboo_shoot",
            "berry", "herb", "hide", "raw_meat", "raw_fish",
            "iron_ore", "saltpeter", "resin", "dirty_water" -> true
            else -> false
        }
    }
    
    /**
     * Checks the total count of the item across all stacks first, so a partial removal never
     * happens. Stacks are then taken oldest first.
     */
    fun removeItemFromBackpack(itemId: String, quantity: Int): Boolean {
        val player = getCurrentPlayer()
        val totalAvailable = player.getItemCount(itemId)
        
        if (totalAvailable < quantity) return false
        
        updateGameState { state ->
            state.copy(
                player = player.copy(
                    backpack = removeItemFromInventoryFIFO(player.backpack, itemId, quantity)
                )
            )
        }
        return true
    }
    
    /**
     * When excludeEquipped is true, equipped stacks are never drawn from.
     */
    private fun removeItemFromInventoryFIFO(
        backpack: List<ItemStack>, 
        itemId: String, 
        quantity: Int,
        excludeEquipped: Boolean = false
    ): List<ItemStack> {
        val mutableBackpack = backpack.toMutableList()
        var remaining = quantity
        
        // Stacks closest to spoiling are taken first; items without shelf life come last
        val matchingStacks = mutableBackpack
            .withIndex()
            .filter { it.value.item.id == itemId && (!excludeEquipped || !it.value.isEquipped) }
            .sortedBy { 
                val stack = it.value
                val timestamp = if (stack.item.shelfLife > 0) {
                    // Shelf life is counted in days. Elapsed days times 86400000 ms moves the key
                    // back in time, so the stack with the most days used sorts first. A shelf life
                    // of 5 with 1 remaining sorts before one with 4 remaining.
                    System.currentTimeMillis() - (stack.item.shelfLife - stack.item.shelfLifeRemaining) * 86400000L
                } else {
                    Long.MAX_VALUE
                }
                timestamp
            }
        
        for ((index, stack) in matchingStacks) {
            if (remaining <= 0) break
            
            if (stack.quantity <= remaining) {
                remaining -= stack.quantity
                // Removing an element shifts the later indices, so the method calls itself again
                // with the reduced list and amount instead of going on with indices that are now
                // stale.
                mutableBackpack.removeAt(index)
                return removeItemFromInventoryFIFO(mutableBackpack, itemId, remaining, excludeEquipped)
            } else {
                // A partly used stack ends the loop, because remaining becomes zero.
                mutableBackpack[index] = stack.copy(quantity = stack.quantity - remaining)
                remaining = 0
            }
        }
        
        return mutableBackpack
    }
    
    /**
     * Only TOOL and WEAPON categories map to a slot; any other equippable category returns false.
     * It picks the first unequipped stack with this id.
     */
    fun equipItem(itemId: String): Boolean {
        val item = ItemDatabase.getItemById(itemId) ?: return false
        val player = getCurrentPlayer()
        
        if (!item.isEquippable) return false
        
        val slot = when (item.category) {
            ItemCategory.TOOL -> EquipmentSlot.TOOL
            ItemCategory.WEAPON -> EquipmentSlot.WEAPON
            else -> return false
        }
        
        val itemStack = player.backpack.find { it.item.id == itemId && !it.isEquipped }
            ?: return false
        
        updateGameState { state ->
            val newEquippedItems = state.player.equippedItems.toMutableMap()
            val newBackpack = state.player.backpack.toMutableList()
            
            // The item already in the slot stays in the backpack and is found by id plus its
            // isEquipped flag, which is then cleared before the new item takes the slot.
            newEquippedItems[slot]?.let { oldItem ->
                val oldIndex = newBackpack.indexOfFirst { it.item.id == oldItem.item.id && it.isEquipped }
                if (oldIndex >= 0) {
                    newBackpack[oldIndex] = newBackpack[oldIndex].copy(isEquipped = false)
                }
            }
            
            // The map entry and the backpack entry both get isEquipped set, so later lookups by
            // flag find this stack.
            newEquippedItems[slot] = itemStack.copy(isEquipped = true)
            
            val itemIndex = newBackpack.indexOf(itemStack)
            newBackpack[itemIndex] = itemStack.copy(isEquipped = true)
            
            state.copy(
                player = state.player.copy(
                    backpack = newBackpack,
                    equippedItems = newEquippedItems
                )
            )
        }
        
        return true
    }
    
    /**
     * Returns false for an empty slot. The item stays in the backpack: only its isEquipped flag is
     * cleared and the map entry is removed.
     */
    fun unequipItem(slot: EquipmentSlot): Boolean {
        val player = getCurrentPlayer()
        val equippedItem = player.getEquippedItem(slot) ?: return false
        
        updateGameState { state ->
            val newEquippedItems = state.player.equippedItems.toMutableMap()
            val newBackpack = state.player.backpack.toMutableList()
            
            newEquippedItems.remove(slot)
            
            val itemIndex = newBackpack.indexOfFirst { 
                it.item.id == equippedItem.item.id && it.isEquipped 
            }
            if (itemIndex >= 0) {
                newBackpack[itemIndex] = newBackpack[itemIndex].copy(isEquipped = false)
            }
            
            state.copy(
                player = state.player.copy(
                    backpack = newBackpack,
                    equippedItems = newEquippedItems
                )
            )
        }
        
        return true
    }
    
    /**
     * The torn blueprint skips the usual effects and goes to researchBlueprint, which uses up its
     * own copy.
     */
    fun useItem(itemId: String): Boolean {
        val item = ItemDatabase.getItemById(itemId) ?: return false
        val player = getCurrentPlayer()
        
        if (!item.isConsumable || player.getItemCount(itemId) <= 0) return false
        
        if (itemId == "torn_blueprint") {
            return researchBlueprint()
        }
        
        // Each stat change is clamped to the range from 0 to its maximum, and stamina uses
        // effectiveMaxStamina. The item is removed even when useEffect is null.
        item.useEffect?.let { effect ->
            updateGameState { state ->
                state.copy(
                    player = applyItemStatusEffect(
                        state.player.copy(
                            health = (state.player.health + effect.healthChange).coerceIn(0, state.player.maxHealth),
                            hunger = (state.player.hunger + effect.hungerChange).coerceIn(0, state.player.maxHunger),
                            thirst = (state.player.thirst + effect.thirstChange).coerceIn(0, state.player.maxThirst),
                            stamina = (state.player.stamina + effect.staminaChange).coerceIn(0, state.player.effectiveMaxStamina)
                        ),
                        effect,
                        item.id
                    )
                )
            }
        }
        
        removeItemFromBackpack(itemId, 1)
        return true
    }
    
    /**
     * Fails if the status is already active or stamina is below 20. With stamina 35 the cost
     * leaves 15, and one blueprint is used up.
     */
    private fun researchBlueprint(): Boolean {
        val player = getCurrentPlayer()
        if (player.hasStatus(PlayerStatus.ANCESTRAL_REVELATION)) return false
        if (player.stamina < 20) return false
        
        updateGameState { state ->
            state.copy(
                player = state.player.copy(
                    stamina = maxOf(state.player.stamina - 20, 0)
                )
            )
        }
        
        removeItemFromBackpack("torn_blueprint", 1)
        applyStatusToPlayer(PlayerStatus.ANCESTRAL_REVELATION)
        return true
    }
    
    private fun applyStatusEffect(player: Player, effect: ItemEffect): Player {
        // Random.nextFloat gives a value in [0, 1), so a statusChance of 0.3 triggers about 30% of
        // the time and a value of 1 or more always triggers. Only "sick" and "injured" map to a
        // status; any other string returns the player unchanged.
        if (effect.statusEffect != null && Random.nextFloat() < effect.statusChance) {
            val status = when (effect.statusEffect) {
                "sick" -> PlayerStatus.SICK
                "injured" -> PlayerStatus.INJURED
                else -> return player
            }
            return addStatusToPlayer(player, status)
        }
        return player
    }
    
}
