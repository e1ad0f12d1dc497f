/*
 * Keeps the whole game as one immutable GameState inside a StateFlow and changes it only by
 * replacing it with an updated copy, mostly through updateGameState. Actions such as
 * consumeResources and claimSupplyDrop read getCurrentState(), check their rules, build a new Player or
 * GameState and write it back, and some of them save right away. Saving needs
 * initializeSaveManager to be called first; until then every save call does nothing and loading
 * fails. A session starts with loadGame or startNewGame, which set the initialized flag that
 * resetForNewSession clears. Save and load errors are swallowed, so callers only get a Boolean or
 * an ActionResult.
 */
package com.belreria.generationisle

import android.content.Context
import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.Heritage
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemEffect
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.Location
import com.belreria.generationisle.data.LocationAction
import com.belreria.generationisle.data.LocationDatabase
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StackRule
import com.belreria.generationisle.data.StatusEffect
import com.belreria.generationisle.data.Weather
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow



/**
 * 游戏管理器 - 单例模式
 * 
 * 作为游戏的中央控制器，管理所有游戏状态变化
 */
class GameManager private constructor() {
    
    companion object {
        // 单例实例
        /**
         * Volatile makes a write to this field visible to other threads at once.
         */
        @Volatile
        private var INSTANCE: GameManager? = null
        
        /**
         * 获取游戏管理器实例
         */
        fun getInstance(): GameManager {
            // The first check avoids locking once the instance exists, and the second check inside
            // the lock stops two racing threads from each building a manager.
            // Creation is lazy and double-checked: once INSTANCE is set, the first read skips the
            // lock. The second read inside synchronized stops two threads that both saw null from
            // building two managers, and @Volatile makes the assignment visible to other threads.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GameManager().also { INSTANCE = it }
            }
        }
    }
    
    // 游戏状态
    /**
     * Seeded once from createInitialGameState(); most changes go through the update helpers, but
     * the rest actions also assign its value directly after the daily events run.
     */
    private val _gameState = MutableStateFlow(createInitialGameState())
    /**
     * Collectors get each state assigned to _gameState.value, but StateFlow does not notify them
     * when the new value equals the current one.
     */
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()
    
    // 事件回调
    // 事件弹窗触发回调，随机事件弹窗回调
    /**
     * Optional listener given an event key, "snake_bite" or "rockfall", when a random event fires.
     * When it is null, the event still changes state but no popup is requested.
     */
    /**
     * Optional listener that receives a short event key such as "rope_break" or "snake_bite".
     * Every call site uses ?.invoke, so while it is null the events still apply but no popup is
     * requested.
     */
    var onEventPopupTriggered: ((String) -> Unit)? = null
    // 状态弹窗回调
    /**
     * Invoked with each status that applyStatusToPlayer actually adds; while it is null, no popup
     * fires.
     */
    var onStatusPopupTriggered: ((PlayerStatus) -> Unit)? = null
    
    // 存档管理器
    private var saveGameManager: SaveGameManager? = null
    
    // 获取当前游戏状态
    fun getCurrentState(): GameState = _gameState.value
    
    // 游戏是否已初始化
    private var isGameInitialized = false
    
    // 获取当前玩家
    fun getCurrentPlayer(): Player = getCurrentState().player

    // 获取最新事件消息
    fun getLastEventMessage(): String = getCurrentState().lastEventMessage

    /**
     * 初始化存档管理器
     */
    fun initializeSaveManager(context: Context) {
        // Until this runs, saveGameManager is null, so triggerAutoSave and triggerManualSave do
        // nothing, hasSaveGame returns false and loadGame returns false.
        saveGameManager = SaveGameManager.getInstance(context)
    }

    /**
     * 检查游戏是否已初始化
     */
    fun isInitialized(): Boolean {
        // This becomes true only after a successful loadGame or startNewGame. The state itself
        // exists from construction either way.
        return isGameInitialized
    }

    /**
     * 重置游戏管理器（用于开始新游戏会话）
     */
    fun resetForNewSession() {
        // Only the flag is cleared, and the current state stays in place until the next load or
        // new game.
        isGameInitialized = false
    }
    
    /**
     * 创建初始游戏状态
     */
    private fun createInitialGameState(): GameState {
        // A new game starts on day 1 with sunny weather, an empty backpack and the location
        // "beach". startNewGame uses this too.
        return GameState(
            player = Player("愚公", 1, 1, backpack = emptyList(), currentLocation = "beach"),
            locations = LocationDatabase.getAllLocations(),
            currentWeather = Weather.SUNNY
        )
    }
    
    /**
     * 更新游戏状态
     */
    fun updateGameState(update: (GameState) -> GameState) {
        // Reading the snapshot and assigning the result are separate steps, so updates are
        // expected to come from one thread at a time.
        val oldState = _gameState.value
        val newState = update(oldState)

        // This assignment is what collectors of gameState observe.
        _gameState.value = newState
    }

    /**
     * 更新游戏状态并自动保存
     */
    private fun updateGameStateWithAutoSave(update: (GameState) -> GameState) {
        // The update runs before the save, so saveGame receives the new state that getCurrentState
        // now returns.
        updateGameState(update)
        // 重要操作后自动保存
        triggerAutoSave()
    }

    /**
     * 触发自动保存
     */
    private fun triggerAutoSave() {
        // If no manager is set, nothing is saved. Exceptions are dropped so that play continues.
        saveGameManager?.let { manager ->
            try {
                manager.saveGame(getCurrentState())
            } catch (e: Exception) {
                // 静默处理保存错误，不影响游戏体验
            }
        }
    }

    /**
     * 手动触发保存（用于重要操作）
     */
    fun triggerManualSave() {
        saveGameManager?.let { manager ->
            try {
                manager.saveGame(getCurrentState())
            } catch (e: Exception) {
                // 静默处理保存错误
            }
        }
    }

    /**
     * 检查是否有存档
     */
    fun hasSaveGame(): Boolean {
        return saveGameManager?.hasSaveGame() ?: false
    }

    /**
     * 加载游戏
     */
    fun loadGame(): Boolean {
        return try {
            // This return leaves loadGame with false when the save manager has not been
            // initialized.
            val manager = saveGameManager ?: return false
            val loadedState = manager.loadGame()

            if (loadedState != null) {
                // The loaded state replaces the current one directly, without going through
                // updateGameState and without an autosave.
                _gameState.value = loadedState
                isGameInitialized = true
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // If loading throws, this returns false. The current state is unchanged unless the
            // exception came after the assignment above.
            false
        }
    }

    /**
     * 开始新游戏
     */
    fun startNewGame(): Boolean {
        return try {
            // 删除现有存档
            saveGameManager?.deleteSaveGame()

            // 创建新的初始状态
            val newState = createInitialGameState()

            _gameState.value = newState
            isGameInitialized = true

            // 立即保存新游戏
            triggerAutoSave()

            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 清除事件消息
     */
    fun clearEventMessage() {
        updateGameState { it.copy(lastEventMessage = "") }
    }

    /**
     * 清除已显示的待处理事件弹窗
     */
    fun clearPendingEvent() {
        updateGameState { it.copy(pendingEvent = null) }
    }
    
    /**
     * 设置事件消息
     */
    private fun setEventMessage(message: String) {
        updateGameState { it.copy(lastEventMessage = message) }
    }

    /**
     * 添加事件消息（追加到现有消息）
     */
    private fun addEventMessage(message: String) {
        // For example, a current message "A" plus "B" gives "A\n\nB", while an empty current
        // message gives just "B".
        updateGameState {
            val currentMessage = it.lastEventMessage
            val separator = if (currentMessage.isEmpty()) "" else "\n\n"
            it.copy(lastEventMessage = currentMessage + separator + message)
        }
    }

    /**
     * 检查是否有宝箱可领取
     */
    fun hasSupplyDrop(): Boolean {
        // triggerSupplyDropForTesting sets this flag and claimSupplyDrop clears it.
        return getCurrentState().hasSupplyDrop
    }

    /**
     * 测试方法：手动触发宝箱（用于测试）
     */
    fun triggerSupplyDropForTesting() {
        updateGameState {
            it.copy(
                lastEventMessage = "天空中突然出现了一个神秘的补给箱，缓缓降落在不远处。你可以点击屏幕右上方的宝箱来观看广告获取奖励。",
                hasSupplyDrop = true,
                supplyDropRewards = listOf(
                    "cooked_meat" to 2,
                    "bandage" to 1,
                    "iron_ingot" to 1
                )
            )
        }
    }

    /**
     * 领取宝箱奖励
     */
    fun claimSupplyDrop(): ActionResult {
        // The method returns before touching the backpack, so nothing changes.
        if (!getCurrentState().hasSupplyDrop) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "没有宝箱可领取"
            )
        }

        // The slot count below is measured against this snapshot of the backpack.
        val currentPlayer = getCurrentPlayer()

        // 计算所需背包格子数
        var requiredSlots = 0
        // Reward ids that ItemDatabase does not know are skipped here and also when items are
        // granted.
        getCurrentState().supplyDropRewards.forEach { (itemId, quantity) ->
            val item = ItemDatabase.getItemById(itemId)
            if (item != null) {
                requiredSlots += calculateRequiredSlots(currentPlayer.backpack, item, quantity)
            }
        }

        // 检查背包空间
        val availableSlots = currentPlayer.availableBackpackSlots
        // For example, if the rewards need 3 slots but only 2 are free, the method fails with no
        // items added and the chest still available.
        if (requiredSlots > availableSlots) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "背包空间不足，需要${requiredSlots}个格子，但只有${availableSlots}个格子"
            )
        }

        // 添加奖励物品到背包
        val obtainedItems = mutableListOf<ItemStack>()
        getCurrentState().supplyDropRewards.forEach { (itemId, quantity) ->
            val item = ItemDatabase.getItemById(itemId)
            if (item != null) {
                // A reward is listed in the result only if addItemToBackpack returns true.
                if (addItemToBackpack(itemId, quantity)) {
                    obtainedItems.add(ItemStack(item, quantity))
                }
            }
        }

        // 重置宝箱状态，更新广告观看次数
        updateGameState {
            it.copy(
                hasSupplyDrop = false,
                supplyDropRewards = emptyList(),
                statistics = it.statistics.copy(totalAdsWatched = it.statistics.totalAdsWatched + 1)
            )
        }

        // This builds text such as "name x2, name x1" from the stacks that were obtained.
        val rewardNames = obtainedItems.map { "${it.item.name} x${it.quantity}" }.joinToString(", ")
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "观看广告成功！获得了：$rewardNames",
            rewards = obtainedItems
        )
    }

    /**
     * 设置是否不再提醒室外休息
     */
    fun setDontShowOutdoorRestWarning(dontShow: Boolean) {
        // This only stores the preference in the state and does not autosave it.
        updateGameState {
            it.copy(dontShowOutdoorRestWarning = dontShow)
        }
    }

    /**
     * 设置是否不再提醒体力耗尽警告
     */
    fun setDontShowStaminaWarning(dontShow: Boolean) {
        updateGameState {
            it.copy(dontShowStaminaWarning = dontShow)
        }
    }

    /**
     * 检查执行行动是否会因体力不足而倒下
     */
    fun willCollapseFromStamina(staminaCost: Int): Boolean {
        val player = getCurrentPlayer()
        // The multiplier is applied and the result truncated. For example, a cost of 10 × 1.25
        // gives 12. The player collapses only when this cost is strictly greater than current
        // stamina.
        val actualCost = (staminaCost * player.staminaConsumptionMultiplier).toInt()

        // 实际消耗超过当前体力
        return actualCost > player.stamina
    }

    /**
     * 检查是否可以执行行动
     */
    fun canPerformAction(staminaCost: Int): Boolean {
        val player = getCurrentPlayer()
        // This requires Player.canPerformAction to pass and the player not to be dead.
        return player.canPerformAction(staminaCost) && !player.isDead
    }

    /**
     * 白天体力低于每日基础体力的一半时进入夜晚
     */
    private fun checkAndUpdateNightTime() {
        val player = getCurrentPlayer()
        val state = getCurrentState()
        // The switch is one-way: this only ever sets night to true. With a base of 100, stamina 49
        // turns it to night, but 50 does not because 50 < 50.0 is false.
        if (!state.isNightTime) {
            val dailyStaminaBase = state.dailyStaminaBase
            if (player.stamina < dailyStaminaBase / 2.0f) {
                updateGameState { it.copy(isNightTime = true) }
            }
        }
    }
    
    /**
     * 消耗资源（体力、饥饿、口渴）
     */
    fun consumeResources(staminaCost: Int): Boolean {
        val player = getCurrentPlayer()
        
        // 特殊事件检查
        var finalStaminaCost = (staminaCost * player.staminaConsumptionMultiplier).toInt()
        // When the player flag is set, there is a 10% chance of 10 extra stamina.
        // willCollapseFromStamina does not include this, so an action it allows can still be
        // refused below.
        if (player.hasExtraStaminaCostChance && Random.nextFloat() < 0.1f) {
            finalStaminaCost += 10
        }

        // 体力不足时不执行
        if (finalStaminaCost > player.stamina) {
            // On refusal the method returns false without changing any state.
            return false
        }
        
        // 计算实际消耗（基于基础体力消耗的比例）
        val staminaRatio = staminaCost * 0.1f
        val actualHungerCost = (staminaRatio * player.hungerConsumptionMultiplier).toInt()
        val actualThirstCost = (staminaRatio * player.thirstConsumptionMultiplier).toInt()
        
        val newStamina = (player.stamina - finalStaminaCost).coerceAtLeast(0)
        
        // The new player is built from the snapshot taken at the top of the method and is saved
        // immediately.
        updateGameStateWithAutoSave {
            it.copy(
                player = applyHungerThirstPenalty(player.copy(
                    stamina = newStamina,
                    hunger = (player.hunger - actualHungerCost).coerceAtLeast(0),
                    thirst = (player.thirst - actualThirstCost).coerceAtLeast(0),
                    totalStaminaSpent = player.totalStaminaSpent + staminaCost
                ), staminaCost)
            )
        }
        
        // 检查是否进入夜晚
        checkAndUpdateNightTime()
        return true
    }
    
    /**
     * This is a pure version of the resource cost: it returns a new Player without the random
     * extra, without the stamina check, without updating totalStaminaSpent and without touching
     * the state.
     */
    private fun consumeResourcesForPlayer(player: Player, staminaCost: Int): Player {
        val staminaRatio = staminaCost * 0.1f
        val actualStaminaCost = (staminaCost * player.staminaConsumptionMultiplier).toInt()
        val actualHungerCost = (staminaRatio * player.hungerConsumptionMultiplier).toInt()
        val actualThirstCost = (staminaRatio * player.thirstConsumptionMultiplier).toInt()
        val newStamina = (player.stamina - actualStaminaCost).coerceAtLeast(0)

        return applyHungerThirstPenalty(player.copy(
            stamina = newStamina,
            hunger = (player.hunger - actualHungerCost).coerceAtLeast(0),
            thirst = (player.thirst - actualThirstCost).coerceAtLeast(0)
        ), staminaCost)
    }
    
    /**
     * Matching stacks are consumed in backpack order. Whole stacks are removed while the remaining
     * amount covers them, and the last one is reduced. For example, stacks of 3 and 5 with 4 to
     * remove leave a single stack of 4. If there is not enough, every matching stack is removed.
     */
    private fun removeItemFromPlayerBackpack(player: Player, itemId: String, quantity: Int): Player {
        var remaining = quantity
        val newBackpack = player.backpack.toMutableList()
        val iterator = newBackpack.iterator()
        while (iterator.hasNext() && remaining > 0) {
            val itemStack = iterator.next()
            if (itemStack.item.id == itemId) {
                if (itemStack.quantity <= remaining) {
                    remaining -= itemStack.quantity
                    iterator.remove()
                } else {
                    val index = newBackpack.indexOf(itemStack)
                    // Setting an element keeps the list size unchanged, so the iterator stays
                    // valid, and remaining = 0 ends the loop.
                    newBackpack[index] = itemStack.copy(quantity = itemStack.quantity - remaining)
                    remaining = 0
                }
            }
        }
        return player.copy(backpack = newBackpack)
    }
    
    private fun addCraftedItemToPlayerBackpack(player: Player, item: Item, quantity: Int): Player {
        // Merging and placing the item is left to addItemToInventory, and only the backpack of the
        // copied player changes.
        val newBackpack = addItemToInventory(player.backpack, item, quantity)
        return player.copy(backpack = newBackpack)
    }

    /*
     * Manages the player's backpack, equipment, item use and stamina events by building new immutable
     * copies of the player and game state. Public entry points read the current player with
     * getCurrentPlayer to validate a request, then commit changes through updateGameState, which
     * receives a function that maps the old state to a new one. Private helpers either return a
     * changed Player copy for a caller to store or commit through updateGameState themselves. Every
     * method returns false, or the player unchanged, when an item id is unknown or a check fails, and
     * it leaves the state untouched.
     */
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
    fun recoverStaminaFromAd() {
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
     * Items with a shelf life are stored with daysRemaining reset to the full shelfLife. When
     * the resource bonus ad has been used, a listed resource counts double, so adding 3 wood
     * stores 6. If the needed slots exceed the free slots, it returns false and changes nothing.
     */
    fun addItemToBackpack(itemId: String, quantity: Int): Boolean {
        val item = ItemDatabase.getItemById(itemId) ?: return false
        val player = getCurrentPlayer()
        val actualItem = if (item.shelfLife > 0) item.copy(daysRemaining = item.shelfLife) else item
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
        val actualItem = if (item.shelfLife > 0) item.copy(daysRemaining = item.shelfLife) else item
        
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
                    System.currentTimeMillis() - (stack.item.shelfLife - stack.item.daysRemaining) * 86400000L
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

    /*
     * Runs the day-to-day rules of a survival game on one GameState held in a MutableStateFlow: moving
     * items into and out of inventories, passing days, resting and rolling random daily events.
     * Inventory helpers are pure functions that take a list of ItemStack and return a new list, while
     * the public day methods read the current state and write a new one through updateGameState.
     * startNewDay chains several steps in order: status durations tick, aging is checked, shelf life
     * runs on the backpack and the storage box, weather advances, per-day flags reset, and then a
     * random event is rolled. restAndStartNewDay first charges hunger and thirst, then may roll a
     * beast attack, then calls startNewDay.
     */
    /**
     * 添加状态变化监听器
     */
    fun setStatusPopupListener(listener: (PlayerStatus) -> Unit) {
        // Only one listener is kept, so a second call replaces the first; it is invoked when a
        // PREGNANT effect runs out and becomes CHILD_BORN.
        onStatusPopupTriggered = listener
    }

    private fun applyItemStatusEffect(
        player: Player,
        effect: ItemEffect,
        itemId: String
    ): Player {
        // Cures come first, so an item that cures one status and may also cause one can end with
        // the new status applied after the cure.
        var updatedPlayer = player

        // 特殊物品效果：绷带移除 INJURED，香草汤移除 SICK
        when (itemId) {
            "bandage" -> {
                updatedPlayer = updatedPlayer.copy(
                    statusEffects = updatedPlayer.statusEffects.filter { it.status != PlayerStatus.INJURED }
                )
            }

            "herbal_soup" -> {
                updatedPlayer = updatedPlayer.copy(
                    statusEffects = updatedPlayer.statusEffects.filter { it.status != PlayerStatus.SICK }
                )
            }
        }

        // 按概率应用物品附带的状态效果
        if (effect.statusEffect != null && Random.nextFloat() < effect.statusChance) {
            // A status string other than "sick" or "injured" returns right away, keeping any cure
            // already applied but adding nothing.
            val status = when (effect.statusEffect) {
                "sick" -> PlayerStatus.SICK
                "injured" -> PlayerStatus.INJURED
                else -> return updatedPlayer
            }
            updatedPlayer = addStatusToPlayer(updatedPlayer, status)
        }

        return updatedPlayer
    }

    private fun addItemToInventoryWithBonus(
        inventory: List<ItemStack>,
        item: Item,
        quantity: Int
    ): List<ItemStack> {
        // 检查是否应用广告奖励
        val finalQuantity = if (getCurrentState().hasUsedResourceBonusAd && isResourceItem(item.id)) {
            // The doubling applies only when the resource ad flag is set for the day and the item
            // counts as a resource, e.g. 3 wood becomes 6 before stacking.
            quantity * 2
        } else {
            quantity
        }
        
        return addItemToInventory(inventory, item, finalQuantity)
    }
    
    /**
     * 添加物品到库存
     * 处理堆叠规则和腐败时间
     */
    private fun addItemToInventory(
        inventory: List<ItemStack>,
        item: Item,
        quantity: Int
    ): List<ItemStack> {
        // Works on a mutable copy, so the caller's list is never changed and a new list is always
        // returned.
        val newInventory = inventory.toMutableList()
        var remainingQuantity = quantity

        // 对于可堆叠的物品，尝试合并到现有堆叠
        if (item.stackRule != StackRule.NO_STACK) {
            // Fills existing matching stacks in list order before any new stack is made; NO_STACK
            // items skip this loop entirely.
            for (i in newInventory.indices) {
                val existingStack = newInventory[i]

                // 检查是否可以与现有堆叠合并
                val canMerge = if (item.shelfLife > 0) {
                    // 需要考虑 daysRemaining，只有相同腐败度的物品才能堆叠
                    existingStack.item.id == item.id &&
                            existingStack.item.daysRemaining == item.daysRemaining &&
                            !existingStack.isEquipped
                } else {
                    // 普通物品直接判断 id
                    existingStack.item.id == item.id &&
                            !existingStack.isEquipped
                }

                if (canMerge) {
                    // coerceAtLeast(0) keeps an already overfull stack from giving a negative
                    // space, which would otherwise add to remainingQuantity.
                    val spaceInStack = (item.stackRule.maxStack - existingStack.quantity).coerceAtLeast(0)
                    val toAdd = minOf(spaceInStack, remainingQuantity)
                    if (toAdd > 0) {
                        newInventory[i] = existingStack.copy(quantity = existingStack.quantity + toAdd)
                        remainingQuantity -= toAdd

                        // Stops scanning once everything is placed; a quantity of zero or less
                        // never enters the merge or the split, and the list comes back unchanged.
                        if (remainingQuantity <= 0) {
                            break
                        }
                    }
                }
            }
        }

        // 如果还有剩余，创建新的堆叠
        while (remainingQuantity > 0) {
            // Example with maxStack 10, an unequipped stack of 7 and 15 added: 3 go into the old
            // stack, then new stacks of 10 and 2 are added.
            val stackSize = if (item.stackRule == StackRule.NO_STACK) {
                1  // 不可堆叠的物品每个堆叠大小为1
            } else {
                minOf(remainingQuantity, item.stackRule.maxStack)
            }

            // 创建新堆叠
            newInventory.add(ItemStack(item, stackSize))
            remainingQuantity -= stackSize
        }

        return newInventory
    }

    /**
     * 计算添加物品需要的背包空间（包括新格子）
     * @param inventory 当前库存
     * @param item 要添加的物品
     * @param quantity 要添加的数量
     * @return 需要的格子数
     */

    fun calculateRequiredSlots(
        inventory: List<ItemStack>,
        item: Item,
        quantity: Int
    ): Int {
        // Follows the same merge and split rules as addItemToInventory without building a list, so
        // both must change together or the slot count and the real result will differ.
        var remainingQuantity = quantity
        // Counts only new slots; room left in existing stacks is free. The 7-of-10 plus 15 example
        // returns 2.
        var requiredSlots = 0

        // 第一步：检查可以堆叠到现有堆叠的部分
        if (item.stackRule != StackRule.NO_STACK) {
            for (existingStack in inventory) {
                // 检查是否可以与现有堆叠合并
                val canMerge = if (item.shelfLife > 0) {
                    // 需要考虑 daysRemaining，只有相同腐败度的物品才能堆叠
                    existingStack.item.id == item.id &&
                            existingStack.item.daysRemaining == item.daysRemaining &&
                            !existingStack.isEquipped
                } else {
                    // 普通物品直接判断 id
                    existingStack.item.id == item.id &&
                            !existingStack.isEquipped
                }

                if (canMerge) {
                    val spaceInStack = (item.stackRule.maxStack - existingStack.quantity).coerceAtLeast(0)
                    if (spaceInStack > 0) {
                        val canStackHere = minOf(spaceInStack, remainingQuantity)
                        remainingQuantity -= canStackHere

                        if (remainingQuantity <= 0) {
                            break
                        }
                    }
                }
            }
        }

        // 第二步：计算需要创建的新格子数
        while (remainingQuantity > 0) {
            val stackSize = if (item.stackRule == StackRule.NO_STACK) {
                1  // 不可堆叠的物品每个堆叠大小为1
            } else {
                // It counts exactly the quantity passed in; the ad doubling in
                // addItemToInventoryWithBonus is not applied here.
                minOf(remainingQuantity, item.stackRule.maxStack)
            }

            remainingQuantity -= stackSize
            requiredSlots++
        }

        return requiredSlots
    }
    /**
     * 从库存中移除物品
     */
    private fun removeItemFromInventory(
        inventory: List<ItemStack>,
        itemId: String,
        quantity: Int
    ): List<ItemStack> {
        // Unequipped stacks with the id are used up in list order, whole stacks first, then one is
        // cut down. Stacks of 5 and 5 less 7 leave one stack of 3.
        val newInventory = inventory.toMutableList()
        var remainingToRemove = quantity
        val iterator = newInventory.iterator()

        // If the stacks hold less than asked, all of them are removed and the loop ends without an
        // error.
        while (iterator.hasNext() && remainingToRemove > 0) {
            val stack = iterator.next()
            if (stack.item.id == itemId && !stack.isEquipped) {
                if (stack.quantity <= remainingToRemove) {
                    remainingToRemove -= stack.quantity
                    iterator.remove()
                } else {
                    val index = newInventory.indexOf(stack)
                    newInventory[index] = stack.copy(
                        quantity = stack.quantity - remainingToRemove
                    )
                    remainingToRemove = 0
                }
            }
        }

        return newInventory
    }

    /**
     * 开始新的一天
     * 重置体力、处理状态、检查物品腐败等
     */
    fun startNewDay() {
        // Messages are cleared before the update because the helpers called inside it,
        // updateStatusEffects and checkAndApplyAgingEffects, set new event messages while it runs.
        clearEventMessage() // 清空之前的事件消息

        updateGameState { state ->
            val currentPlayer = state.player
            // Exhaustion halves the recovery with a floor of 10: 50 gives 25, 15 gives 7 and then
            // 10. Stamina is set to this value, not added to it.
            val baseRecoveryAmount = if (currentPlayer.hasStatus(PlayerStatus.EXHAUSTED)) {
                (currentPlayer.dailyStaminaRecovery * 0.5f).toInt().coerceAtLeast(10)
            } else {
                currentPlayer.dailyStaminaRecovery
            }
            val updatedStatusEffects = updateStatusEffects(currentPlayer.statusEffects)
            val finalStatusEffects = checkAndApplyAgingEffects(currentPlayer, updatedStatusEffects)
            // Shelf life runs on the backpack and the storage box on their own, and any food
            // warnings are joined with a blank line between them.
            val (updatedBackpack, expirationMessage) = updateItemShelfLife(currentPlayer.backpack)
            val (updatedStorageBox, storageExpirationMessage) = updateItemShelfLife(state.storageBox)
            val messages = listOf(expirationMessage, storageExpirationMessage).filter { it.isNotEmpty() }
            val combinedMessage = messages.joinToString("\n\n")
            // Max stamina rises to 500 only when the blessing ad was used that day. Newbie
            // protection counts down one per day and stops at 0.
            val updatedPlayer = currentPlayer.copy(
                dayCount = currentPlayer.dayCount + 1,
                stamina = baseRecoveryAmount,
                maxStamina = if (state.hasUsedDailyBlessingAd) 500 else currentPlayer.maxStamina,
                statusEffects = finalStatusEffects,
                backpack = updatedBackpack,
                newbieProtectionDays = (currentPlayer.newbieProtectionDays - 1).coerceAtLeast(0)
            )

            val (updatedWeather, weatherDaysRemaining) = updateWeather(
                state.currentWeather,
                state.weatherDaysRemaining
            )

            // Per-day ad flags and action counts reset here, so each is open again the next day,
            // and the stamina recovered is kept as lastStaminaRecovery.
            val newState = state.copy(
                player = updatedPlayer,
                currentWeather = updatedWeather,
                weatherDaysRemaining = weatherDaysRemaining,
                storageBox = updatedStorageBox,
                hasUsedDailyBlessingAd = false,
                hasUsedResourceBonusAd = false,
                isNightTime = false,
                dailyActionCounts = emptyMap(),
                hasSupplyDrop = state.hasSupplyDrop,
                supplyDropRewards = state.supplyDropRewards,
                hasUsedStaminaAd = false,
                lastStaminaRecovery = baseRecoveryAmount
            )

            // 合并事件消息
            if (combinedMessage.isNotEmpty()) {
                // Expiry text goes into lastEventMessage first so that triggerDailyEvents appends
                // any random event after it.
                triggerDailyEvents(newState.copy(lastEventMessage = combinedMessage))
            } else {
                triggerDailyEvents(newState)
            }
        }
    }

    /**
     * 休息并开始新的一天
     * 消耗最多 10 点饥饿和口渴
     * 可能遭遇野兽袭击
     */
    fun restAndStartNewDay(isInShelter: Boolean = false): String {
        // This snapshot is taken before any change; the hunger and thirst update copies it, so it
        // must be read right before that update.
        val currentPlayer = getCurrentPlayer()

        // 消耗最多 10 点饥饿和口渴
        val hungerCost = minOf(10, currentPlayer.hunger)
        // Each cost is capped at the current value, e.g. thirst 6 costs 6, so neither drops below
        // zero.
        val thirstCost = minOf(10, currentPlayer.thirst)

        // 先更新饥饿和口渴值
        updateGameState { state ->
            state.copy(
                player = currentPlayer.copy(
                    hunger = (currentPlayer.hunger - hungerCost).coerceAtLeast(0),
                    thirst = (currentPlayer.thirst - thirstCost).coerceAtLeast(0)
                )
            )
        }

        var restMessage = ""
        
        // 如果不在建筑内，检查是否遭遇野兽袭击
        if (!isInShelter) {
            // The beast check runs after hunger and thirst are paid but before startNewDay, so it
            // sees the old day's newbie protection count.
            restMessage = checkWildernessRest()
        }
        
        // 开始新的一天
        startNewDay()

        return if (restMessage.isNotEmpty()) {
            "你在野外度过了一夜。$restMessage"
        } else {
            "你度过了安全的一夜，体力已恢复。"
        }
    }

    /**
     * 检查野外休息时的野兽袭击
     */
    private fun checkWildernessRest(): String {
        val player = getCurrentPlayer()
        val currentState = getCurrentState()
        val location = currentState.currentLocation
        
        // 新人保护期不会遇到野兽
        if (player.isInNewbieProtection()) {
            // A value of 1 is the last protected night, so this warning comes only on the final
            // night before attacks become possible.
            if (player.newbieProtectionDays == 1) {
                return "你在睡梦中似乎听到了远处传来野兽的嚎叫，你感觉这片海岛不再像以前那么安全了..."
            }
            return ""
        }
        
        // 根据建筑设施计算野兽袭击的概率
        val beastEncounterRate = when {
            // Facilities are checked best first and the first match sets the rate, so a campfire
            // next to a simple shelter still gives 10%.
            location?.hasFacility("stone_house") == true -> 0f // 石头房子：0%概率
            location?.hasFacility("wooden_house") == true -> 0f // 木头房子：0%概率
            location?.hasFacility("simple_shelter") == true -> 0.1f // 遮风避雨棚：10%概率
            location?.hasFacility("campfire") == true -> 0.2f // 篝火堆：20%概率
            else -> 0.5f // 没有任何建筑以及设施，50%概率
        }
        
        val random = Random.nextFloat()
        // nextFloat is in [0, 1), so a rate of 0 never attacks and 0.5 attacks about half the
        // time.
        if (random < beastEncounterRate) {
            return handleBeastAttack().message
        }
        
        return ""
    }

    /**
     * 更新所有状态效果
     * 处理持续时间减少和状态转换
     */
    private fun updateStatusEffects(statusEffects: List<StatusEffect>): List<StatusEffect> {
        val updatedEffects = mutableListOf<StatusEffect>()
        // -1 marks a permanent effect. A positive count drops by one, and reaching zero ends the
        // effect. An entry already at 0 or at another negative value is not carried over.
        statusEffects.forEach { effect ->
            if (effect.remainingDays == -1) {
                // 永久状态不会消失
                updatedEffects.add(effect)
            } else if (effect.remainingDays > 0) {
                val newRemaining = effect.remainingDays - 1
                if (newRemaining > 0) {
                    // 状态仍然有效
                    updatedEffects.add(effect.copy(remainingDays = newRemaining))
                } else {
                    // 状态到期时的处理逻辑
                    when (effect.status) {
                        // A pregnancy at 1 day left ends this day and is replaced by a permanent
                        // CHILD_BORN effect, which also fires the popup listener and sets the
                        // event message.
                        PlayerStatus.PREGNANT -> {
                            // 怀孕到期，转换为子嗣诞生状态
                            updatedEffects.add(
                                StatusEffect(
                                    status = PlayerStatus.CHILD_BORN,
                                    remainingDays = -1 // 永久状态
                                )
                            )
                            // 触发子嗣出生弹窗
                            onStatusPopupTriggered?.invoke(PlayerStatus.CHILD_BORN)
                            setEventMessage("🎉 恭喜！你的子嗣诞生了！\n\n传承能力已激活：\n- 死亡时可以传承到下一代\n- 下一代将在你建造的最高级住所中开始游戏\n- 所有建筑设施将100%保留\n- 死亡地点会留下50%的遗物供下一代搜索\n- 可观看广告保留100%遗物")
                        }

                        else -> {
                            // 其他状态到期自动消失
                        }
                    }
                }
            }
        }
        return updatedEffects
    }

    /**
     * 统一管理衰老与疲劳效果
     */
    private fun checkAndApplyAgingEffects(player: Player, currentStatusEffects: List<StatusEffect>): List<StatusEffect> {
        var effects = currentStatusEffects.toMutableList()
        val totalSpent = player.totalStaminaSpent
        val message = when {
            // Over 4000 spent adds AGING once and removes FATIGUE; the check for an existing AGING
            // keeps it from being added twice.
            totalSpent > 4000 && effects.none { it.status == PlayerStatus.AGING } -> {
                // 变成老年，取消疲劳
                effects = effects.filter { it.status != PlayerStatus.FATIGUE }.toMutableList()
                // 添加衰老
                effects.add(StatusEffect(status = PlayerStatus.AGING, remainingDays = -1))
                "你感觉有些力不从心…"
            }
            // Between 2001 and 4000, FATIGUE is added only if neither FATIGUE nor AGING is already
            // present. Example: 2500 adds FATIGUE, and 4100 later swaps it for AGING.
            totalSpent > 2000 && effects.none { it.status == PlayerStatus.FATIGUE } && effects.none { it.status == PlayerStatus.AGING } -> {
                // 添加疲劳效果
                effects.add(StatusEffect(status = PlayerStatus.FATIGUE, remainingDays = -1))
                "你感觉身体越来越疲劳…"
            }
            else -> ""
        }

        // The message is set only on the day a change happens, not on every day the effect stays.
        if (message.isNotEmpty()) {
            setEventMessage(message)
        }

        return effects
    }


    /**
     * 更新物品腐败时间
     * 移除已腐败的物品
     */
    private fun updateItemShelfLife(backpack: List<ItemStack>): Pair<List<ItemStack>, String> {
        val expiredItems = mutableListOf<ItemStack>()
        val updatedBackpack = backpack.map { stack ->
            val updatedItem = stack.item.passDay()
            // Each stack's item is advanced one day, and stacks whose item is now expired are
            // dropped from the result.
            if (updatedItem.isExpired()) {
                expiredItems.add(stack.copy(item = updatedItem))
            }
            stack.copy(item = updatedItem)
        }.filter { !it.item.isExpired() }

        val expirationMessage = if (expiredItems.isNotEmpty()) {
            // 只对食物类物品提醒
            val foodIds = setOf("raw_meat", "raw_fish", "cooked_meat", "cooked_fish")
            // Only these four food ids produce a warning; other expired items disappear without a
            // message.
            val expiredFoods = expiredItems.filter { it.item.id in foodIds }
            if (expiredFoods.isNotEmpty()) {
                "⚠️ 食物过期提醒：" + expiredFoods.joinToString("、") { "${it.item.name} x${it.quantity}" } + " 已经变质"
            } else {
                ""
            }
        } else {
            ""
        }

        return Pair(updatedBackpack, expirationMessage)
    }

    /**
     * 更新天气系统
     */
    private fun updateWeather(currentWeather: Weather, daysRemaining: Int): Pair<Weather, Int> {
        // The count goes down until it reaches 1; at 1 or below the weather resets to SUNNY for
        // one day, whatever it was before.
        return if (daysRemaining > 1) {
            Pair(currentWeather, daysRemaining - 1)
        } else {
            // 天气变化
            Pair(Weather.SUNNY, 1)
        }
    }

    /**
     * 触发每日事件
     * 10% 好事，否则 20% 坏事
     */
    private fun triggerDailyEvents(state: GameState): GameState {
        val random = Random.nextFloat()
        // Two separate rolls are made: a good event at 10%, otherwise a bad one at 20%, which
        // gives a bad event on about 18% of days.
        val negativeRandom = Random.nextFloat()

        var updatedState = state
        var eventMessage = ""

        // 10% 概率触发好事，未触发时 20% 概率触发坏事
        if (random < 0.1f) {
            val (newState, message) = triggerPositiveEvent(updatedState)
            updatedState = newState
            eventMessage = message
        } else if (negativeRandom < 0.2f) {
            val (newState, message) = triggerNegativeEvent(updatedState)
            updatedState = newState
            eventMessage = message
        }

        if (eventMessage.isNotEmpty()) {
            // 追加到已有的事件消息之后
            val existingMessage = updatedState.lastEventMessage
            // Any existing text, such as food warnings, is kept in front, with a blank line before
            // the new event.
            return updatedState.copy(
                lastEventMessage = if (existingMessage.isNotEmpty()) "$existingMessage\n\n$eventMessage" else eventMessage
            )
        }

        return updatedState
    }

    /*
     * Rolls one random positive or negative island event per call and applies it to an immutable
     * GameState, returning the new state paired with a message for the player. Each event function
     * picks an event key at random and builds a changed copy of the player, weather or supply-drop
     * fields. It fires the optional popup callback only when the event actually lands. Item grants
     * first compare calculateRequiredSlots against availableBackpackSlots, and removals or durability
     * loss replace backpack entries by copying the list. When an event cannot apply, the result is the
     * original or a lightly changed state, with an explanatory or empty message.
     */
    /**
     * Keeps no game state apart from the popup callback, so callers must keep the returned GameState
     * from each event.
     */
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
                // sets one day of RAINY weather and the failure text is returned as the message,
                // but no water is added and no popup fires.
                if (requiredSlots > state.player.availableBackpackSlots) {
                    val errorMessage = "一场甘霖般的暴雨突然降临，但你的背包已满，无法收集雨水。背包空间不足，需要${requiredSlots}个格子，但只有${state.player.availableBackpackSlots}个格子。"
                    return state.copy(
                        currentWeather = Weather.RAINY,
                        weatherDaysRemaining = 1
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
                    currentWeather = Weather.RAINY,
                    weatherDaysRemaining = 1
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

    /*
     * Runs a location action chosen by id, and holds the beach driftwood search, stone gathering, raft
     * progress report and tool-durability helpers. performLocationAction first checks that the current
     * location offers the id to this player, then dispatches on the raw id string: fixed ids go to
     * their handlers, and the move_to_ and search_heritage_ prefixes are routed separately. Handlers
     * that grant items call consumeResources before changing the backpack, and read
     * getCurrentState().hasUsedResourceBonusAd to double quantities. The durability helpers write their
     * changes through updateGameState, and useTool passes its outcome out of the update lambda through
     * a captured variable.
     */
    /**
     * 执行位置行动
     */
    fun performLocationAction(actionId: String): ActionResult {
        // With no current location, the call fails before the action list is looked at or any
        // state changes.
        val currentLocation = getCurrentState().currentLocation ?: return ActionResult(
            type = ActionResultType.FAILURE,
            message = "无法确定当前位置"
        )

        // The id must be among the actions the location offers this player, so a known handler id
        // is still refused where it isn't listed.
        val availableActions = currentLocation.getAvailableActions(getCurrentPlayer())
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
        val woodQuantity = if (getCurrentState().hasUsedResourceBonusAd) 2 else 1
        addItemToBackpack("wood", 1) // 基础获得

        // The reported list starts with the wood stack sized by woodQuantity, and any driftwood
        // find is appended to it.
        val gainedItems = mutableListOf(ItemStack(item = ItemDatabase.WOOD, quantity = woodQuantity))
        var message = "你沿着海滩仔细搜寻，海浪冲上岸的漂流物中找到了${woodQuantity}个木材。"
        
        if (getCurrentState().hasUsedResourceBonusAd) {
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
                val bonusQuantity = if (getCurrentState().hasUsedResourceBonusAd && isResourceItem(itemId)) {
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
            rewards = gainedItems,
            staminaCost = 10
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
        val player = getCurrentPlayer()
        val baseQuantity = 2
        // Two stones normally, four with the resource bonus.
        val quantity = if (getCurrentState().hasUsedResourceBonusAd) baseQuantity * 2 else baseQuantity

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
        if (getCurrentState().hasUsedResourceBonusAd) {
            message += "（资源丰收效果：数量翻倍！）"
        }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = message,
            rewards = listOf(ItemStack(item = ItemDatabase.STONE, quantity = quantity)),
            staminaCost = 5
        )
    }

    /**
     * 检查木筏进度
     */
    private fun performCheckRaft(): ActionResult {
        // Checking the raft reads state only; it costs no stamina and changes nothing.
        val progress = getCurrentState().raftProgress
        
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
                result = ToolUseResult(wasUsed = false, isBroken = false, tool = null)
                return@updateGameState state
            }
            
            val toolItem = equippedItemStack.item
            // A maxDurability of zero or less marks the item as not wearing out, so nothing is
            // changed.
            if (toolItem.maxDurability <= 0) {
                // 不是可损坏物品
                result = ToolUseResult(wasUsed = false, isBroken = false, tool = null)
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
            result = ToolUseResult(wasUsed = true, isBroken = isBroken, tool = updatedItem)
            
            // Backpack and equipped map are replaced together in one state copy.
            state.copy(player = state.player.copy(backpack = newBackpack, equippedItems = newEquippedItems))
        }

        // Autosave runs only when durability was actually spent.
        if (result?.wasUsed == true) {
            triggerAutoSave()
        }

        // The fallback covers the case where the lambda never assigned a result.
        return result ?: ToolUseResult(wasUsed = false, isBroken = false, tool = null)
    }
    
    /**
     * 使用背包中的武器，消耗一点耐久度
     */
    private fun useWeaponFromBackpack(weaponId: String): ToolUseResult {
        // The first stack with this id is used, equipped or not.
        val backpackItem = getCurrentPlayer().backpack.find { it.item.id == weaponId }
        if (backpackItem == null) {
            return ToolUseResult(wasUsed = false, isBroken = false, tool = null)
        }
        
        val weapon = backpackItem.item
        if (weapon.maxDurability <= 0) {
            return ToolUseResult(wasUsed = false, isBroken = false, tool = null)
        }
        
        // Durability is computed from getCurrentPlayer() before the update, not from the state the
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
        return ToolUseResult(wasUsed = true, isBroken = isBroken, tool = weapon)
    }

    /*
     * Runs gathering actions on the island and turns each into an ActionResult carrying the outcome
     * type, message text, loot and stamina cost. Both actions follow the same order: check backpack
     * space, then call consumeResources, then change game state through updateGameState, and finally
     * build the message and roll for a snake-bite event. Player data is read through getCurrentPlayer
     * and getCurrentState, and every change is written back as a copied state. A nullable popup
     * callback lets the caller react when the random event fires.
     */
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
        val availableSlots = player.availableBackpackSlots
        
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
        val foundResin = Random.nextFloat() < 0.2f
        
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
            if (foundResin) {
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
            if (Random.nextFloat() < 0.5f) {
                message += "你可以观看广告来修复它。"
            }
        }
        
        if (foundResin) {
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
            // Both statuses are applied, but the result reports only SICK as its statusEffect.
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
                rewards = lootedItems,
                staminaCost = 15,
                healthChange = -20,
                statusEffect = PlayerStatus.SICK
            )
        }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = message,
            rewards = lootedItems,
            staminaCost = 15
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
        val availableSlots = player.availableBackpackSlots
        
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
                rewards = lootedItems,
                staminaCost = 10,
                healthChange = -20,
                statusEffect = PlayerStatus.SICK
            )
        }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = message,
            rewards = lootedItems,
            staminaCost = 10
        )
    }

    /*
     * Carries out three survival actions: gathering herbs, setting or checking a trap, and mining
     * stone. Each returns an ActionResult that tells the caller what happened. Every action reads the
     * current player and state, then checks backpack room or other prerequisites before spending
     * stamina through consumeResources. It then writes the new inventory and flags back through
     * updateGameState, which takes a copy-based transform of the state. The resource bonus flag
     * doubles every yield, and the herb and mining actions then roll a 5% random event that adds
     * statuses, lowers health (clamped at zero) and may notify the popup callback with an event key.
     */
    // 行动实现
    private fun performGatherHerbs(): ActionResult {
        // Gathering herbs yields 1 herb, or 2 while the resource bonus flag is set, and costs 10
        // stamina.
        val player = getCurrentPlayer()
        val baseHerbCount = 1
        val herbCount = if (getCurrentState().hasUsedResourceBonusAd) baseHerbCount * 2 else baseHerbCount
        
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
        
        // 只在有足够空间时添加物品（addItemToBackpack 自行应用资源丰收翻倍）
        addItemToBackpack("herb", baseHerbCount)
        
        var description = "你仔细辨认植物的特征，找到了${herbCount}个具有药用价值的草药。"
        if (getCurrentState().hasUsedResourceBonusAd) {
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
                rewards = listOf(ItemStack(ItemDatabase.getItemById("herb")!!, herbCount)),
                statusEffect = PlayerStatus.SICK,
                healthChange = -20
            )
        }
        
        return ActionResult(
            message = description,
            type = ActionResultType.SUCCESS,
            staminaCost = 10,
            rewards = listOf(ItemStack(ItemDatabase.getItemById("herb")!!, herbCount))
        )
    }
    
    private fun performTrapAction(): ActionResult {
        val player = getCurrentPlayer()
        val currentDay = player.dayCount
        // Without a current location the id falls back to "jungle", and both the trap comparison
        // and a newly set trap use that value.
        val currentLocationId = getCurrentState().currentLocation?.id ?: "jungle"
        
        // 检查是否需要检查陷阱（第二天或以上）
        if (getCurrentState().trapSetDay != -1 && 
            getCurrentState().trapLocationId == currentLocationId) {
            // A trapSetDay of -1 means no trap is set. A trap at this location set today returns a
            // waiting message and costs no stamina. For example, a trap set on day 3 pays out from
            // day 4 on. A trap recorded at another location skips this branch, and the code goes
            // on to set a new one, overwriting the stored day and location.
            if (currentDay == getCurrentState().trapSetDay) {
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
            val meatCount = if (getCurrentState().hasUsedResourceBonusAd) baseMeatCount * 2 else baseMeatCount
            val hideCount = if (getCurrentState().hasUsedResourceBonusAd) baseHideCount * 2 else baseHideCount
            
            // 添加猎物并重置陷阱状态
            updateGameState {
                // Raw meat is stored as a copy with daysRemaining set to 3.
                val rawMeat = ItemDatabase.getItemById("raw_meat")!!.copy(daysRemaining = 3)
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
            if (getCurrentState().hasUsedResourceBonusAd) {
                description += "（资源丰收效果：数量翻倍！）"
            }
            
            return ActionResult(
                message = description,
                type = ActionResultType.SUCCESS,
                staminaCost = 5,
                rewards = listOf(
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
        val player = getCurrentPlayer()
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
        val stoneCount = if (getCurrentState().hasUsedResourceBonusAd) baseStoneCount * 2 else baseStoneCount
        val saltPeterCount = if (getCurrentState().hasUsedResourceBonusAd) baseSaltPeterCount * 2 else baseSaltPeterCount
        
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
            ToolUseResult(false, false, null)
        }
        
        // 添加物品
        updateGameState {
            // Stone is added first and saltpeter is added to that result, so both land in a single
            // state update.
            val inventoryWithStone = addItemToInventory(it.player.backpack, stone, stoneCount)
            val inventoryWithSaltPeter = addItemToInventory(inventoryWithStone, saltPeter, saltPeterCount)
            it.copy(player = it.player.copy(backpack = inventoryWithSaltPeter))
        }
        
        var description = "你开采了矿石，获得了${stoneCount}个石头和${saltPeterCount}个硝石"
        if (getCurrentState().hasUsedResourceBonusAd) {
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
                rewards = listOf(
                    ItemStack(ItemDatabase.STONE, stoneCount),
                    ItemStack(ItemDatabase.getItemById("saltpeter")!!, saltPeterCount)
                ),
                statusEffect = PlayerStatus.INJURED,
                healthChange = -15
            )
        }
        
        return ActionResult(
            message = description,
            type = ActionResultType.SUCCESS,
            staminaCost = 15,
            rewards = listOf(
                ItemStack(ItemDatabase.STONE, stoneCount),
                ItemStack(ItemDatabase.getItemById("saltpeter")!!, saltPeterCount)
            )
        )
    }

    /*
     * Resolves island actions (climbing to the peak, opening a storage box, gathering bamboo, shoots,
     * clay and water, and drinking from the river) into an ActionResult that carries a message for the
     * player. Each action runs in the same order: it checks preconditions such as a tool in the
     * backpack, a blocking status or free backpack slots, then charges stamina through
     * consumeResources, and only after that changes the backpack and game state. A failed check
     * returns early with a FAILURE, MISSING_TOOL or INSUFFICIENT_STAMINA result, before any backpack
     * or location change. The resource-bonus flag in the current state doubles the harvest quantity
     * used for the slot check and the reported items.
     */
/**
 * 执行攀爬山顶操作
 */
private fun performGoToPeak(): ActionResult {
    // 检查背包中是否有结实的绳索或普通绳索
    val hasStrongRope = getCurrentPlayer().getItemCount("strong_rope") > 0
    // Strong rope takes priority over normal rope when both are held, and either one is enough to
    // pass the check below.
    val hasNormalRope = getCurrentPlayer().getItemCount("rope") > 0
    
    if (!hasStrongRope && !hasNormalRope) {
        return ActionResult(
            type = ActionResultType.MISSING_TOOL,
            message = "需要绳索才能攀爬到山顶"
        )
    }
    
    // isFirstTime is read before any update, so a missing "peak" entry (null) also counts as a
    // first climb costing 10 stamina, while an already explored peak costs 5.
    val location = getCurrentState().locations["peak"]
    val isFirstTime = location?.isExplored != true
    val staminaCost = if (isFirstTime) 10 else 5
    val message = if (isFirstTime) "首次攀爬到了山顶！从这里可以俯瞰整座岛屿。" else "再次攀爬到了山顶。"

    if (!consumeResources(staminaCost = staminaCost)) return ActionResult(
        type = ActionResultType.INSUFFICIENT_STAMINA,
        message = "体力不足，无法执行此行动。需要${staminaCost}点体力，请通过休息来恢复体力。"
    )

    // 如果山顶区域尚未解锁，解锁山顶区域
    if (location != null && !location.isUnlocked) {
        // The unlock is written first. The later auto-saving update re-reads gs.locations["peak"],
        // so it keeps isUnlocked = true while adding isExplored. Copying the captured location
        // there instead would lose the unlock.
        updateGameState { gs -> gs.copy(locations = gs.locations.toMutableMap().apply { put("peak", location.copy(isUnlocked = true)) }) }
    }

    // 使用绳索
    val usedItemId = if (hasStrongRope) "strong_rope" else "rope"
    // Exactly one rope is used per climb. It is removed after stamina is charged, so a stamina
    // failure keeps the rope.
    removeItemFromBackpack(itemId = usedItemId, quantity = 1)

    // 更新玩家位置到山顶
    updateGameStateWithAutoSave { gs ->
        gs.copy(
            player = gs.player.copy(currentLocation = "peak"),
            locations = gs.locations.toMutableMap().apply { gs.locations["peak"]?.let { loc -> put("peak", loc.copy(isExplored = true)) } },
            usedRopeType = usedItemId
        )
    }

    val ropeType = if (usedItemId == "strong_rope") "结实的绳索" else "绳索"
    val finalMessage = "你使用${ropeType}成功${message}"
    // staminaCost in the result is the same 10 or 5 that was charged above.
    return ActionResult(type = ActionResultType.SUCCESS, message = finalMessage, staminaCost = staminaCost)
}

/**
 * 执行打开储物箱操作
 */
private fun performOpenStorageBox(): ActionResult {
    // 检查背包中是否有绳索
    val hasRope = getCurrentPlayer().getItemCount("rope") > 0
    // Only a normal rope opens the box, so a player holding just a strong rope gets MISSING_TOOL.
    if (!hasRope) {
        return ActionResult(
            type = ActionResultType.MISSING_TOOL,
            message = "需要绳索才能打开储物箱"
        )
    }
    // The flat cost of 10 stamina is charged before the rope is removed, so running short leaves
    // the rope in the backpack.
    if (!consumeResources(staminaCost = 10)) return ActionResult(
        type = ActionResultType.INSUFFICIENT_STAMINA,
        message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
    )

    // 使用绳索
    removeItemFromBackpack(itemId = "rope", quantity = 1)
    val message = "你使用绳索打开了储物箱"
    return ActionResult(type = ActionResultType.SUCCESS, message = message, staminaCost = 10)
}

/**
 * 执行砍伐竹子操作
 */
private fun performChopBamboo(): ActionResult {
    // The bonus flag gives 4 instead of 2. This quantity drives the slot check, the message and
    // rewards.
    val quantity = if (getCurrentState().hasUsedResourceBonusAd) 4 else 2
    val bamboo = ItemDatabase.BAMBOO
    // The slot check runs before stamina is charged, so a full backpack returns FAILURE at no
    // cost. When required and available slots are equal, the check passes.
    val requiredSlots = calculateRequiredSlots(getCurrentPlayer().backpack, bamboo, quantity)
    val availableSlots = getCurrentPlayer().availableBackpackSlots
    if (requiredSlots > availableSlots) {
        return ActionResult(
            type = ActionResultType.FAILURE,
            message = "背包空间不足，无法砍伐竹子。需要${requiredSlots}个格子，但只有${availableSlots}个格子。"
        )
    }
    if (!consumeResources(staminaCost = 10)) return ActionResult(
        type = ActionResultType.INSUFFICIENT_STAMINA,
        message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
    )

    // 放入背包
    addItemToBackpack(itemId = "bamboo", quantity = 2)
    val baseMessage = "你挥动工具砍伐竹子，收获了${quantity}个竹子。"
    // The bonus note is appended only when the flag is set, matching the doubled quantity above.
    val message = if (getCurrentState().hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        rewards = listOf(ItemStack(ItemDatabase.BAMBOO, quantity)),
        staminaCost = 10
    )
}

/**
 * 执行寻找竹笋操作
 */
private fun performFindBambooShoots(): ActionResult {
    // Shoots yield 1, or 2 with the bonus flag. For example, needing 1 slot with 0 free returns
    // FAILURE.
    val quantity = if (getCurrentState().hasUsedResourceBonusAd) 2 else 1
    val bambooShoot = ItemDatabase.BAMBOO_SHOOT
    val requiredSlots = calculateRequiredSlots(getCurrentPlayer().backpack, bambooShoot, quantity)
    val availableSlots = getCurrentPlayer().availableBackpackSlots
    if (requiredSlots > availableSlots) {
        return ActionResult(
            type = ActionResultType.FAILURE,
            message = "背包空间不足，无法寻找竹笋。需要${requiredSlots}个格子，但只有${availableSlots}个格子。"
        )
    }
    if (!consumeResources(staminaCost = 10)) return ActionResult(
        type = ActionResultType.INSUFFICIENT_STAMINA,
        message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
    )

    // 放入背包
    addItemToBackpack(itemId = "bamboo_shoot", quantity = 1)
    val baseMessage = "你在竹林中找到了${quantity}个竹笋。"
    val message = if (getCurrentState().hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        rewards = listOf(ItemStack(ItemDatabase.BAMBOO_SHOOT, quantity)),
        staminaCost = 10
    )
}

/**
 * 执行挖掘黏土操作
 */
private fun performDigClay(): ActionResult {
    // Clay follows the same steps as bamboo: 2 units, or 4 with the bonus, checked against free
    // slots before 10 stamina is charged.
    val quantity = if (getCurrentState().hasUsedResourceBonusAd) 4 else 2
    val clay = ItemDatabase.CLAY
    val requiredSlots = calculateRequiredSlots(getCurrentPlayer().backpack, clay, quantity)
    val availableSlots = getCurrentPlayer().availableBackpackSlots
    if (requiredSlots > availableSlots) {
        return ActionResult(
            type = ActionResultType.FAILURE,
            message = "背包空间不足，无法挖取黏土。需要${requiredSlots}个格子，但只有${availableSlots}个格子。"
        )
    }
    if (!consumeResources(staminaCost = 10)) return ActionResult(
        type = ActionResultType.INSUFFICIENT_STAMINA,
        message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
    )

    // 放入背包
    addItemToBackpack(itemId = "clay", quantity = 2)
    val baseMessage = "你在沼泽中挖取了${quantity}个黏土。"
    val message = if (getCurrentState().hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        rewards = listOf(ItemStack(ItemDatabase.CLAY, quantity)),
        staminaCost = 10
    )
}

/**
 * 执行饮用河水操作
 */
private fun performDrinkRiverWater(): ActionResult {
    // The 5 stamina is charged before the pregnancy check, so both branches cost the same, and a
    // shortfall stops before any thirst gain.
    if (!consumeResources(staminaCost = 5)) return ActionResult(
        type = ActionResultType.INSUFFICIENT_STAMINA,
        message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
    )

    // 检查玩家是否已经怀孕或生育过
    val effectivePlayer = getCurrentPlayer()
    // A player holding either status gets only the plain-water branch, so PREGNANT is never
    // re-applied to them here.
    val hasBeenPregnant = effectivePlayer.hasStatus(PlayerStatus.PREGNANT) ||
            effectivePlayer.hasStatus(PlayerStatus.CHILD_BORN)
    return if (!hasBeenPregnant) {
        // 首次饮用母子河水，获得怀孕状态
        applyStatusToPlayer(status = PlayerStatus.PREGNANT, days = 8)
        // Thirst rises by 10 but is capped at maxThirst, so thirst 95 with a max of 100 ends at
        // 100, not 105.
        updateGameState { gs ->
            gs.copy(
                player = gs.player.copy(
                    thirst = minOf(a = gs.player.thirst + 10, b = gs.player.maxThirst)
                )
            )
        }
        ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你饮用了神秘的母子河水，感觉体内涌起一股暖流。你获得了传承的能力！\n\n状态效果：怀孕中(8天)\n" +
                    "- 饱腹消耗翻倍\n- 制造时有10%几率不消耗体力\n- 8天后子嗣诞生，获得传承资格",
            staminaCost = 5,
            statusEffect = PlayerStatus.PREGNANT
        )
    } else {
        // 已经怀孕或生育过的玩家再次饮用 - 普通河水
        updateGameState { gs ->
            gs.copy(player = gs.player.copy(thirst = minOf(a = gs.player.thirst + 10, b = gs.player.maxThirst)))
        }
        // statusEffect is left unset, so callers see no new status from this branch.
        ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你喝了一口河水，感觉清爽了许多。但河水的神秘力量对你已经不再起作用了。",
            staminaCost = 5
        )
    }
}

/**
 * 执行收集脏水操作
 */
private fun performCollectCleanWater(): ActionResult {
    // 检查 player 是否拥有 DROUGHT_AFFECTED 状态
    val effectivePlayer = getCurrentPlayer()
    // The drought check comes first, before the slot and stamina checks, so a drought-affected
    // player loses nothing.
    if (effectivePlayer.hasStatus(PlayerStatus.DROUGHT_AFFECTED)) {
        return ActionResult(
            type = ActionResultType.FAILURE,
            message = "河流因为持续的干旱而干涸，你无法从这里获得任何水源。你需要等待干旱结束或寻找其他水源。"
        )
    }
    val quantity = if (getCurrentState().hasUsedResourceBonusAd) 2 else 1
    // The !! requires the database to hold "dirty_water". A missing entry throws
    // NullPointerException here, before any state changes.
    val dirtyWater = ItemDatabase.getItemById("dirty_water")!!
    val requiredSlots = calculateRequiredSlots(effectivePlayer.backpack, dirtyWater, quantity)
    val availableSlots = effectivePlayer.availableBackpackSlots
    if (requiredSlots > availableSlots) {
        return ActionResult(
            type = ActionResultType.FAILURE,
            message = "背包空间不足，无法收集脏水。需要${requiredSlots}个格子，但只有${availableSlots}个格子。"
        )
    }
    if (!consumeResources(staminaCost = 10)) return ActionResult(
        type = ActionResultType.INSUFFICIENT_STAMINA,
        message = "体力不足，无法执行此行动。请通过休息来恢复体力。"
    )

    // 放入背包
    addItemToBackpack(itemId = "dirty_water", quantity = 1)
    val baseMessage = "你用容器收集了${quantity}个脏水，需要净化后才能安全饮用。"
    val message = if (getCurrentState().hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    // rewards reports ItemDatabase.DIRTY_WATER with the computed quantity, 1 or 2.
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        rewards = listOf(ItemStack(ItemDatabase.DIRTY_WATER, quantity)),
        staminaCost = 10
    )
}

    /*
     * Runs island actions and status changes against the current game state. Fishing and iron mining
     * each check the equipped tool and then call consumeResources. After that they call useTool, add
     * the catch to the backpack and return an ActionResult with a message, reward stacks and a stamina
     * cost. Statuses are added by applyStatusToPlayer, which writes through updateGameState and fires
     * the popup callback, or by addStatusToPlayer, which only returns a changed Player copy. The debug
     * functions use these same paths and put before and after readings into the message text.
     */
    private fun performFishing(): ActionResult {
        val player = getCurrentPlayer()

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
        val fishAmount = if (getCurrentState().hasUsedResourceBonusAd) baseFishAmount * 2 else baseFishAmount

        // 检查背包空间是否足够
        val fishItem = ItemDatabase.getItemById("raw_fish")!!
        // The slot check runs before consumeResources, so a full backpack fails without spending
        // the 15 stamina.
        val requiredSlots = calculateRequiredSlots(player.backpack, fishItem, fishAmount)
        val availableSlots = player.availableBackpackSlots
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
        if (getCurrentState().hasUsedResourceBonusAd) {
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
        val player = getCurrentPlayer()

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
        val finalAmount = if (getCurrentState().hasUsedResourceBonusAd) miningAmount * 2 else miningAmount

        // 100%获得铁矿石（数量根据镐子类型决定：石镐2个，铁镐4个）
        addItemToBackpack("iron_ore", miningAmount)

        // The message uses the doubled figure; for example, a stone pickaxe with the bonus reads
        // 4.
        var successMessage = "你开采了${finalAmount}个珍贵的铁矿石"

        // 拼接资源丰收效果消息
        if (getCurrentState().hasUsedResourceBonusAd) {
            successMessage += "（资源丰收效果：数量翻倍！）"
        }

        if (toolResult.isBroken && toolResult.tool != null) {
            successMessage += "。你的${toolResult.tool.name}在开采过程中损坏了！"
        }

        // A mutable list, so the blueprint stack can be appended when it drops.
        val itemsToReward = mutableListOf(ItemStack(ItemDatabase.getItemById("iron_ore")!!, finalAmount))

        // 5%概率，玩家在矿石中找到"残破的古老图纸"
        // 检查是否已拥有图纸（背包拥有、祖先的启示、继承的智慧，三者同一时间只给一个）
        val updatedPlayer = getCurrentPlayer()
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
                statusEffect = PlayerStatus.INJURED,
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
        val initialBerries = getCurrentPlayer().getItemCount("berry")
        val initialBamboo = getCurrentPlayer().getItemCount("bamboo_shoot")

        // 尝试添加一些物品
        val berryAdded = addItemToBackpack("berry", 3)
        val bambooAdded = addItemToBackpack("bamboo_shoot", 2)

        val finalBerries = getCurrentPlayer().getItemCount("berry")
        val finalBamboo = getCurrentPlayer().getItemCount("bamboo_shoot")

        // 检查物品实例
        val berryConstant = ItemDatabase.BERRY
        // The message compares with ===, which is true only when the ID lookup returns the very
        // object the constant holds.
        val berryFromId = ItemDatabase.getItemById("berry")
        val bambooConstant = ItemDatabase.BAMBOO_SHOOT
        val bambooFromId = ItemDatabase.getItemById("bamboo_shoot")

        // 获取背包详情
        val backpackDetails = getCurrentPlayer().backpack.joinToString("\n") {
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
        val initialExhausted = getCurrentPlayer().hasStatus(PlayerStatus.EXHAUSTED)
        val initialMultiplier = getCurrentPlayer().staminaConsumptionMultiplier

        // 添加精疲力竭状态
        applyStatusToPlayer(PlayerStatus.EXHAUSTED, days = 1)

        // If the player was already exhausted, the add is skipped and the two readings match.
        val finalExhausted = getCurrentPlayer().hasStatus(PlayerStatus.EXHAUSTED)
        val finalMultiplier = getCurrentPlayer().staminaConsumptionMultiplier

        // Lists every active status with its remaining days, so stacked statuses can be checked.
        val statusList = getCurrentPlayer().statusEffects.joinToString("\n") { "  ${it.status}(剩余${it.remainingDays}天)" }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = """调试精疲力竭状态：
初始状态：有精疲力竭=$initialExhausted, 体力倍数=$initialMultiplier
添加后：有精疲力竭=$finalExhausted, 体力倍数=$finalMultiplier
当前所有状态：
$statusList"""
        )
    }

    /*
     * Turns item IDs into crafted items in the backpack or facilities at the current location, and
     * reports each outcome as a CraftingResult with a success flag, a message and, on success, the
     * item. craftItem runs all checks in a fixed order and hands off to executeCrafting.
     * executeCrafting re-checks against the player read again, then applies material removal, stamina
     * and the new item in one state update. buildFacility and forceBuildFacility check and then change
     * state in several separate steps: materials, then stamina, then the location's facility list.
     * Every method reads getCurrentPlayer() and getCurrentState() and writes only through lambdas that return a
     * copied state.
     */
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
        val player = getCurrentPlayer()
        val currentLocation = getCurrentState().currentLocation
        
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
        val player = getCurrentPlayer()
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
                    daysRemaining = craftedItem.shelfLife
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
        if (getCurrentPlayer().isDead) {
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
        val currentLocation = getCurrentState().currentLocation ?: return CraftingResult(false, "无法确定当前位置")
        // A location never gets the same facility twice through this path.
        if (currentLocation.hasFacility(facilityId)) {
            return CraftingResult(false, "该地点已经建造了${item.name}")
        }

        // This snapshot feeds the stamina, material and pregnancy checks; stamina is later
        // deducted from the state inside the update instead.
        val player = getCurrentPlayer()
        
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
                // Only advanced_workbench also sets isRaftBuildingUnlocked; both branches add one to
                // totalItemsCrafted.
                state.copy(
                    locations = updatedLocations,
                    isRaftBuildingUnlocked = true,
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
     * buildFacility it never sets isRaftBuildingUnlocked, even for advanced_workbench.
     */
    fun forceBuildFacility(facilityId: String): CraftingResult {
        val item = ItemDatabase.getItemById(facilityId) ?: return CraftingResult(false, "未找到指定设施")
        
        if (item.category != ItemCategory.FACILITY) {
            return CraftingResult(false, "${item.name}不是设施")
        }

        val currentLocation = getCurrentState().currentLocation ?: return CraftingResult(false, "无法确定当前位置")
        if (currentLocation.hasFacility(facilityId)) {
            return CraftingResult(false, "该地点已经建造了${item.name}")
        }

        val player = getCurrentPlayer()
        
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
                currentLocation = locationId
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
        // staminaCost is set to the travel cost in both branches.
        return if (movementEvent != null) {
            val combinedMessage = "$locationFlavor ${movementEvent.message}"
            movementEvent.copy(message = combinedMessage, staminaCost = staminaCost)
        } else {
            ActionResult(
                type = ActionResultType.SUCCESS,
                message = locationFlavor,
                staminaCost = staminaCost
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
        return getCurrentState().locations.filterValues { it.isUnlocked }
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
        if (player.isInNewbieProtection()) {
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

    /*
     * Resolves in-game events against the shared game state: the rope check when coming down from the
     * peak, random hazards while moving, and named special events such as a birth. Each handler reads
     * getCurrentState() or getCurrentPlayer() and changes state only through updateGameState, using copy
     * lambdas. It may also add items or statuses through the helper calls, then returns an
     * ActionResult for the caller to show. In every branch the state changes happen before the result
     * is built, so a returned ActionResult describes effects that are already applied. Popup keys
     * reach onEventPopupTriggered only when that callback is set.
     */
    /**
     * 处理麻绳断裂的逻辑（下山时由判定触发）
     */
    private fun checkRopeBreakEvent(): ActionResult? {
        // An empty usedRopeType means no rope is in use, so the check returns null and no descent
        // result comes from here.
        val ropeType = getCurrentState().usedRopeType
        if (ropeType.isEmpty()) return null // 未使用麻绳，避免断裂

        // Break chance per rope: 80% for an ordinary rope and 20% for a strong rope. Any other
        // non-empty id gets 0, so it never breaks and is returned to the backpack below.
        val breakChance = when (ropeType) {
            "rope" -> 0.8f
            "strong_rope" -> 0.2f
            else -> 0f
        }

        // nextFloat lies in [0, 1), so the rope breaks when the roll is below breakChance. For
        // example, a roll of 0.5 breaks an ordinary rope (0.5 < 0.8) but not a strong one (0.5 ≥
        // 0.2).
        val playerRoll = Random.nextFloat()
        // On a break, health drops by 30 but never below 0, and usedRopeType is cleared, so the
        // broken rope is neither returned nor checked again.
        if (playerRoll < breakChance) {
            // 断裂事件发生
            updateGameState { state ->
                state.copy(
                    player = state.player.copy(
                        health = (state.player.health - 30).coerceAtLeast(0)
                    ),
                    usedRopeType = ""
                )
            }

            // 应用受伤状态
            applyStatusToPlayer(PlayerStatus.INJURED)

            // 弹窗提示
            onEventPopupTriggered?.invoke("rope_break")

            // 死亡时遗物留在山顶
            if (getCurrentPlayer().health <= 0) {
                // Health is read after the update. A player at 25 ends at 0, not -5, and gets
                // FAILURE. A player at 40 ends at 10 and falls through to the RANDOM_EVENT result.
                return ActionResult(
                    type = ActionResultType.FAILURE,
                    message = "下山时${if (ropeType == "strong_rope") "结实的绳索" else "绳索"}突然断裂！" +
                            "你从悬崖上坠落，身受重伤不治身亡。你的遗物将留在山顶。",
                    healthChange = -30,
                    statusEffect = PlayerStatus.INJURED
                )
            }

            return ActionResult(
                type = ActionResultType.RANDOM_EVENT,
                message = "下山时${if (ropeType == "strong_rope") "结实的绳索" else "绳索"}突然断裂！" +
                        "你从高处坠落，身受重伤。",
                healthChange = -30,
                statusEffect = PlayerStatus.INJURED
            )
        }

        // 未断裂，安全下山，归还麻绳
        val ropeName = when (ropeType) {
            "strong_rope" -> "结实的绳索"
            else -> "绳索"
        }

        // Only the intact path gives the rope back, as one unit of the same id. usedRopeType is
        // then cleared, so a later check returns null instead of handing the rope back twice.
        addItemToBackpack(ropeType, 1)
        updateGameState { it.copy(usedRopeType = "") }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你安全地从山顶回到了山洞，${ropeName}完好无损地回到了你的背包中。"
        )
    }

    /**
     * 触发移动相关随机事件
     */
    private fun triggerMovementEvent(location: Location): ActionResult {
        // Every location id maps to a non-empty hazard list, so random() below cannot throw.
        // Unlisted ids only ever produce exhaustion.
        val possibleEvents = when (location.id) {
            "jungle" -> listOf("snake_bite", "wild_animal", "lost")
            "swamp" -> listOf("snake_bite", "wild_animal", "lost")
            "bamboo" -> listOf("snake_bite", "bamboo_cut")
            "river" -> listOf("slippery_rocks", "current_sweep")
            "cave" -> listOf("rockfall", "cave_in", "altitude_sickness")
            "peak" -> listOf("rockfall", "cave_in", "altitude_sickness")
            else -> listOf("exhaustion")
        }
        
        // The pick is uniform; "bamboo", for example, gives snake_bite or bamboo_cut at 50% each.
        // Names without their own branch below end in the generic result.
        val selectedEvent = possibleEvents.random()
        
        return when (selectedEvent) {
            "snake_bite" -> {
                // A snake bite applies both SICK and INJURED and costs 20 health, clamped at 0,
                // though the result reports only SICK as the gained status.
                applyStatusToPlayer(PlayerStatus.SICK)
                applyStatusToPlayer(PlayerStatus.INJURED)
                updateGameState { state ->
                    state.copy(
                        player = state.player.copy(
                            health = (state.player.health - 20).coerceAtLeast(0)
                        )
                    )
                }
                onEventPopupTriggered?.invoke("snake_bite")
                ActionResult(ActionResultType.RANDOM_EVENT, "你被毒蛇咬伤了！毒液和伤口让你痛苦不堪！", healthChange = -20, statusEffect = PlayerStatus.SICK)
            }
            "wild_animal" -> {
                // A spear counts only while its currentDurability is above 0; a player carrying
                // only worn-out spears is treated as unarmed.
                val hasWeapon = getCurrentPlayer().backpack.any { 
                    (it.item.id == "iron_spear" || it.item.id == "bamboo_spear") && it.item.currentDurability > 0 
                }
                
                // 触发弹窗
                onEventPopupTriggered?.invoke("wild_animal")
                
                // Armed: no damage, and one raw_meat is added and also listed in rewards.
                // Unarmed: INJURED plus a 20 health loss.
                if (hasWeapon) {
                    addItemToBackpack("raw_meat", 1)
                    ActionResult(
                        type = ActionResultType.RANDOM_EVENT,
                        message = "你遇到了野兽，但成功用武器驱赶了它，还获得了一些肉",
                        rewards = listOf(ItemStack(ItemDatabase.getItemById("raw_meat")!!, 1))
                    )
                } else {
                    applyStatusToPlayer(PlayerStatus.INJURED)
                    updateGameState { state ->
                        state.copy(
                            player = state.player.copy(
                                health = (state.player.health - 20).coerceAtLeast(0)
                            )
                        )
                    }
                    ActionResult(ActionResultType.RANDOM_EVENT, "你遇到了野兽攻击！受到了严重伤害", healthChange = -20, statusEffect = PlayerStatus.INJURED)
                }
            }
            "rockfall" -> {
                applyStatusToPlayer(PlayerStatus.INJURED)
                onEventPopupTriggered?.invoke("rockfall")
                updateGameState { state ->
                    state.copy(
                        player = state.player.copy(
                            health = (state.player.health - 15).coerceAtLeast(0)
                        )
                    )
                }
                ActionResult(ActionResultType.RANDOM_EVENT, "突然的落石砸中了你！", healthChange = -15, statusEffect = PlayerStatus.INJURED)
            }
            "cave_in" -> {
                // A cave-in costs both 20 health and 15 stamina, each clamped at 0, and requests
                // no popup.
                applyStatusToPlayer(PlayerStatus.INJURED, 5)
                updateGameState { state ->
                    state.copy(
                        player = state.player.copy(
                            health = (state.player.health - 20).coerceAtLeast(0),
                            stamina = (state.player.stamina - 15).coerceAtLeast(0)
                        )
                    )
                }
                ActionResult(ActionResultType.RANDOM_EVENT, "洞穴突然坍塌！你被石块砸伤。", staminaCost = 15, healthChange = -20, statusEffect = PlayerStatus.INJURED)
            }
            "lost" -> {
                // Getting lost and exhaustion only drain stamina (10 and 5). They never touch
                // health or statuses and request no popup.
                updateGameState { state ->
                    state.copy(
                        player = state.player.copy(
                            stamina = (state.player.stamina - 10).coerceAtLeast(0)
                        )
                    )
                }
                ActionResult(ActionResultType.RANDOM_EVENT, "你在路上迷路了，消耗了额外的体力", staminaCost = 10)
            }
            "exhaustion" -> {
                updateGameState { state ->
                    state.copy(
                        player = state.player.copy(
                            stamina = (state.player.stamina - 5).coerceAtLeast(0)
                        )
                    )
                }
                ActionResult(ActionResultType.RANDOM_EVENT, "长途跋涉让你感到疲惫", staminaCost = 5)
            }
            else -> {
                ActionResult(ActionResultType.RANDOM_EVENT, "路上发生了一些小意外")
            }
        }
    }
    
    /**
     * 特殊事件触发器
     */
    fun triggerSpecialEvent(eventId: String): ActionResult {
        // Dispatches by event id. Unknown ids return FAILURE without changing any state.
        return when (eventId) {
            "weather_change" -> handleWeatherChange()
            "tool_break" -> handleToolBreak()
            "pregnancy_birth" -> handlePregnancyBirth()
            else -> ActionResult(ActionResultType.FAILURE, "未知事件")
        }
    }
    
    /**
     * 处理怀孕分娩事件
     */
    private fun handlePregnancyBirth(): ActionResult {
        val player = getCurrentPlayer()
        
        // 检查怀孕状态
        if (!player.hasStatus(PlayerStatus.PREGNANT)) {
            return ActionResult(ActionResultType.FAILURE, "玩家未处于怀孕状态")
        }
        
        // 检查孕期是否只剩最后一天
        val pregnantEffect = player.statusEffects.find { it.status == PlayerStatus.PREGNANT }
        // Birth succeeds only when PREGNANT has exactly one day left. With 2 days left, or an
        // effect already at 0, the code returns the "not yet" FAILURE and leaves state unchanged.
        if (pregnantEffect != null && pregnantEffect.remainingDays == 1) {
             // 满足分娩条件
             updateGameState { state ->
                 val newStatus = state.player.statusEffects
                     .filter { it.status != PlayerStatus.PREGNANT }
                     .plus(StatusEffect(PlayerStatus.CHILD_BORN, -1)) // CHILD_BORN是永久状态
                 // PREGNANT is removed and CHILD_BORN added in the same copy, so the player never
                 // holds both. All other status effects are kept as they were.
                 state.copy(player = state.player.copy(statusEffects = newStatus))
             }
             return ActionResult(
                 type = ActionResultType.SUCCESS,
                 message = "恭喜！你的子嗣诞生了！现在你可以传承到下一代了。",
                 statusEffect = PlayerStatus.CHILD_BORN
             )
        }
        
        return ActionResult(ActionResultType.FAILURE, "尚未到生产时间")
    }

    /*
     * Holds the whole game state in one MutableStateFlow and implements private player actions and
     * random events that read the current state, build an immutable copy with changes, and write it
     * back. Both rest actions run the same sequence. They compute hunger, thirst and stamina figures
     * from a snapshot of the player. They collect shelf-life messages, apply one combined end-of-day
     * update with autosave, and run the daily events, writing their result straight into the flow.
     * They then check for a beast attack and assemble a blank-line-separated message before a final
     * autosave. Tool breakage and weather change are random events, and climbing only checks stamina.
     */
    /**
     * Picks one equipped item at random, sets its durability to 0 and unequips it, returning
     * FAILURE without touching state when nothing qualifies.
     */
    private fun handleToolBreak(): ActionResult {
        val player = getCurrentPlayer()
        // Only TOOL and WEAPON categories can break here; other equipped categories are never
        // selected.
        val equippedTools = player.equippedItems.values.filter {
            it.item.category == ItemCategory.TOOL ||
            it.item.category == ItemCategory.WEAPON
        }

        if (equippedTools.isEmpty()) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "没有装备的工具"
            )
        }

        // Cannot throw on an empty list because the empty case returned above.
        val randomTool = equippedTools.random()
        updateGameState { state ->
            val updatedBackpack = state.player.backpack.map { stack ->
                if (stack.item.id == randomTool.item.id && stack.isEquipped) {
                    stack.copy(item = stack.item.copy(currentDurability = 0))
                } else {
                    stack
                }
            }

            val updatedEquipped = state.player.equippedItems.toMutableMap()
            // The slot is derived from the item's category rather than from the map key; given the
            // filter above, the else branch is never taken.
            val slot = when (randomTool.item.category) {
                ItemCategory.TOOL -> EquipmentSlot.TOOL
                ItemCategory.WEAPON -> EquipmentSlot.WEAPON
                else -> null
            }
            slot?.let { updatedEquipped.remove(it) }

            state.copy(
                player = state.player.copy(
                    backpack = updatedBackpack,
                    equippedItems = updatedEquipped
                )
            )
        }

        // Reported as RANDOM_EVENT, with the broken item's name inserted into the message.
        return ActionResult(
            type = ActionResultType.RANDOM_EVENT,
            message = "你的${randomTool.item.name}意外损坏了！"
        )
    }

    private fun handleWeatherChange(): ActionResult {
        // The new weather may equal the current one; nextInt(1, 4) excludes its upper bound, so
        // the duration is 1 to 3 days.
        val newWeather = Weather.values().random()
        val duration = Random.nextInt(1, 4)

        updateGameState { state ->
            state.copy(
                currentWeather = newWeather,
                weatherDaysRemaining = duration
            )
        }

        // This when has no else, so it must list every Weather constant to compile.
        val weatherName = when(newWeather) {
            Weather.SUNNY -> "晴天"
            Weather.CLOUDY -> "多云"
            Weather.RAINY -> "雨天"
            Weather.STORMY -> "暴风雨"
        }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "天气变成了${weatherName}，将持续${duration}天"
        )
    }

    /**
     * Ends the day outdoors; unlike the shelter rest it needs no facility, but it gives no healing
     * and applies an extra penalty once newbie protection has run out.
     */
    private fun performRestOutdoors(): ActionResult {
        val player = getCurrentPlayer()
        val currentLocation = getCurrentState().currentLocation

        // 检查饱腹和口渴状态
        val hungerCost = minOf(10, player.hunger)
        // Each cost is capped at the current value, e.g. hunger 6 gives a cost of 6 and leaves
        // hunger at 0.
        val thirstCost = minOf(10, player.thirst)

        // 使用dailyStaminaRecovery调整恢复量
        var baseRecovery = player.dailyStaminaRecovery

        // 计算饱腹和口渴的消耗和恢复减少
        val newHunger = (player.hunger - hungerCost).coerceAtLeast(0)
        val newThirst = (player.thirst - thirstCost).coerceAtLeast(0)

        // Each of empty hunger, empty thirst and lost protection subtracts 20. With recovery 50,
        // hunger 6, thirst 30 and no protection, the result is 50 - 20 - 20 = 10. Hunger of
        // exactly 10 also reaches 0 and is penalised, yet its cost is 10, so no ailment text
        // appears.
        if (newHunger <= 0) {
            baseRecovery -= 20
        }
        if (newThirst <= 0) {
            baseRecovery -= 20
        }
        // Uses the protection days before this rest decrements them.
        if (!player.isInNewbieProtection()) {
            baseRecovery -= 20
        }

        // 确保baseRecovery至少是10
        baseRecovery = baseRecovery.coerceAtLeast(10)

        // 收集背包和储物箱中的物品过期消息
        val shelfLifeMessages = listOf(
            updateItemShelfLife(player.backpack).second,
            updateItemShelfLife(getCurrentState().storageBox).second
        ).filter { it.isNotEmpty() }.joinToString(separator = "\n\n")

        // 一次性更新所有相关状态
        updateGameStateWithAutoSave { state ->
            // 原子性地获取当前玩家状态
            val currentPlayer = state.player

            // 应用每日效果
            val updatedStatusEffects = updateStatusEffects(currentPlayer.statusEffects)
            // The costs and baseRecovery used below come from the snapshot taken before this
            // lambda, while status effects, items and day count come from the lambda's own state.
            val statusEffectsWithAging =
                checkAndApplyAgingEffects(currentPlayer, updatedStatusEffects)
            // Only the updated lists are kept here; the expiry messages shown to the player were
            // already taken from the snapshot above.
            val (updatedBackpack, _) = updateItemShelfLife(currentPlayer.backpack)
            val (updatedStorage, _) = updateItemShelfLife(state.storageBox)
            val newDayCount = currentPlayer.dayCount + 1
            // Protection days count down by one per rest and never go below 0.
            val remainingProtectionDays = (currentPlayer.newbieProtectionDays - 1).coerceAtLeast(0)

            // 更新天气
            val (updatedWeather, updatedDuration) = updateWeather(state.currentWeather, state.weatherDaysRemaining)

            // 返回更新后的状态
            state.copy(
                player = currentPlayer.copy(
                    dayCount = newDayCount,
                    hunger = (currentPlayer.hunger - hungerCost).coerceAtLeast(0),
                    thirst = (currentPlayer.thirst - thirstCost).coerceAtLeast(0),
                    stamina = baseRecovery,
                    maxStamina = if (state.hasUsedDailyBlessingAd) 500 else currentPlayer.maxStamina,
                    statusEffects = statusEffectsWithAging,
                    backpack = updatedBackpack,
                    newbieProtectionDays = remainingProtectionDays
                ),
                currentWeather = updatedWeather,
                weatherDaysRemaining = updatedDuration,
                storageBox = updatedStorage,
                hasUsedDailyBlessingAd = false,
                hasUsedResourceBonusAd = false,
                isNightTime = false,
                // The birth and aging messages were set by the helpers above while this update ran.
                lastEventMessage = getCurrentState().lastEventMessage,
                dailyActionCounts = emptyMap(),
                hasUsedStaminaAd = false,
                lastStaminaRecovery = baseRecovery
            )
        }

        // 检查每日随机事件
        val finalState = triggerDailyEvents(getCurrentState())
        // The daily events receive the state after the end-of-day update, and their result
        // replaces the flow value directly.
        _gameState.value = finalState

        // 检查是否遭遇野兽攻击
        val beastAttackResult = checkBeastAttack(false, currentLocation)

        // On an attack, the event message comes first and the attack text second. The rest text,
        // ailment and expiry messages are dropped, and the final triggerAutoSave below is skipped.
        if (beastAttackResult != null) {
            // 合并：先放事件消息，再放野兽攻击消息
            var baseMessage = finalState.lastEventMessage.takeIf { it.isNotEmpty() } ?: ""
            // The attack message stands alone when no event message was produced.
            baseMessage = if (baseMessage.isEmpty()) beastAttackResult.message else "$baseMessage\n\n${beastAttackResult.message}"
            clearEventMessage()

            return beastAttackResult.copy(message = baseMessage)
        }

        // Read after the update, so dayCount and protection days are already advanced. The
        // dayCount == 4 branch wins over the protection check on the rest that moves the counter
        // from 3 to 4.
        val freshPlayer = getCurrentPlayer()

        // 构建结果消息
        val restMessage = when {
            freshPlayer.dayCount == 4 -> "你在野外度过了一个不安稳的夜晚，体力恢复了一些。在睡梦中你似乎听到了远处传来野兽的嚎叫，你感觉这片海岛不再像以前那么安全了……"
            !freshPlayer.isInNewbieProtection() -> "你在野外找了个地方休息，但野兽的嘶吼声不断传来，让你睡得很不安稳，体力恢复较少。"
            else -> "你在野外找了个相对安全的地方休息，虽然睡得不太安稳，但体力恢复了一些。"
        }

        // A cost below 10 means that value was already under 10 before resting.
        val ailmentMessage = if (hungerCost < 10 && thirstCost < 10) {
            "\n由于饱腹和口渴都不足，你的休息质量很差。"
        } else if (hungerCost < 10) {
            "\n由于饱腹不足，你饿着肚子入睡，休息质量不佳。"
        } else if (thirstCost < 10) {
            "\n由于口渴难耐，你的休息质量不佳。"
        } else {
            ""
        }

        // 添加事件和过期消息
        val eventMessage = getLastEventMessage()
        // Segments are joined with blank lines; the event message is cleared only when it is
        // non-empty, after being read.
        val segments = mutableListOf<String>()
        segments.add(restMessage + ailmentMessage)
        if (shelfLifeMessages.isNotEmpty()) segments.add(shelfLifeMessages)
        if (eventMessage.isNotEmpty()) {
            clearEventMessage()
            segments.add(eventMessage)
        }

        val finalMessage = segments.joinToString(separator = "\n\n")
        triggerAutoSave()

        // staminaCost is 0 because stamina was already set in state rather than adjusted by the
        // caller.
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = finalMessage,
            staminaCost = 0
        )
    }

    private fun performRestInShelter(): ActionResult {
        val player = getCurrentPlayer()
        // A null location ends the rest before any cost or state change is applied.
        val currentLocation = getCurrentState().currentLocation ?: return ActionResult(
            type = ActionResultType.FAILURE,
            message = "无法确定当前位置"
        )

        // 检查是否有任何避难所设施
        val shelterFacilities = listOf("campfire", "simple_shelter", "wooden_house", "stone_house")
        // Any one of the four facility ids is enough; getShelterLevel then decides the shelter
        // name and heal amount.
        val hasShelter = shelterFacilities.any { currentLocation.hasFacility(it) }

        if (!hasShelter) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "这里没有可以安全休息的庇护所。需要建造营火、庇护所等设施。"
            )
        }

        // 检查饱腹和口渴状态
        val hungerCost = minOf(10, player.hunger)
        val thirstCost = minOf(10, player.thirst)

        // 获取避难所等级
        val (shelterName, healAmount) = getShelterLevel(currentLocation)

        // 使用dailyStaminaRecovery调整恢复量
        var baseRecovery = player.dailyStaminaRecovery

        // 计算饱腹和口渴的消耗和恢复减少
        val newHunger = (player.hunger - hungerCost).coerceAtLeast(0)
        val newThirst = (player.thirst - thirstCost).coerceAtLeast(0)

        // Only hunger and thirst are penalised here; newbie protection does not affect shelter
        // recovery.
        if (newHunger <= 0) {
            baseRecovery -= 20
        }
        if (newThirst <= 0) {
            baseRecovery -= 20
        }

        // 确保baseRecovery至少是10
        baseRecovery = baseRecovery.coerceAtLeast(10)

        // 收集背包和储物箱中的物品过期消息
        val shelfLifeMessages = listOf(
            updateItemShelfLife(player.backpack).second,
            updateItemShelfLife(getCurrentState().storageBox).second
        ).filter { it.isNotEmpty() }.joinToString(separator = "\n\n")

        // 一次性更新所有相关状态
        updateGameStateWithAutoSave { state ->
            // 原子性地获取当前玩家状态
            val currentPlayer = state.player

            // 应用每日效果
            val updatedStatusEffects = updateStatusEffects(currentPlayer.statusEffects)
            val statusEffectsWithAging =
                checkAndApplyAgingEffects(currentPlayer, updatedStatusEffects)
            // The lists are recomputed from the lambda's state; their messages are discarded in
            // favour of the ones collected earlier.
            val (updatedBackpack, _) = updateItemShelfLife(currentPlayer.backpack)
            val (updatedStorage, _) = updateItemShelfLife(state.storageBox)
            val newDayCount = currentPlayer.dayCount + 1
            val remainingProtectionDays = (currentPlayer.newbieProtectionDays - 1).coerceAtLeast(0)

            // 更新天气
            val (updatedWeather, updatedDuration) = updateWeather(state.currentWeather, state.weatherDaysRemaining)

            // 返回更新后的状态
            state.copy(
                player = currentPlayer.copy(
                    dayCount = newDayCount,
                    health = (currentPlayer.health + healAmount).coerceAtMost(currentPlayer.maxHealth),
                    hunger = (currentPlayer.hunger - hungerCost).coerceAtLeast(0),
                    thirst = (currentPlayer.thirst - thirstCost).coerceAtLeast(0),
                    stamina = baseRecovery,
                    maxStamina = if (state.hasUsedDailyBlessingAd) 500 else currentPlayer.maxStamina,
                    statusEffects = statusEffectsWithAging,
                    backpack = updatedBackpack,
                    newbieProtectionDays = remainingProtectionDays
                ),
                currentWeather = updatedWeather,
                weatherDaysRemaining = updatedDuration,
                storageBox = updatedStorage,
                hasUsedDailyBlessingAd = false,
                hasUsedResourceBonusAd = false,
                isNightTime = false,
                // The birth and aging messages were set by the helpers above while this update ran.
                lastEventMessage = getCurrentState().lastEventMessage,
                dailyActionCounts = emptyMap(),
                hasUsedStaminaAd = false,
                lastStaminaRecovery = baseRecovery
            )
        }

        // 检查每日随机事件
        val finalState = triggerDailyEvents(getCurrentState())
        _gameState.value = finalState

        // 检查是否遭遇野兽攻击
        val beastAttackResult = checkBeastAttack(true, currentLocation)
        // The message merge matches the outdoor rest, with the attack check passing true for a
        // sheltered rest.
        if (beastAttackResult != null) {
            // 合并：先放事件消息，再放野兽攻击消息
            var baseMessage = finalState.lastEventMessage.takeIf { it.isNotEmpty() } ?: ""
            baseMessage = if (baseMessage.isEmpty()) beastAttackResult.message else "$baseMessage\n\n${beastAttackResult.message}"
            clearEventMessage()
            return beastAttackResult.copy(message = baseMessage)
        }

        // 构建结果消息
        val shelterMessage = "你在${shelterName}中度过了一个安稳的夜晚，体力完全恢复，生命也恢复了${healAmount}点。"

        // Same thresholds as outdoors, with milder wording.
        val ailmentMessage = if (hungerCost < 10 && thirstCost < 10) {
            "\n不过由于饱腹和口渴都不足，你的休息质量受到了一些影响。"
        } else if (hungerCost < 10) {
            "\n不过由于饱腹不足，你饿着肚子入睡，休息质量略有下降。"
        } else if (thirstCost < 10) {
            "\n不过由于口渴难耐，你的休息质量略有下降。"
        } else {
            ""
        }

        // 添加事件和过期消息
        val eventMessage = getLastEventMessage()
        val segments = mutableListOf<String>()
        segments.add(shelterMessage + ailmentMessage)
        if (shelfLifeMessages.isNotEmpty()) segments.add(shelfLifeMessages)
        if (eventMessage.isNotEmpty()) {
            clearEventMessage()
            segments.add(eventMessage)
        }

        val finalMessage = segments.joinToString(separator = "\n\n")
        // Reached only when no beast attack returned early.
        triggerAutoSave()

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = finalMessage,
            staminaCost = 0
        )
    }

    /**
     * No state is modified here; stamina of exactly 15 succeeds, and the 15 is handed back in
     * staminaCost for the caller to apply.
     */
    private fun performClimbMountain(): ActionResult {
        val player = getCurrentPlayer()

        if (player.stamina >= 15) {
            return ActionResult(
                type = ActionResultType.SUCCESS,
                message = "你成功攀登到了山顶！壮丽的景色让你忘记了疲劳。",
                staminaCost = 15
            )
        } else {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "体力不足，无法攀登山顶"
            )
        }
    }

    /*
     * Runs the survival game's dangerous moments: random beast attacks at night, player death, passing
     * items to the next generation, and revival through a rewarded ad. Each method reads the player
     * and game state through getCurrentPlayer and getCurrentState. It writes changes by passing
     * updateGameState a lambda that builds a new state with copy. Death handling comes first:
     * checkPlayerDeath yields a DeathResult, and its canUseReviveAd and canInherit flags tell the caller
     * whether useReviveAd or watchAdForFullHeritage can follow. Beast attacks also fire the popup
     * callback, so a UI can show the event before the returned ActionResult is read.
     */
    /**
     * 获取当前地点的庇护所等级
     */
    private fun getShelterLevel(location: Location): Pair<String, Int> {
        // Facilities are checked from strongest to weakest, and the first match wins, so a
        // location with both stone_house and campfire yields ("石屋", 100); a location with no
        // listed facility yields 10.
        if (location.hasFacility("stone_house")) return Pair("石屋", 100)
        if (location.hasFacility("wooden_house")) return Pair("木屋", 80)
        if (location.hasFacility("simple_shelter")) return Pair("茅草屋", 50)
        if (location.hasFacility("campfire")) return Pair("营火", 20)
        return Pair("临时庇护所", 10)
    }
    
    /**
     * 检查野兽袭击
     */
    private fun checkBeastAttack(isInShelter: Boolean, location: Location?): ActionResult? {
        val player = getCurrentPlayer()
        // Returns before any random draw, so no attack is possible through day 3.
        if (player.dayCount <= 3) return null // 前三天不会有野兽袭击

        // This value is the chance of an attack, not a reduction: 0.0 means never and 0.5 means
        // the same as sleeping outside.
        val shelterProtection = if (isInShelter) {
            when {
                location?.hasFacility("stone_house") == true -> 0.0f // 石屋完全安全
                location?.hasFacility("wooden_house") == true -> 0.0f // 木屋完全安全
                location?.hasFacility("simple_shelter") == true -> 0.1f // 简单庇护所有保护
                location?.hasFacility("campfire") == true -> 0.2f // 营火有一定保护
                else -> 0.5f // 没有任何设施时与露宿相同
            }
        } else {
            0.5f // 不在小屋内有50%概率遭遇袭击
        }

        // 检查精疲力竭状态，增加袭击概率
        val finalAttackChance = if (player.hasStatus(PlayerStatus.EXHAUSTED)) {
            // Because 0.75 is higher than every shelter value, exhaustion can only raise the
            // chance, even in a stone house.
            0.75f // 精疲力竭时，无论如何都有75%的袭击概率
        } else {
            shelterProtection
        }

        // nextFloat returns values in [0, 1), so a chance of 0.0 never triggers and 0.1 triggers
        // on about one night in ten.
        return if (Random.nextFloat() < finalAttackChance) {
            handleBeastAttack()
        } else null
    }
    
    // 处理野兽袭击
    private fun handleBeastAttack(): ActionResult {
        val player = getCurrentPlayer()
        // A spear counts only while its durability is above zero.
        val hasIronSpear = player.backpack.any { it.item.id == "iron_spear" && it.item.currentDurability > 0 }
        val hasBambooSpear = player.backpack.any { it.item.id == "bamboo_spear" && it.item.currentDurability > 0 }

        // The iron spear takes precedence, so carrying both gives 0.9 and not a mix of the two
        // chances.
        val successChance = when {
            hasIronSpear -> 0.9f
            hasBambooSpear -> 0.6f
            else -> 0.1f // 没有武器，抵抗成功率很低
        }

        val isSuccess = Random.nextFloat() < successChance
        // The popup fires before the outcome is applied, and it fires on both success and failure.
        onEventPopupTriggered?.invoke("wild_animal")

        if (isSuccess) {
            var resultMessage = "夜晚时分，一只野兽袭击了你！"
            
            // 检查是否使用过资源丰收效果
            val resourceBonusActive = getCurrentState().hasUsedResourceBonusAd
            // The resource bonus ad doubles both drops, giving 2 raw meat and 2 hides instead of 1
            // each.
            val rawMeatAmount = if (resourceBonusActive) 2 else 1
            val hideAmount = if (resourceBonusActive) 2 else 1
            
            resultMessage += "幸运的是，你成功击退了它，获得了${rawMeatAmount}个生肉和${hideAmount}个兽皮。"
            
            // 如果使用过资源丰收效果，添加额外说明
            if (resourceBonusActive) {
                resultMessage += "（资源丰收效果：数量翻倍！）"
            }

            // 检查并消耗耐久度
            if (hasIronSpear || hasBambooSpear) {
                // The iron spear takes the durability loss whenever it is usable; the bamboo spear
                // wears only when no usable iron spear exists.
                val weaponUsed = if (!hasIronSpear) "bamboo_spear" else "iron_spear"
                val toolUseResult = useWeaponFromBackpack(weaponUsed)
                toolUseResult.tool?.let { tool ->
                    if (toolUseResult.isBroken) {
                        resultMessage += "\n你的${tool.name}在战斗中损坏了！"
                    }
                }
            }

            // 更新游戏状态
            updateGameState { state ->
                var newBackpack = state.player.backpack
                // 添加生肉（数量可能翻倍）
                newBackpack = addItemToInventory(newBackpack,
                    ItemDatabase.getItemById("raw_meat")!!.copy(daysRemaining = 3), rawMeatAmount)
                // 添加兽皮（数量可能翻倍）
                newBackpack = addItemToInventory(newBackpack,
                    ItemDatabase.getItemById("hide")!!, hideAmount)

                // The backpack is built inside the update lambda by chaining addItemToInventory,
                // and the raw meat is added as a copy with daysRemaining set to 3.
                val newPlayer = state.player.copy(backpack = newBackpack)
                state.copy(player = newPlayer)
            }

            // The reported stacks repeat the amounts granted above, with raw meat at index 0 and
            // hide at index 1, but they use the unmodified raw meat item.
            val acquiredItems = listOf(ItemDatabase.getItemById("raw_meat")!!, ItemDatabase.getItemById("hide")!!)
                .mapIndexed { index, item ->
                    ItemStack(item, if (index == 0) rawMeatAmount else hideAmount)
                }

            return ActionResult(
                type = ActionResultType.RANDOM_EVENT,
                message = resultMessage,
                rewards = acquiredItems
            )
        } else {
            val healthLoss: Int
            val statusEffect: PlayerStatus?

            when {
                // A failed defence costs less health with a better weapon, and only the unarmed
                // case adds INJURED.
                hasIronSpear -> {
                    healthLoss = 5
                    statusEffect = null
                }
                hasBambooSpear -> {
                    healthLoss = 15
                    statusEffect = null
                }
                else -> { // 没有武器
                    healthLoss = 30
                    statusEffect = PlayerStatus.INJURED
                }
            }

            // Health is clamped at 0; for example, an unarmed player with 20 health drops to 0 and
            // also gains INJURED.
            updateGameState { state ->
                var updatedPlayer = state.player.copy(health = (state.player.health - healthLoss).coerceAtLeast(0))
                if (statusEffect != null) {
                    updatedPlayer = addStatusToPlayer(updatedPlayer, statusEffect)
                }
                state.copy(player = updatedPlayer)
            }

            val statusMessage = if (statusEffect != null) "，并且受了重伤" else ""
            val message = "夜晚时分，一只野兽袭击了你！你拼命抵抗但还是受了伤，损失了${healthLoss}点生命${statusMessage}。"

            return ActionResult(
                type = ActionResultType.RANDOM_EVENT,
                message = message,
                healthChange = -healthLoss,
                statusEffect = statusEffect
            )
        }
    }
    
    /**
     * 检查玩家是否死亡
     */
    fun checkPlayerDeath(): DeathResult? {
        val player = getCurrentPlayer()
        
        // A living player gives null, so callers can run this check after every action without
        // side effects.
        if (!player.isDead) return null
        
        return handlePlayerDeath()
    }
    
    /**
     * 处理玩家死亡
     */
    private fun handlePlayerDeath(): DeathResult {
        val player = getCurrentPlayer()
        val location = getCurrentState().currentLocation
        
        // The CHILD_BORN status alone decides the path. Both paths add one to totalDeaths, only
        // the heir path adds to totalGenerations, and only the final path sets isGameOver.
        if (!player.hasStatus(PlayerStatus.CHILD_BORN)) {
            // 终极死亡
            updateGameState { state ->
                state.copy(
                    isGameOver = true,
                    statistics = state.statistics.copy(totalDeaths = state.statistics.totalDeaths + 1)
                )
            }
            
            // canUseReviveAd is read after the update, but neither update here touches
            // hasUsedReviveAd, so it reflects whether this generation has already revived.
            return DeathResult(
                isGameOver = true,
                canInherit = false,
                deathMessage = "血脉断绝，${player.name}的故事就此结束。游戏结束。",
                canUseReviveAd = !getCurrentState().hasUsedReviveAd,
                heritage = null
            )
        } else {
            // 传承
            val heritage = createHeritage(player, location)
            
            updateGameState { state ->
                state.copy(
                    statistics = state.statistics.copy(
                        totalGenerations = state.statistics.totalGenerations + 1,
                        totalDeaths = state.statistics.totalDeaths + 1
                    )
                )
            }
            
            return DeathResult(
                isGameOver = false,
                canInherit = true,
                deathMessage = "${player.name}的一生结束了，但血脉将会延续。",
                canUseReviveAd = !getCurrentState().hasUsedReviveAd,
                heritage = heritage
            )
        }
    }
    
    /**
     * 创建遗产
     */
    private fun createHeritage(player: Player, location: Location?): Heritage {
        // 遗产物品：随机50%
        val heritageItems = calculateHeritageItems(player.backpack, false)
        
        // A null location falls back to the id "beach", so the heritage always has a location.
        return Heritage(
            generation = player.generation,
            playerName = player.name,
            locationId = (location?.id ?: "beach"),
            items = heritageItems,
            deathDay = player.dayCount,
            deathCause = determineDeathCause(player)
        )
    }
    
    /**
     * 计算遗产物品
     */
    private fun calculateHeritageItems(backpack: List<ItemStack>, watchedAd: Boolean): List<ItemStack> {
        // 过滤掉装备的物品
        val validItems = backpack.filter { !it.isEquipped }
        
        // 看过广告则保留全部物品
        if (watchedAd) return validItems
        
        // 计算物品总数
        val totalItems = validItems.sumOf { it.quantity }
        // For example, 3 wood and 1 rope total 4 units, so the target is 2. A single unit gives
        // 0.5, which truncates to 0 and is raised to 1. An empty backpack also gives 1, but the
        // empty pool yields nothing.
        val target = (totalItems * 0.5f).toInt().coerceAtLeast(1)
        
        // 随机选择物品
        val pool = mutableListOf<Pair<ItemStack, Int>>()
        // The pool holds one entry per unit, so a stack of 10 is ten times as likely to keep units
        // as a stack of 1.
        validItems.forEach { stack ->
            repeat(stack.quantity) { 
                pool.add(Pair(stack, it)) 
            }
        }
        
        // Shuffling and taking the first target entries samples units without replacement.
        val selectedPairs = pool.shuffled().take(target)
        
        // 重组成ItemStack列表
        val result = mutableMapOf<String, Int>()
        selectedPairs.forEach { (stack, _) ->
            result[stack.item.id] = (result[stack.item.id] ?: 0) + 1
        }
        
        // Units are counted by item id, and each count is attached to a copy of the first stack
        // with that id, so stacks that share an id merge into one.
        return result.mapNotNull { (itemId, count) ->
            validItems.find { it.item.id == itemId }?.let { original ->
                original.copy(quantity = count)
            }
        }
    }
    
    /**
     * 确定死亡原因
     */
    private fun determineDeathCause(player: Player): String {
        // Hunger and thirst are checked before status effects, so a starving, sick player is
        // reported as dying of hunger.
        return when {
            player.hunger <= 0 && player.thirst <= 0 -> "饥渴而死"
            player.hunger <= 0 -> "饥饿而死"
            player.thirst <= 0 -> "干渴而死"
            player.hasStatus(PlayerStatus.SICK) -> "疾病而死"
            player.hasStatus(PlayerStatus.INJURED) -> "伤重而死"
            else -> "生命耗尽"
        }
    }
    
    /**
     * 使用复活广告
     */
    fun useReviveAd(): ActionResult {
        val player = getCurrentPlayer()
        
        // Both guards return FAILURE without changing state; the second one keeps a generation to
        // a single revive.
        if (!player.isDead) return ActionResult(
            type = ActionResultType.FAILURE,
            message = "角色未死亡，无需复活"
        )
        
        if (getCurrentState().hasUsedReviveAd) return ActionResult(
            type = ActionResultType.FAILURE,
            message = "本代已使用过复活广告"
        )
        
        updateGameState { state ->
            // 先清除所有负面状态，保留重要状态
            val clearedEffects = mutableListOf<StatusEffect>()
            
            // 遍历当前状态，只保留重要状态
            state.player.statusEffects.forEach { effect ->
                when (effect.status) {
                    // Only these lineage and bonus statuses survive the revive; every other status
                    // effect, including INJURED and SICK, is dropped.
                    PlayerStatus.PREGNANT,
                    PlayerStatus.CHILD_BORN,
                    PlayerStatus.ENERGETIC,
                    PlayerStatus.ANCESTRAL_REVELATION,
                    PlayerStatus.INHERITED_WISDOM -> {
                        // 保留这些重要状态
                        clearedEffects.add(effect)
                    }
                    else -> {
                        // 移除所有其他状态效果
                    }
                }
            }
            
            // Health is set to 30 whatever its previous value, and the revive flag is stored on
            // the game state.
            val newPlayer = state.player.copy(
                health = 30, // 设置新的生命值
                statusEffects = clearedEffects
            )
            
            state.copy(
                player = newPlayer,
                hasUsedReviveAd = true, // 标记本代已使用复活广告
                statistics = state.statistics.copy(totalAdsWatched = state.statistics.totalAdsWatched + 1)
            )
        }
        
        // 添加复活补给包
        addItemToBackpack("cooked_meat", 1)
        addItemToBackpack("clean_water", 1)
        
        // The reported supplies are built from ItemDatabase separately from the two
        // addItemToBackpack calls that grant them.
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "命运的转机！你以30点生命值复活，所有负面状态被清除，并获得了烤肉和干净的淡水。",
            rewards = listOf("cooked_meat", "clean_water")
                .map { itemId ->
                    ItemStack(ItemDatabase.getItemById(itemId)!!, 1)
                }
        )
    }
    
    /**
     * 观看广告获取完整遗产
     */
    fun watchAdForFullHeritage(): ActionResult {
        val player = getCurrentPlayer()
        
        // Only death is checked, so every call appends another full heritage and counts another
        // ad.
        if (!player.isDead) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "角色未死亡，无需处理遗物"
            )
        }
        
        // Create a full heritage
        val heritage = createHeritageWithFullItems(player, getCurrentState().currentLocation)
        
        // Unlike handlePlayerDeath, which only returns its heritage, this path appends the
        // heritage to the stored heritages list.
        updateGameState { state ->
            state.copy(
                heritages = state.heritages + heritage,
                statistics = state.statistics.copy(
                    totalAdsWatched = state.statistics.totalAdsWatched + 1
                )
            )
        }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "观看广告成功！你的所有物品都将作为遗物留给下一代。"
        )
    }
    
    /**
     * 创建包含所有物品的遗产
     */
    private fun createHeritageWithFullItems(player: Player, location: Location?): Heritage {
        // Passing true returns every unequipped stack unchanged, skipping the random halving.
        val heritageItems = calculateHeritageItems(player.backpack, true) // true表示看了广告
        
        return Heritage(
            generation = player.generation,
            playerName = player.name,
            locationId = (location?.id ?: "beach"),
            items = heritageItems,
            deathDay = player.dayCount,
            deathCause = determineDeathCause(player)
        )
    }

    /*
     * Runs the island game's generational cycle, heritage (relic) pickups and map movement, always
     * reading `getCurrentState()` and `getCurrentPlayer()` and writing changes back only through
     * `updateGameState`. When a character dies, `startNextGeneration` leaves one heritage at the death
     * location, picks a birth spot by facility priority and swaps in a fresh heir. Heritage search
     * actions carry an index into the current location's filtered heritage list, which
     * `performHeritageSearch` parses back out, so action lists must be rebuilt after each pickup.
     * Movement actions list unlocked neighbours, costing more time and using compass wording while a
     * neighbour is unexplored.
     */
    /**
     * 开始下一代
     */
    fun startNextGeneration(): ActionResult {
        val player = getCurrentPlayer()
        
        // Every later step assumes this gate passed; on failure nothing in the state changes.
        if (!player.canStartNextGeneration()) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "无法开始下一代：角色未死亡或未满足传承条件"
            )
        }
        
        // 1. 查找当前位置是否已有本代留下的遗物
        val currentLocation = getCurrentState().currentLocation
        // Checks the pre-update state, so a heritage is only created once per generation, name and
        // location; a null current location is treated as "beach" for this match.
        val existingHeritage = getCurrentState().heritages.find { 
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
            // The heir replaces the player, the game-over flag and the generation's revive flag are
            // cleared, while map, raft, storage and heritages carry over.
            currentState.copy(
                player = newPlayer,
                locations = currentState.locations,
                raftProgress = currentState.raftProgress,
                storageBox = currentState.storageBox,
                storageBoxCapacity = currentState.storageBoxCapacity,
                hasStorageBox = currentState.hasStorageBox,
                heritages = heritages,
                isGameOver = false,
                hasUsedReviveAd = false,
                isNightTime = false,
                backpackExpansionCount = currentState.backpackExpansionCount,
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
        val locations = getCurrentState().locations.values
        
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
                status = PlayerStatus.INHERITED_WISDOM,
                remainingDays = -1
            ))
        }
        
        // Example: generation 3 dying on day 42 yields generation 4 starting on day 43, with full
        // stats, an empty backpack and 3 slots.
        return Player(
            name = "愚公",
            generation = oldPlayer.generation + 1,
            dayCount = oldPlayer.dayCount + 1, // 延续上一代的天数
            health = 100,
            hunger = 100,
            thirst = 100,
            stamina = 100,
            statusEffects = inheritedStatuses,
            backpack = emptyList(),
            currentLocation = birthLocationId,
            backpackCapacity = 3, // 初始3格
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
        return getCurrentState().heritages.filter { it.locationId == locationId }
    }
    
    /**
     * 搜索遗物
     */
    fun searchHeritage(heritageIndex: Int): ActionResult {
        // Both search methods resolve the index against the current location, not a location
        // passed in.
        val currentLoc = getCurrentState().currentLocation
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
        val player = getCurrentPlayer()
        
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
            // Only stacks that `addItemToBackpackDirect` accepts are reported back to the caller.
            if (addItemToBackpackDirect(itemStack.item.id, itemStack.quantity)) {
                gainedItems.add(itemStack)
            }
        }
        
        // 从游戏状态中移除遗物
        updateGameState { currentState ->
            currentState.copy(
                heritages = currentState.heritages.filter { it != heritage }
            )
        }
        
        // Lists only the gained stacks, so the message and `rewards` agree.
        val itemsDescription = gainedItems.joinToString(", ") { "${it.item.name} x${it.quantity}" }
        
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你搜索了第${heritage.generation}代${heritage.playerName}留下的遗物，获得了：${itemsDescription}",
            rewards = gainedItems
        )
    }
    
    /**
     * 选择性搜索遗物（从选定的遗物中取出指定物品）
     * 支持部分取出：取出后遗物移除已取物品，保留未取物品
     */
    fun searchHeritageSelective(heritageIndex: Int, selectedItems: List<ItemStack>): ActionResult {
        // Shares the location and index checks of `searchHeritage`, but takes only the stacks the
        // caller chose.
        val currentLoc = getCurrentState().currentLocation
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
        val player = getCurrentPlayer()
        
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
            if (addItemToBackpackDirect(itemStack.item.id, itemStack.quantity)) {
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
            rewards = gainedItems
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
                durationMinutes = 0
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
        val currentLoc = getCurrentState().locations[currentLocationId]
        if (currentLoc == null) return emptyList()
        
        val player = getCurrentPlayer()
        val actions = mutableListOf<LocationAction>()
        
        // Ids with no entry in `locations` and locked neighbours are skipped silently.
        for (connectedId in currentLoc.connectedLocations) {
            val connectedLoc = getCurrentState().locations[connectedId]
            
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
                    durationMinutes = timeCost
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
            val toLoc = getCurrentState().locations[toLocationId]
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

    /*
     * Holds the single game-wide manager that turns player actions on items, the backpack, the storage
     * box and raft building into checked changes to the game state. Each public action first looks the
     * item up in ItemDatabase. It then checks counts and free slots against a snapshot read through
     * getCurrentState or getCurrentPlayer. Only after that does it pass a transform to updateGameState
     * that returns an altered copy of the state. Failures come back as ActionResult or
     * SubmitResourceResult values carrying a message rather than as exceptions, and an action rejected
     * by its checks returns before any update.
     */
    /**
     * 从储物箱取出物品
     * @param itemId 物品ID
     * @param quantity 取出数量
     * @return 操作结果
     */
    fun takeFromStorageBox(itemId: String, quantity: Int): ActionResult {
        // An unknown id fails before any state is read, so every later message can rely on
        // item.name.
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        // These snapshots only feed the checks; the transform below works on the state it is
        // handed, whose parameter shadows this gameState.
        val gameState = getCurrentState()
        val player = getCurrentPlayer()
        val availableInStorage = gameState.getStorageItemCount(itemId)
        
        // Only a shortfall fails here, e.g. 5 in the box with 8 requested reports having 5 and
        // needing 8.
        if (availableInStorage < quantity) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "储物箱中${item.name}数量不足，拥有${availableInStorage}，需要$quantity"
            )
        }
        
        // 检查背包空间
        val requiredSlots = calculateRequiredSlots(player.backpack, item, quantity)
        // Compares the slots calculateRequiredSlots reports for adding this quantity to the
        // current backpack with the player's free slots; failing returns before any state changes.
        if (requiredSlots > player.availableBackpackSlots) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "背包空间不足，需要${requiredSlots}个格子，但只有${player.availableBackpackSlots}个格子"
            )
        }
        
        // 执行取出
        updateGameState { gameState ->
            // 获取默认拿取顺序中的物品，直到凑够所需数量
            val takeOrderItems = mutableListOf<ItemStack>()
            var remaining = quantity
            // Matching stacks are taken smallest first until the quantity is met. For example,
            // stacks of 3, 10 and 7 with quantity 12 sort to 3, 7, 10 and yield pieces of 3, 7 and
            // 2. That leaves remaining at 0, so the following iteration breaks.
            for (stack in gameState.storageBox
                .filter { it.item.id == itemId }
                .sortedBy { it.quantity }) {
                if (remaining <= 0) break
                val takeQuantity = minOf(stack.quantity, remaining)
                takeOrderItems.add(ItemStack(stack.item, takeQuantity))
                remaining -= takeQuantity
            }
            
            // 从存储箱移除
            val remainingStorageBox = removeItemFromInventory(gameState.storageBox, itemId, quantity)
            
            // 添加到背包
            var newBackpack = gameState.player.backpack
            // Pieces are folded into the backpack one at a time, each addItemToInventory call
            // starting from the result of the previous one.
            takeOrderItems.forEach { stack ->
                newBackpack = addItemToInventory(newBackpack, stack.item, stack.quantity)
            }
            
            // Backpack and box change in the same returned copy, so the move is applied as one
            // state update.
            gameState.copy(
                player = gameState.player.copy(backpack = newBackpack),
                storageBox = remainingStorageBox
            )
        }
        
        return ActionResult(
            ActionResultType.SUCCESS, 
            "成功拿取${item.name} x${quantity} 从储物箱"
        )
    }
    
    /**
     * 使用物品并返回结果
     * @param itemId 物品ID
     * @return 操作结果
     */
    fun useItemWithResult(itemId: String): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        // useItem gives back only a Boolean, so a failure cannot say why and the message stays
        // generic.
        val success = useItem(itemId)
        return if (success) {
            ActionResult(ActionResultType.SUCCESS, "使用了${item.name}")
        } else {
            ActionResult(ActionResultType.FAILURE, "无法使用${item.name}")
        }
    }
    
    /**
     * 装备物品并返回结果
     * @param itemId 物品ID
     * @return 操作结果
     */
    fun equipItemWithResult(itemId: String): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        // As with using, the equip outcome is reduced to a success or failure message built from
        // the item name.
        val success = equipItem(itemId)
        return if (success) {
            ActionResult(ActionResultType.SUCCESS, "装备了${item.name}")
        } else {
            ActionResult(ActionResultType.FAILURE, "无法装备${item.name}")
        }
    }
    
    /**
     * 卸下装备并返回结果
     * @param itemId 物品ID
     * @return 操作结果
     */
    fun unequipItemWithResult(itemId: String): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        val player = getCurrentPlayer()
        // Equipped items stay in the backpack flagged isEquipped, so an id that is held but not
        // equipped fails here before any slot is chosen.
        val equippedStack = player.backpack.find { it.item.id == itemId && it.isEquipped }
        
        if (equippedStack == null) {
            return ActionResult(ActionResultType.FAILURE, "${item.name}未装备")
        }
        
        // 确定装备槽类型
        val equipmentSlot = when (item.category) {
            // Only tools and weapons map to a slot; any other category returns a failure from
            // inside the when itself.
            ItemCategory.TOOL -> EquipmentSlot.TOOL
            ItemCategory.WEAPON -> EquipmentSlot.WEAPON
            else -> return ActionResult(ActionResultType.FAILURE, "${item.name}不是可装备物品")
        }
        
        // unequipItem is given the slot derived from the category rather than the item id.
        val success = unequipItem(equipmentSlot)
        return if (success) {
            ActionResult(ActionResultType.SUCCESS, "卸下了${item.name}")
        } else {
            ActionResult(ActionResultType.FAILURE, "无法卸下${item.name}")
        }
    }
    
    /**
     * 丢弃物品
     * @param itemId 物品ID
     * @param quantity 丢弃数量
     * @return 操作结果
     */
    fun dropItem(itemId: String, quantity: Int): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        val player = getCurrentPlayer()
        // Counts with getItemCount's default arguments, whereas storeToStorageBox passes false to
        // leave equipped stacks out.
        val currentQuantity = player.getItemCount(itemId)
        
        if (currentQuantity < quantity) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "背包中${item.name}数量不足，拥有${currentQuantity}，需要$quantity"
            )
        }
        
        // 执行丢弃
        val success = removeItemFromBackpack(itemId, quantity)
        // The count check above has already passed, so this branch reflects only what
        // removeItemFromBackpack reports.
        return if (success) {
            ActionResult(
                ActionResultType.SUCCESS, 
                "丢弃了 ${item.name} x${quantity}"
            )
        } else {
            ActionResult(ActionResultType.FAILURE, "移除物品失败")
        }
    }
    
    /**
     * 扩展背包
     * @return 操作结果
     */
    fun expandBackpack(): ActionResult {
        val player = getCurrentPlayer()
        val currentCapacity = player.backpackCapacity
        
        // 50 is the hard cap, checked against the snapshot before any update.
        if (currentCapacity >= 50) {
            return ActionResult(ActionResultType.FAILURE, "背包已达到最大容量")
        }
        
        // Capacity grows by 5 per call and the last step is clipped, e.g. 47 becomes 50 rather
        // than 52, and 45 becomes exactly 50.
        updateGameState { gameState ->
            val newCapacity = (currentCapacity + 5).coerceAtMost(50)
            gameState.copy(
                player = gameState.player.copy(backpackCapacity = newCapacity)
            )
        }
        
        // Re-reads the player after the update so the message shows the stored capacity, not the
        // earlier snapshot.
        return ActionResult(
            ActionResultType.SUCCESS, 
            "背包容量增加了5格，当前容量：${getCurrentPlayer().backpackCapacity}"
        )
    }
    
    /**
     * 存储物品到储物箱
     * @param itemId 物品ID
     * @param quantity 存储数量
     * @return 操作结果
     */
    fun storeToStorageBox(itemId: String, quantity: Int): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        val gameState = getCurrentState()
        val player = getCurrentPlayer()
        val availableInBackpack = player.getItemCount(itemId, false) // 排除已装备物品
        
        if (availableInBackpack < quantity) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "背包中可用的${item.name}数量不足，拥有${availableInBackpack}，需要${quantity}（已装备的物品无法存储）"
            )
        }
        
        // 检查储物箱空间
        val requiredSlots = calculateRequiredSlots(gameState.storageBox, item, quantity)
        // Free box slots are capacity minus the number of stacks, e.g. capacity 20 holding 18
        // stacks leaves 2.
        val availableSlots = gameState.storageBoxCapacity - gameState.storageBox.size
        if (requiredSlots > availableSlots) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "储物箱空间不足，需要${requiredSlots}个格子，但只有${availableSlots}个格子"
            )
        }
        
        // 执行存储
        updateGameState { gameState ->
            // 获取可用于存储的物品（排除已装备的），直到凑够所需数量
            val storableItems = mutableListOf<ItemStack>()
            var remaining = quantity
            // Same smallest-first gathering as takeFromStorageBox, but equipped stacks are skipped
            // so the total matches availableInBackpack.
            for (stack in gameState.player.backpack
                .filter { it.item.id == itemId && !it.isEquipped }
                .sortedBy { it.quantity }) {
                if (remaining <= 0) break
                val storeQuantity = minOf(stack.quantity, remaining)
                storableItems.add(ItemStack(stack.item, storeQuantity))
                remaining -= storeQuantity
            }
            
            // 从背包移除（排除已装备物品）
            val remainingBackpack = removeItemFromInventoryFIFO(gameState.player.backpack, itemId, quantity, excludeEquipped = true)
            
            // 添加到储物箱
            var newStorageBox = gameState.storageBox
            // Only each piece's item and quantity reach addItemToInventory, chained from the
            // previous result, so no equipped flag is carried into the box.
            storableItems.forEach { stack ->
                newStorageBox = addItemToInventory(newStorageBox, stack.item, stack.quantity)
            }
            
            // Backpack removal and box additions land in the same copy, so the store applies as
            // one update.
            gameState.copy(
                player = gameState.player.copy(backpack = remainingBackpack),
                storageBox = newStorageBox
            )
        }
        
        return ActionResult(
            ActionResultType.SUCCESS, 
            "成功存储${item.name} x${quantity} 到储物箱"
        )
    }
    
    /**
     * 标记游戏为已完成
     */
    fun setGameCompleted() {
        // Sets the flag without any check of its own; whichever caller runs this decides that the
        // game is over.
        updateGameState { gameState ->
            gameState.copy(isGameCompleted = true)
        }
    }
    
    /**
     * 从背包中提交筏建造资源
     * @param resourceId 资源ID
     * @param quantity 提交数量
     * @return 提交结果
     */
    fun submitRaftResource(resourceId: String, quantity: Int): SubmitResourceResult {
        val player = getCurrentPlayer()
        val backpackQuantity = player.getItemCount(resourceId)
        
        // A shortfall returns before anything is removed, so a failed check leaves the backpack as
        // it was.
        if (backpackQuantity < quantity) {
            return SubmitResourceResult(false, "背包中资源不足")
        }
        
        // 从背包移除
        val removed = removeItemFromBackpack(resourceId, quantity)
        // Removal runs in its own step before the progress update, so the backpack changes first
        // and the raft counters follow in a second update.
        if (!removed) {
            return SubmitResourceResult(false, "无法从背包中移除物品")
        }
        
        // 更新筏建造进度
        updateGameState { gameState ->
            val newRaftProgress = when(resourceId) {
                "waterproof_cloth" -> gameState.raftProgress.copy(
                    waterproofCloth = gameState.raftProgress.waterproofCloth + quantity
                )
                "hardwood" -> gameState.raftProgress.copy(
                    hardwood = gameState.raftProgress.hardwood + quantity
                )
                "strong_rope" -> gameState.raftProgress.copy(
                    strongRope = gameState.raftProgress.strongRope + quantity
                )
                "sturdy_keel" -> gameState.raftProgress.copy(
                    sturdyKeel = gameState.raftProgress.sturdyKeel + quantity
                )
                "metal_parts" -> gameState.raftProgress.copy(
                    metalParts = gameState.raftProgress.metalParts + quantity
                )
                else -> gameState.raftProgress
            }
            
            // Each known resource id raises its own counter by quantity, e.g. hardwood at 4 with 3
            // submitted becomes 7. Any other id falls to else and keeps raftProgress as it was.
            gameState.copy(raftProgress = newRaftProgress)
        }
        
        return SubmitResourceResult(true, "成功提交资源")
    }
    
    /**
     * 处理体力耗尽情况
     * @param requiredStamina 需要的体力
     * @return 是否成功
     */
    private fun handleStaminaExhaustion(requiredStamina: Int): Boolean {
        return false
    }
    
    /**
     * 工具使用结果
     */
    data class ToolUseResult(
        val wasUsed: Boolean,
        val isBroken: Boolean,
        val tool: Item?
    )
}
