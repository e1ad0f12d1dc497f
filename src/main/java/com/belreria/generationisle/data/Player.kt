/*
 * Holds one survivor's stats, status effects, backpack and equipment as an immutable data class,
 * with queries that derive values from them. Nearly every status-based query goes through
 * hasStatus, which scans statusEffects. The priority order, descriptions, consumption multipliers
 * and stamina recovery all build on that scan. The backpack and equipment queries only read the
 * list and the map. Because every field is a val, any change means making a new instance with
 * copy. Death, game over and moving to the next generation combine health, isAlive and the
 * CHILD_BORN status.
 */
package com.belreria.generationisle.data

data class Player(
    val name: String = "愚公",
    val generation: Int = 1,
    val dayCount: Int = 1,
    val health: Int = 100,
    val maxHealth: Int = 100,
    val hunger: Int = 100,
    val maxHunger: Int = 100,
    val thirst: Int = 100,
    val maxThirst: Int = 100,
    val stamina: Int = 100,
    val maxStamina: Int = 500,
    val statusEffects: List<StatusEffect> = emptyList(),
    val backpack: List<ItemStack> = emptyList(),
    val backpackCapacity: Int = 15,
    val equippedItems: Map<EquipmentSlot, ItemStack> = emptyMap(),
    val currentLocation: String = "beach",
    val hasPregnancyAccess: Boolean = false,
    val canRevive: Boolean = true,
    val newbieProtectionDays: Int = 3,
    val totalStaminaSpent: Int = 0,  // 累计消耗体力
    val isAlive: Boolean = true
) {
    // 状态效果相关方法
    fun hasStatus(status: PlayerStatus): Boolean {
        // Linear scan: any matching entry counts, whatever its remainingDays, so an effect at zero
        // days still reports as present.
        return statusEffects.any { it.status == status }
    }
    
    /**
     * This is just the negation of hasStatus, so duplicates are kept out only where callers check
     * it before adding.
     */
    fun canAddStatus(status: PlayerStatus): Boolean {
        // 同一状态不可重复添加
        return !hasStatus(status)
    }
    
    fun getPrimaryStatus(): PlayerStatus {
        // 按优先级返回主要状态
        return when {
            // The first match wins, e.g. a player with both SICK and ENERGETIC gets SICK.
            // EXHAUSTED, FATIGUE and AGING have no branch, so a player with only those statuses
            // gets HEALTHY.
            hasStatus(PlayerStatus.CHILD_BORN) -> PlayerStatus.CHILD_BORN
            hasStatus(PlayerStatus.INHERITED_WISDOM) -> PlayerStatus.INHERITED_WISDOM
            hasStatus(PlayerStatus.ANCESTRAL_REVELATION) -> PlayerStatus.ANCESTRAL_REVELATION
            hasStatus(PlayerStatus.PREGNANT) -> PlayerStatus.PREGNANT
            hasStatus(PlayerStatus.SICK) -> PlayerStatus.SICK
            hasStatus(PlayerStatus.INJURED) -> PlayerStatus.INJURED
            hasStatus(PlayerStatus.ENERGETIC) -> PlayerStatus.ENERGETIC
            hasStatus(PlayerStatus.NIGHTMARE) -> PlayerStatus.NIGHTMARE
            hasStatus(PlayerStatus.DROUGHT_AFFECTED) -> PlayerStatus.DROUGHT_AFFECTED
            else -> PlayerStatus.HEALTHY
        }
    }
    
    fun getStatusDescription(): String {
        // Lists every active status in this fixed order, not in list order. Each status appears at
        // most once even if statusEffects holds duplicates.
        val activeStatuses = mutableListOf<String>()
        
        if (hasStatus(PlayerStatus.CHILD_BORN)) activeStatuses.add("子嗣已诞生")
        if (hasStatus(PlayerStatus.INHERITED_WISDOM)) activeStatuses.add("传承的智慧")
        if (hasStatus(PlayerStatus.ANCESTRAL_REVELATION)) activeStatuses.add("先祖的启示")
        if (hasStatus(PlayerStatus.PREGNANT)) activeStatuses.add("怀孕中")
        if (hasStatus(PlayerStatus.SICK)) activeStatuses.add("生病")
        if (hasStatus(PlayerStatus.INJURED)) activeStatuses.add("受伤")
        if (hasStatus(PlayerStatus.EXHAUSTED)) activeStatuses.add("精疲力竭")
        if (hasStatus(PlayerStatus.ENERGETIC)) activeStatuses.add("精力充沛")
        if (hasStatus(PlayerStatus.NIGHTMARE)) activeStatuses.add("噩梦")
        if (hasStatus(PlayerStatus.DROUGHT_AFFECTED)) activeStatuses.add("干旱")
        if (hasStatus(PlayerStatus.FATIGUE)) activeStatuses.add("疲劳")
        if (hasStatus(PlayerStatus.AGING)) activeStatuses.add("衰老")
        
        return if (activeStatuses.isEmpty()) "健康" else activeStatuses.joinToString("、")
    }
    
    fun getDetailedStatusDescription(): String {
        // Unlike getStatusDescription, this follows the order of statusEffects, so duplicate
        // entries are shown twice and each can show its own duration.
        val activeEffects = mutableListOf<String>()
        
        // 显示基础状态（饥饿和口渴）
        if (hunger <= 0) activeEffects.add("饥饿")
        if (thirst <= 0) activeEffects.add("口渴")
        
        // 显示状态效果
        statusEffects.forEach { effect ->
            val statusName = when (effect.status) {
                PlayerStatus.CHILD_BORN -> "子嗣已诞生"
                PlayerStatus.INHERITED_WISDOM -> "传承的智慧"
                PlayerStatus.ANCESTRAL_REVELATION -> "先祖的启示"
                PlayerStatus.PREGNANT -> "怀孕中"
                PlayerStatus.SICK -> "生病"
                PlayerStatus.INJURED -> "受伤"
                PlayerStatus.EXHAUSTED -> "精疲力竭"
                PlayerStatus.ENERGETIC -> "精力充沛"
                PlayerStatus.NIGHTMARE -> "噩梦"
                PlayerStatus.DROUGHT_AFFECTED -> "干旱"
                PlayerStatus.FATIGUE -> "疲劳"
                PlayerStatus.AGING -> "衰老"
                // return@forEach skips only this effect, like continue. Because this when has no
                // else, a new PlayerStatus value needs a branch here for the file to compile.
                PlayerStatus.HEALTHY -> return@forEach // 跳过健康状态
            }
            
            // 添加持续时间信息（如果有）
            val statusWithDuration = if (effect.remainingDays > 0) {
                "$statusName(${effect.remainingDays}天)"
            } else {
                // A remainingDays of zero or below shows the bare name; SICK with 3 days shows as
                // 生病(3天).
                statusName
            }
            
            activeEffects.add(statusWithDuration)
        }
        
        return if (activeEffects.isEmpty()) "健康" else activeEffects.joinToString("、")
    }
    

    
    // 体力上限获取
    val effectiveMaxStamina: Int get() {
        // A constant that does not depend on the maxStamina field or on any status.
        return 500
    }
    
    // 当前体力获取
    fun getEffectiveCurrentStamina(): Int {
        // Caps stamina from above only, e.g. 620 becomes 500, while a negative value passes
        // through unchanged.
        return stamina.coerceAtMost(effectiveMaxStamina)
    }

    
    // 消耗修正方法
    
    val hungerConsumptionMultiplier: Float get() {
        var multiplier = 1.0f
        if (hasStatus(PlayerStatus.SICK)) multiplier *= 2.0f
        // The order matters: SICK doubles first and PREGNANT then adds 1, so both together give
        // 3.0 and PREGNANT alone gives 2.0.
        if (hasStatus(PlayerStatus.PREGNANT)) multiplier += 1.0f
        return multiplier
    }
    
    val thirstConsumptionMultiplier: Float get() {
        var multiplier = 1.0f
        if (hasStatus(PlayerStatus.SICK)) multiplier *= 2.0f
        return multiplier
    }
    
    val staminaConsumptionMultiplier: Float get() {
        var multiplier = 1.0f
        if (hasStatus(PlayerStatus.EXHAUSTED)) multiplier *= 2.0f
        return multiplier
    }
    
    val dailyStaminaRecovery: Int get() {
        // 基础恢复：100点
        var baseRecovery = 100
        
        // 如果有"受伤"状态，每日体力恢复上限变成80
        if (hasStatus(PlayerStatus.INJURED)) {
            // INJURED replaces the base instead of subtracting from it, so the later adjustments
            // start from 80.
            baseRecovery = 80
        }
        
        // 独立减免状态，都会在基础值的基础上减去一定值
        if (hasStatus(PlayerStatus.FATIGUE)) {
            baseRecovery -= 20  // 疲劳减免20点
        }
        if (hasStatus(PlayerStatus.AGING)) {
            baseRecovery -= 40  // 衰老减免40点
        }
        
        // 如果有"精力充沛"状态，每日额外恢复20点
        if (hasStatus(PlayerStatus.ENERGETIC)) {
            baseRecovery += 20
        }
        
        // Example: INJURED, FATIGUE and AGING give 80-20-40 = 20, and adding ENERGETIC makes it
        // 40.
        return baseRecovery.coerceAtLeast(10) // 最低恢复10点
    }
    
    // 获取独立状态减免的恢复值
    fun getDailyStaminaRecoveryReduction(): Int {
        // Returns 0, 10, 30 or 40. This is computed on its own and is not used by
        // dailyStaminaRecovery.
        var reduction = 0
        
        if (hasStatus(PlayerStatus.FATIGUE)) {
            reduction += 10
        }
        if (hasStatus(PlayerStatus.AGING)) {
            reduction += 30
        }
        
        return reduction
    }
    
    // 获取是否有额外消耗概率
    val hasExtraStaminaCostChance: Boolean get() {
        // 只有衰老状态有额外消耗概率
        return hasStatus(PlayerStatus.AGING)
    }
    

    
    // 新手保护相关方法
    fun isInNewbieProtection(): Boolean {
        // A count of zero or below means no protection.
        return newbieProtectionDays > 0
    }
    
    // 背包管理方法
    fun isBackpackFull(): Boolean {
        // Counts stacks, not item quantities, and also reports full when the list has more stacks
        // than the capacity.
        return backpack.size >= backpackCapacity
    }
    
    val availableBackpackSlots: Int get() {
        // With 17 stacks and a capacity of 15 this gives 0 rather than -2.
        return (backpackCapacity - backpack.size).coerceAtLeast(0)
    }
    
    fun getItemCount(itemId: String): Int {
        // Adds quantities across every stack with this id, so split stacks are summed; it gives 0
        // when none exist.
        return backpack.filter { it.item.id == itemId }.sumOf { it.quantity }
    }
    
    fun getItemCount(itemId: String, includeEquipped: Boolean): Int {
        return if (includeEquipped) {
            backpack.filter { it.item.id == itemId }.sumOf { it.quantity }
        } else {
            // Only stacks flagged isEquipped are excluded; the equippedItems map is not consulted,
            // and passing true matches the one-argument overload.
            backpack.filter { it.item.id == itemId && !it.isEquipped }.sumOf { it.quantity }
        }
    }
    
    // 装备相关方法
    fun hasEquippedItem(slot: EquipmentSlot): Boolean {
        // Checks only that the slot key exists in the map.
        return equippedItems.containsKey(slot)
    }
    
    fun getEquippedItem(slot: EquipmentSlot): ItemStack? {
        return equippedItems[slot]
    }
    
    // 体力消耗方法
    fun canPerformAction(staminaCost: Int): Boolean {
        // Compares against raw stamina, not the capped effective value, so stamina above 500 can
        // pay for costs that the effective value could not.
        return stamina >= staminaCost && isAlive
    }
    
    // 生存相关方法
    fun willLoseHealthFromHungerThirst(): Boolean {
        return hunger <= 0 || thirst <= 0
    }
    
    val isDead: Boolean get() {
        // Either health at or below 0 or a cleared isAlive flag counts as dead.
        return health <= 0 || !isAlive
    }
    
    fun canStartNextGeneration(): Boolean {
        return hasStatus(PlayerStatus.CHILD_BORN) && isDead
    }
    
    // 时间相关方法
    fun isNightTime(dailyStaminaBase: Int = 100): Boolean {
        // 体力低于每日基础体力的一半时视为夜晚
        return stamina < (dailyStaminaBase / 2f)
    }
    
    fun isGameOver(): Boolean {
        // Together with canStartNextGeneration, this splits death into two cases. A dead player
        // with CHILD_BORN can start the next generation, and one without it means game over. A
        // living player gets false from both.
        return isDead && !hasStatus(PlayerStatus.CHILD_BORN)
    }
}
