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
package com.belreria.generationisle

import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemEffect
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StackRule
import com.belreria.generationisle.data.StatusEffect
import com.belreria.generationisle.data.Weather
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random

/**
 * 游戏管理器
 * 负责管理游戏状态、处理游戏逻辑
 */
class GameManager {
    /**
     * Holds the whole game state, seeded by GameState.createInitialState and replaced with a new
     * copy rather than changed in place.
     */
    private val _gameState: MutableStateFlow<GameState> = MutableStateFlow(GameState.createInitialState())

    // 状态弹窗回调
    private var onStatusPopupTriggered: ((PlayerStatus) -> Unit)? = null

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
        if (effect.statusEffect != null && kotlin.random.Random.nextFloat() < effect.statusChance) {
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
                dailyActionCounts = emptyMap(),
                hasSupplyDrop = state.hasSupplyDrop,
                supplyDropRewards = state.supplyDropRewards,
                hasUsedStaminaAd = false,
                lastStaminaRecovery = baseRecoveryAmount
            )

            // 合并事件消息
            val finalMessage = if (combinedMessage.isNotEmpty()) {
                // Expiry text goes into lastEventMessage first so that triggerDailyEvents appends
                // any random event after it.
                triggerDailyEvents(newState.copy(lastEventMessage = combinedMessage))
            } else {
                triggerDailyEvents(newState)
            }

            finalMessage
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
        if (player.isInNewbieProtection) {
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
            if (updatedItem.isExpired) {
                expiredItems.add(stack.copy(item = updatedItem))
            }
            stack.copy(item = updatedItem)
        }.filter { !it.item.isExpired }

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

    /**
     * 触发好事事件（与资源相关）
     */
    private fun triggerPositiveEvent(state: GameState): Pair<GameState, String> {
        // Good events only pick a message and return the state unchanged.
        val player = state.player

        // 根据玩家状态给予不同的好事
        val positiveEvents = when {
            // The first matching condition chooses the message pool, so low HP wins over high
            // hunger or thirst or low stamina.
            player.hp < player.maxHP * 0.5f -> listOf(
                "你发现了一个隐秘的山洞，里面有干净的水源。",
                "一只善良的野兽给了你一些新鲜的水果。",
                "你捡到了一个装满清水的水袋。"
            )

            player.hunger > 80 -> listOf(
                "你找到了一处美味的野果树，吃饱了肚子。",
                "一只野兽死在你面前，你可以轻松获得食物。",
                "你发现了一些新鲜的鱼虾。"
            )

            player.thirst > 80 -> listOf(
                "你发现了一处清澈的泉水。",
                "一场及时雨为你补充了水源。",
                "一个商人路过，给了你一些饮用水。"
            )

            player.stamina < 30 -> listOf(
                "你睡得很好，体力得到了恢复。",
                "你发现了一些能量草药。",
                "一个老人教了你恢复体力的技巧。"
            )

            else -> listOf(
                "你捡到了一些有用的物品。",
                "你发现了一处好地方。",
                "你遇到了一个好心的旅行者。"
            )
        }

        val randomEvent = positiveEvents.random()
        return Pair(state, "✨ 好事发生：$randomEvent")
    }

    /**
     * 触发坏事事件（与资源相关）
     */
    private fun triggerNegativeEvent(state: GameState): Pair<GameState, String> {
        val player = state.player

        // 检查背包中是否有钱币和食物
        val hasCash = player.backpack.any { it.item.id == "cash" && it.quantity > 0 }
        val hasFood = player.backpack.any {
            (it.item.id == "cooked_meat" || it.item.id == "cooked_fish") && it.quantity > 0
        }

        // 如果有钱币，有 50% 概率遭遇抢劫
        if (hasCash && Random.nextFloat() < 0.5f) {
            val cashItem = player.backpack.find { it.item.id == "cash" }
            cashItem?.let {
                // nextInt's upper bound is exclusive, so 10 to 50 are taken. The amount is capped
                // by the first cash stack found, though the removal can take from any unequipped
                // cash stack.
                val stolenAmount = Random.nextInt(10, 51) // 10-50 随机数量
                val availableCash = it.quantity
                val cashLost = minOf(stolenAmount, availableCash)

                // When the robbery succeeds the method returns at once, so one day never brings
                // both a cash loss and a food loss.
                if (cashLost > 0) {
                    val newBackpack = removeItemFromInventory(player.backpack, "cash", cashLost)
                    val updatedPlayer = player.copy(backpack = newBackpack)
                    val updatedState = state.copy(player = updatedPlayer)
                    return Pair(
                        updatedState,
                        "💰 坏事发生：一个强盗看中了你的财富，抢走了 $cashLost 金币！"
                    )
                }
            }
        }

        // 如果有食物，有 50% 概率遭遇抢劫
        if (hasFood && Random.nextFloat() < 0.5f) {
            // Only the first cooked meat or fish stack found is used, and the amount taken is
            // capped by that stack's quantity.
            val foodItem = player.backpack.find {
                (it.item.id == "cooked_meat" || it.item.id == "cooked_fish")
            }

            foodItem?.let {
                val stolenAmount = Random.nextInt(10, 51) // 10-50 随机数量
                val availableFood = it.quantity
                val foodLost = minOf(stolenAmount, availableFood)

                if (foodLost > 0) {
                    val newBackpack = removeItemFromInventory(player.backpack, it.item.id, foodLost)
                    val updatedPlayer = player.copy(backpack = newBackpack)
                    val updatedState = state.copy(player = updatedPlayer)
                    return Pair(
                        updatedState,
                        "🍖 坏事发生：一群野兽闻到了你的食物香味，抢走了 $foodLost 份${it.item.name}！"
                    )
                }
            }
        }

        // 如果以上条件都不满足，触发普通坏事
        val negativeEvents = listOf(
            "一场暴雨袭来，你的补给有些受潮了。",
            "你不小心崴了脚，行动有些不便。",
            "一只饿狼在附近徘徊，你感到不安。",
            "你发现一些资源已经变质了。",
            "一场沙尘暴刮过，你的体力下降了些。"
        )

        // The fallback events are text only and leave the state unchanged.
        val randomEvent = negativeEvents.random()
        return Pair(state, "⚠️ 坏事发生：$randomEvent")
    }
}
