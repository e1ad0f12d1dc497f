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
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.PlayerStatus

class GameManager {

/**
 * 执行攀爬山顶操作
 */
private fun performGoToPeak(): ActionResult {
    // 检查背包中是否有结实的绳索或普通绳索
    val hasStrongRope = currentPlayer.getItemCount("strong_rope") > 0
    // Strong rope takes priority over normal rope when both are held, and either one is enough to
    // pass the check below.
    val hasNormalRope = currentPlayer.getItemCount("rope") > 0
    
    if (!hasStrongRope && !hasNormalRope) {
        return ActionResult(
            type = ActionResultType.MISSING_TOOL,
            message = "需要绳索才能攀爬到山顶"
        )
    }
    
    // isFirstTime is read before any update, so a missing "peak" entry (null) also counts as a
    // first climb costing 10 stamina, while an already explored peak costs 5.
    val location = currentState.locations["peak"]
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
            player = gs.player.copy(currentLocationId = "peak"),
            locations = gs.locations.toMutableMap().apply { gs.locations["peak"]?.let { loc -> put("peak", loc.copy(isExplored = true)) } },
            lastUsedToolId = usedItemId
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
    val hasRope = currentPlayer.getItemCount("rope") > 0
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
    // itemsGained.
    val quantity = if (currentState.hasUsedResourceBonusAd) 4 else 2
    val bamboo = ItemDatabase.BAMBOO
    // The slot check runs before stamina is charged, so a full backpack returns FAILURE at no
    // cost. When required and available slots are equal, the check passes.
    val requiredSlots = calculateRequiredSlots(currentPlayer.backpack, bamboo, quantity)
    val availableSlots = currentPlayer.availableBackpackSlots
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
    val message = if (currentState.hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        itemsGained = listOf(ItemStack(ItemDatabase.BAMBOO, quantity)),
        staminaCost = 10
    )
}

/**
 * 执行寻找竹笋操作
 */
private fun performFindBambooShoots(): ActionResult {
    // Shoots yield 1, or 2 with the bonus flag. For example, needing 1 slot with 0 free returns
    // FAILURE.
    val quantity = if (currentState.hasUsedResourceBonusAd) 2 else 1
    val bambooShoot = ItemDatabase.BAMBOO_SHOOT
    val requiredSlots = calculateRequiredSlots(currentPlayer.backpack, bambooShoot, quantity)
    val availableSlots = currentPlayer.availableBackpackSlots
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
    val message = if (currentState.hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        itemsGained = listOf(ItemStack(ItemDatabase.BAMBOO_SHOOT, quantity)),
        staminaCost = 10
    )
}

/**
 * 执行挖掘黏土操作
 */
private fun performDigClay(): ActionResult {
    // Clay follows the same steps as bamboo: 2 units, or 4 with the bonus, checked against free
    // slots before 10 stamina is charged.
    val quantity = if (currentState.hasUsedResourceBonusAd) 4 else 2
    val clay = ItemDatabase.CLAY
    val requiredSlots = calculateRequiredSlots(currentPlayer.backpack, clay, quantity)
    val availableSlots = currentPlayer.availableBackpackSlots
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
    val message = if (currentState.hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        itemsGained = listOf(ItemStack(ItemDatabase.CLAY, quantity)),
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
    val effectivePlayer = currentPlayer
    // A player holding either status gets only the plain-water branch, so PREGNANT is never
    // re-applied to them here.
    val hasBeenPregnant = effectivePlayer.hasStatus(PlayerStatus.PREGNANT) ||
            effectivePlayer.hasStatus(PlayerStatus.CHILD_BORN)
    return if (!hasBeenPregnant) {
        // 首次饮用母子河水，获得怀孕状态
        applyStatusToPlayer(status = PlayerStatus.PREGNANT, days = 8)
        // Thirst rises by 10 but is capped at maxThirst, so thirst 95 with a max of 100 ends at
        // 100, not 105. hasDrunkRiverWater is set only in this branch.
        updateGameState { gs ->
            gs.copy(
                player = gs.player.copy(
                    thirst = minOf(a = gs.player.thirst + 10, b = gs.player.maxThirst),
                    hasDrunkRiverWater = true
                )
            )
        }
        ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你饮用了神秘的母子河水，感觉体内涌起一股暖流。你获得了传承的能力！\n\n状态效果：怀孕中(8天)\n" +
                    "- 饱腹消耗翻倍\n- 制造时有10%几率不消耗体力\n- 8天后子嗣诞生，获得传承资格",
            staminaCost = 5,
            statusApplied = PlayerStatus.PREGNANT
        )
    } else {
        // 已经怀孕或生育过的玩家再次饮用 - 普通河水
        updateGameState { gs ->
            gs.copy(player = gs.player.copy(thirst = minOf(a = gs.player.thirst + 10, b = gs.player.maxThirst)))
        }
        // statusApplied is left unset, so callers see no new status from this branch.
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
    val effectivePlayer = currentPlayer
    // The drought check comes first, before the slot and stamina checks, so a drought-affected
    // player loses nothing.
    if (effectivePlayer.hasStatus(PlayerStatus.DROUGHT_AFFECTED)) {
        return ActionResult(
            type = ActionResultType.FAILURE,
            message = "河流因为持续的干旱而干涸，你无法从这里获得任何水源。你需要等待干旱结束或寻找其他水源。"
        )
    }
    val quantity = if (currentState.hasUsedResourceBonusAd) 2 else 1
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
    val message = if (currentState.hasUsedResourceBonusAd) "$baseMessage（资源丰收效果：数量翻倍！）" else baseMessage
    // itemsGained reports ItemDatabase.DIRTY_WATER with the computed quantity, 1 or 2.
    return ActionResult(
        type = ActionResultType.SUCCESS,
        message = message,
        itemsGained = listOf(ItemStack(ItemDatabase.DIRTY_WATER, quantity)),
        staminaCost = 10
    )
}
}
