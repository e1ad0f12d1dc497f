/*
 * Resolves in-game events against the shared game state: the rope check when coming down from the
 * peak, random hazards while moving, and named special events such as a birth. Each handler reads
 * currentState or currentPlayer and changes state only through updateGameState, using copy
 * lambdas. It may also add items or statuses through the helper calls, then returns an
 * ActionResult for the caller to show. In every branch the state changes happen before the result
 * is built, so a returned ActionResult describes effects that are already applied. Popup keys
 * reach onEventPopupTriggered only when that callback is set.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.Location
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect
import kotlin.random.Random

class GameManager {

    /**
     * Optional listener that receives a short event key such as "rope_break" or "snake_bite".
     * Every call site uses ?.invoke, so while it is null the events still apply but no popup is
     * requested.
     */
    private var onEventPopupTriggered: ((String) -> Unit)? = null

    /**
     * 处理麻绳断裂的逻辑（下山时由判定触发）
     */
    private fun checkRopeBreakEvent(): ActionResult? {
        // An empty usedRopeType means no rope is in use, so the check returns null and no descent
        // result comes from here.
        val ropeType = currentState.usedRopeType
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
            currentPlayer.let { _ ->
                updateGameState { state ->
                    state.copy(
                        player = state.player.copy(
                            health = (state.player.health - 30).coerceAtLeast(0)
                        ),
                        usedRopeType = ""
                    )
                }
            }

            // 应用受伤状态
            applyStatusToPlayer(PlayerStatus.INJURED)

            // 弹窗提示
            onEventPopupTriggered?.invoke("rope_break")

            // 死亡时遗物留在山顶
            if (currentPlayer.health <= 0) {
                // Health is read after the update. A player at 25 ends at 0, not -5, and gets
                // FAILURE. A player at 40 ends at 10 and falls through to the RANDOM_EVENT result.
                return ActionResult(
                    type = ActionResultType.FAILURE,
                    message = "下山时${if (ropeType == "strong_rope") "结实的绳索" else "绳索"}突然断裂！" +
                            "你从悬崖上坠落，身受重伤不治身亡。你的遗物将留在山顶。",
                    healthChange = -30,
                    statusGained = PlayerStatus.INJURED
                )
            }

            return ActionResult(
                type = ActionResultType.RANDOM_EVENT,
                message = "下山时${if (ropeType == "strong_rope") "结实的绳索" else "绳索"}突然断裂！" +
                        "你从高处坠落，身受重伤。",
                healthChange = -30,
                statusGained = PlayerStatus.INJURED
            )
        }

        // 未断裂，安全下山，归还麻绳
        val ropeItem = when (ropeType) {
            "strong_rope" -> "结实的绳索"
            else -> "绳索"
        }

        // Only the intact path gives the rope back, as one unit of the same id. usedRopeType is
        // then cleared, so a later check returns null instead of handing the rope back twice.
        addItemToBackpack(ropeType, 1)
        updateGameState { it.copy(usedRopeType = "") }

        return ActionResult(
            type = ActionResultType.SUCCESS,
            message = "你安全地从山顶回到了山洞，${ropeItem}完好无损地回到了你的背包中。"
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
                ActionResult(ActionResultType.RANDOM_EVENT, "你被毒蛇咬伤了！毒液和伤口让你痛苦不堪！", healthChange = -20, statusGained = PlayerStatus.SICK)
            }
            "wild_animal" -> {
                // A spear counts only while its currentDurability is above 0; a player carrying
                // only worn-out spears is treated as unarmed.
                val hasWeapon = currentPlayer.backpack.any { 
                    (it.item.id == "iron_spear" || it.item.id == "bamboo_spear") && it.item.currentDurability > 0 
                }
                
                // 触发弹窗
                onEventPopupTriggered?.invoke("wild_animal")
                
                // Armed: no damage, and one raw_meat is added and also listed in acquiredItems.
                // Unarmed: INJURED plus a 20 health loss.
                if (hasWeapon) {
                    addItemToBackpack("raw_meat", 1)
                    ActionResult(
                        type = ActionResultType.RANDOM_EVENT,
                        message = "你遇到了野兽，但成功用武器驱赶了它，还获得了一些肉",
                        acquiredItems = listOf(ItemStack(ItemDatabase.getItemById("raw_meat")!!, 1))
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
                    ActionResult(ActionResultType.RANDOM_EVENT, "你遇到了野兽攻击！受到了严重伤害", healthChange = -20, statusGained = PlayerStatus.INJURED)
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
                ActionResult(ActionResultType.RANDOM_EVENT, "突然的落石砸中了你！", healthChange = -15, statusGained = PlayerStatus.INJURED)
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
                ActionResult(ActionResultType.RANDOM_EVENT, "洞穴突然坍塌！你被石块砸伤。", staminaChange = 15, healthChange = -20, statusGained = PlayerStatus.INJURED)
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
                ActionResult(ActionResultType.RANDOM_EVENT, "你在路上迷路了，消耗了额外的体力", staminaChange = 10)
            }
            "exhaustion" -> {
                updateGameState { state ->
                    state.copy(
                        player = state.player.copy(
                            stamina = (state.player.stamina - 5).coerceAtLeast(0)
                        )
                    )
                }
                ActionResult(ActionResultType.RANDOM_EVENT, "长途跋涉让你感到疲惫", staminaChange = 5)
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
        val player = currentPlayer
        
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
                 statusGained = PlayerStatus.CHILD_BORN
             )
        }
        
        return ActionResult(ActionResultType.FAILURE, "尚未到生产时间")
    }
}
