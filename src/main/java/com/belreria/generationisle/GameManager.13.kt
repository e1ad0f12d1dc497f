/*
 * Holds the whole game state in one MutableStateFlow and implements private player actions and
 * random events that read the current state, build an immutable copy with changes, and write it
 * back. Both rest actions run the same sequence. They compute hunger, thirst and stamina figures
 * from a snapshot of the player. They collect shelf-life messages, apply one combined end-of-day
 * update with autosave, and run the daily events, writing their result straight into the flow.
 * They then check for a beast attack and assemble a blank-line-separated message before a final
 * autosave. Tool breakage and weather change are random events, and climbing only checks stamina.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.Weather
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random

class GameManager {
    /**
     * Seeded once from createInitialGameState(); most changes go through the update helpers, but
     * the rest actions also assign its value directly after the daily events run.
     */
    private val _gameState = MutableStateFlow(createInitialGameState())

    /**
     * Picks one equipped item at random, sets its durability to 0 and unequips it, returning
     * FAILURE without touching state when nothing qualifies.
     */
    private fun handleToolBreak(): ActionResult {
        val player = getCurrentPlayer()
        // Only TOOL and WEAPON categories can break here; other equipped categories are never
        // selected.
        val equippedTools = player.equippedItems.values.filter {
            it.item.category == com.belreria.generationisle.data.ItemCategory.TOOL ||
            it.item.category == com.belreria.generationisle.data.ItemCategory.WEAPON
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
                    stack.copy(item = stack.item.copy(durability = 0))
                } else {
                    stack
                }
            }

            val updatedEquipped = state.player.equippedItems.toMutableMap()
            // The slot is derived from the item's category rather than from the map key; given the
            // filter above, the else branch is never taken.
            val slot = when (randomTool.item.category) {
                com.belreria.generationisle.data.ItemCategory.TOOL -> EquipmentSlot.TOOL
                com.belreria.generationisle.data.ItemCategory.WEAPON -> EquipmentSlot.WEAPON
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
            com.belreria.generationisle.data.Weather.SUNNY -> "晴天"
            com.belreria.generationisle.data.Weather.CLOUDY -> "多云"
            com.belreria.generationisle.data.Weather.RAINY -> "雨天"
            com.belreria.generationisle.data.Weather.STORMY -> "暴风雨"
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
                hasUsedDailyRewardAd = false,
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

        // staminaChange is 0 because stamina was already set in state rather than adjusted by the
        // caller.
        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = finalMessage,
            staminaChange = 0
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
                hasUsedDailyRewardAd = false,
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
            staminaChange = 0
        )
    }

    /**
     * No state is modified here; stamina of exactly 15 succeeds, and the 15 is handed back in
     * staminaChange for the caller to apply.
     */
    private fun performClimbMountain(): ActionResult {
        val player = getCurrentPlayer()

        if (player.stamina >= 15) {
            return ActionResult(
                type = ActionResultType.SUCCESS,
                message = "你成功攀登到了山顶！壮丽的景色让你忘记了疲劳。",
                staminaChange = 15
            )
        } else {
            return ActionResult(
                type = ActionResultType.FAILURE,
                message = "体力不足，无法攀登山顶"
            )
        }
    }
}
