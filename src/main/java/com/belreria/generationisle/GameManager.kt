/*
 * Keeps the whole game as one immutable GameState inside a StateFlow and changes it only by
 * replacing it with an updated copy, mostly through updateGameState. Actions such as
 * consumeResources and claimSupplyDrop read currentState, check their rules, build a new Player or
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
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.LocationDatabase
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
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
        @Volatile
        private var INSTANCE: GameManager? = null
        
        fun getInstance(): GameManager {
            // The first check avoids locking once the instance exists, and the second check inside
            // the lock stops two racing threads from each building a manager.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GameManager().also { INSTANCE = it }
            }
        }
    }
    
    // 游戏状态
    private val _gameState = MutableStateFlow(createInitialGameState())
    /**
     * Collectors get each state assigned to _gameState.value, but StateFlow does not notify them
     * when the new value equals the current one.
     */
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()
    
    // 事件回调
    var onEventPopupTriggered: ((String) -> Unit)? = null
    var onStatusPopupTriggered: ((PlayerStatus) -> Unit)? = null
    
    // 存档管理器
    private var saveGameManager: SaveGameManager? = null
    
    // 获取当前游戏状态
    val currentState: GameState
        get() = _gameState.value
    
    // 游戏是否已初始化
    private var isGameInitialized = false
    
    // 获取当前玩家
    val currentPlayer: Player
        get() = currentState.player

    // 获取最新事件消息
    val lastEventMessage: String
        get() = currentState.lastEventMessage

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
            player = Player("愚公", 1, 1, backpack = emptyList(), currentLocationId = "beach"),
            locations = LocationDatabase.getAllLocations(),
            weather = Weather.SUNNY,
            currentDay = 1
        )
    }
    
    /**
     * 更新游戏状态
     */
    fun updateGameState(update: GameState.() -> GameState) {
        // Reading the snapshot and assigning the result are separate steps, so updates are
        // expected to come from one thread at a time.
        val oldState = _gameState.value
        val newState = update(oldState)

        // 检查工具耐久度变化
        val oldTool = oldState.player.getEquippedItem(com.belreria.generationisle.data.EquipmentSlot.TOOL)
        val newTool = newState.player.getEquippedItem(com.belreria.generationisle.data.EquipmentSlot.TOOL)
        if (oldTool != null && newTool != null) {
            val oldDurability = oldTool.item.currentDurability
            val newDurability = newTool.item.currentDurability
        }
        val stackTrace = Thread.currentThread().stackTrace
        val caller = if (stackTrace.size > 3) stackTrace[3] else null

        // This assignment is what collectors of gameState observe.
        _gameState.value = newState

        // 再次检查
        val finalTool = _gameState.value.player.getEquippedItem(com.belreria.generationisle.data.EquipmentSlot.TOOL)
        if (finalTool != null && newTool != null) {
            val finalDurability = finalTool.item.currentDurability
            val expectedDurability = newTool.item.currentDurability
        }
    }

    /**
     * 更新游戏状态并自动保存
     */
    private fun updateGameStateWithAutoSave(update: GameState.() -> GameState) {
        // The update runs before the save, so saveGame receives the new state that currentState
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
                manager.saveGame(currentState)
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
                manager.saveGame(currentState)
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
                val oldTool = _gameState.value.player.getEquippedItem(com.belreria.generationisle.data.EquipmentSlot.TOOL)
                val newTool = loadedState.player.getEquippedItem(com.belreria.generationisle.data.EquipmentSlot.TOOL)

                // The loaded state replaces the current one directly, without going through
                // updateGameState and without an autosave.
                _gameState.value = loadedState
                isGameInitialized = true

                val finalState = _gameState.value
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
        updateGameState { copy(lastEventMessage = "") }
    }
    
    /**
     * 设置事件消息
     */
    private fun setEventMessage(message: String) {
        updateGameState { copy(lastEventMessage = message) }
    }

    /**
     * 添加事件消息（追加到现有消息）
     */
    private fun addEventMessage(message: String) {
        // For example, a current message "A" plus "B" gives "A\n\nB", while an empty current
        // message gives just "B".
        updateGameState {
            val currentMessage = this.lastEventMessage
            val separator = if (currentMessage.isEmpty()) "" else "\n\n"
            copy(lastEventMessage = currentMessage + separator + message)
        }
    }

    /**
     * 检查是否有宝箱可领取
     */
    fun hasSupplyDrop(): Boolean {
        // triggerSupplyDropForTesting sets this flag and claimSupplyDrop clears it.
        return currentState.hasSupplyDrop
    }

    /**
     * 测试方法：手动触发宝箱（用于测试）
     */
    fun triggerSupplyDropForTesting() {
        updateGameState {
            copy(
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
        if (!currentState.hasSupplyDrop) {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "没有宝箱可领取"
            )
        }

        // The slot count below is measured against this snapshot of the backpack.
        val currentPlayer = currentPlayer

        // 计算所需背包格子数
        var requiredSlots = 0
        // Reward ids that ItemDatabase does not know are skipped here and also when items are
        // granted.
        currentState.supplyDropRewards.forEach { (itemId, quantity) ->
            val item = ItemDatabase.getItemById(itemId)
            if (item != null) {
                requiredSlots += calculateRequiredSlots(currentPlayer.backpack, item, quantity)
            }
        }

        // 检查背包空间
        val availableSlots = currentPlayer.getAvailableBackpackSlots()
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
        currentState.supplyDropRewards.forEach { (itemId, quantity) ->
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
            copy(
                hasSupplyDrop = false,
                supplyDropRewards = emptyList(),
                statistics = statistics.copy(totalAdsWatched = statistics.totalAdsWatched + 1)
            )
        }

        // This builds text such as "name x2, name x1" from the stacks that were obtained.
        val rewardNames = obtainedItems.map { "${it.item.name} x${it.quantity}" }.joinToString(", ")
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "观看广告成功！获得了：$rewardNames",
            items = obtainedItems
        )
    }

    /**
     * 设置是否不再提醒室外休息
     */
    fun setDontShowOutdoorRestWarning(dontShow: Boolean) {
        // This only stores the preference in the state and does not autosave it.
        updateGameState {
            copy(dontShowOutdoorRestWarning = dontShow)
        }
    }

    /**
     * 设置是否不再提醒体力耗尽警告
     */
    fun setDontShowStaminaWarning(dontShow: Boolean) {
        updateGameState {
            copy(dontShowStaminaWarning = dontShow)
        }
    }

    /**
     * 检查执行行动是否会因体力不足而倒下
     */
    fun willCollapseFromStamina(staminaCost: Int): Boolean {
        val player = currentPlayer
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
        val player = currentPlayer
        // This requires Player.canPerformAction to pass and the player not to be dead.
        return player.canPerformAction(staminaCost) && !player.isDead
    }

    /**
     * 白天体力低于每日基础体力的一半时进入夜晚
     */
    private fun checkAndUpdateNightTime() {
        val player = currentPlayer
        val state = currentState
        // The switch is one-way: this only ever sets night to true. With a base of 100, stamina 49
        // turns it to night, but 50 does not because 50 < 50.0 is false.
        if (!state.isNightTime) {
            val dailyStaminaBase = state.dailyStaminaBase
            if (player.stamina < dailyStaminaBase / 2.0f) {
                updateGameState { copy(isNightTime = true) }
            }
        }
    }
    
    /**
     * 消耗资源（体力、饥饿、口渴）
     */
    fun consumeResources(staminaCost: Int): Boolean {
        val player = currentPlayer
        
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
            copy(
                player = player.copy(
                    stamina = newStamina,
                    hunger = (player.hunger - actualHungerCost).coerceAtLeast(0),
                    thirst = (player.thirst - actualThirstCost).coerceAtLeast(0),
                    totalStaminaSpent = player.totalStaminaSpent + staminaCost
                ).applyHungerThirstPenalty(staminaCost)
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

        return player.copy(
            stamina = newStamina,
            hunger = (player.hunger - actualHungerCost).coerceAtLeast(0),
            thirst = (player.thirst - actualThirstCost).coerceAtLeast(0)
        ).applyHungerThirstPenalty(staminaCost)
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
}
