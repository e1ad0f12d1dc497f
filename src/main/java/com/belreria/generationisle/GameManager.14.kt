/*
 * Runs the survival game's dangerous moments: random beast attacks at night, player death, passing
 * items to the next generation, and revival through a rewarded ad. Each method reads the player
 * and game state through getCurrentPlayer and getCurrentState. It writes changes by passing
 * updateGameState a lambda that builds a new state with copy. Death handling comes first:
 * checkPlayerDeath yields a DeathResult, and its allowRevive and heir flags tell the caller
 * whether useReviveAd or watchAdForFullHeritage can follow. Beast attacks also fire the popup
 * callback, so a UI can show the event before the returned ActionResult is read.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.Heritage
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.Location
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect
import kotlin.random.Random

/**
 * 游戏管理器，管理游戏流程
 */
class GameManager {
    
    // 单例实例
    companion object {
        @Volatile
        private var INSTANCE: GameManager? = null
    }
    
    // 事件弹窗回调
    private var onEventPopupTriggered: ((String) -> Unit)? = null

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
        // A spear counts only while its durability is above zero; a null durability is read as 0,
        // so such a spear never counts.
        val hasIronSpear = player.backpack.any { it.item.id == "iron_spear" && (it.item.currentDurability ?: 0) > 0 }
        val hasBambooSpear = player.backpack.any { it.item.id == "bamboo_spear" && (it.item.currentDurability ?: 0) > 0 }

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
            val hunterActive = getCurrentState().hasUsedResourceBonusAd
            // The resource bonus ad doubles both drops, giving 2 raw meat and 2 hides instead of 1
            // each.
            val rawMeatAmount = if (hunterActive) 2 else 1
            val hideAmount = if (hunterActive) 2 else 1
            
            resultMessage += "幸运的是，你成功击退了它，获得了${rawMeatAmount}个生肉和${hideAmount}个兽皮。"
            
            // 如果使用过资源丰收效果，添加额外说明
            if (hunterActive) {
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
                    ItemDatabase.getItemById("raw_meat")!!.copy(hungerValue = 3), rawMeatAmount)
                // 添加兽皮（数量可能翻倍）
                newBackpack = addItemToInventory(newBackpack,
                    ItemDatabase.getItemById("hide")!!, hideAmount)

                // The backpack is built inside the update lambda by chaining addItemToInventory,
                // and the raw meat is added as a copy with hungerValue set to 3.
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
                itemsAcquired = acquiredItems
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
                statusChange = statusEffect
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
        // the heir path adds to totalGenerations, and only the final path sets hasGameEnded.
        if (!player.hasStatus(PlayerStatus.CHILD_BORN)) {
            // 终极死亡
            updateGameState { state ->
                state.copy(
                    hasGameEnded = true,
                    statistics = state.statistics.copy(totalDeaths = state.statistics.totalDeaths + 1)
                )
            }
            
            // allowRevive is read after the update, but neither update here touches
            // hasUsedReviveAd, so it reflects whether this generation has already revived.
            return DeathResult(
                isFinalDeath = true,
                hasHeir = false,
                message = "血脉断绝，${player.name}的故事就此结束。游戏结束。",
                allowRevive = !getCurrentState().hasUsedReviveAd,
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
                isFinalDeath = false,
                hasHeir = true,
                message = "${player.name}的一生结束了，但血脉将会延续。",
                allowRevive = !getCurrentState().hasUsedReviveAd,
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
            heirGeneration = player.generation,
            characterName = player.name,
            location = (location?.id ?: "beach"),
            items = heritageItems,
            survivalDays = player.dayCount,
            causeOfDeath = determineDeathCause(player)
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
            // both the player and the game state.
            val newPlayer = state.player.copy(
                health = 30, // 设置新的生命值
                statusEffects = clearedEffects,
                hasUsedReviveAd = true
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
            itemsAcquired = listOf("cooked_meat", "clean_water")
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
            heirGeneration = player.generation,
            characterName = player.name,
            location = (location?.id ?: "beach"),
            items = heritageItems,
            survivalDays = player.dayCount,
            causeOfDeath = determineDeathCause(player)
        )
    }
}
