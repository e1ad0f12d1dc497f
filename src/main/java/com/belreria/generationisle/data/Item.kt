/*
 * Immutable item value whose durability and shelf-life fields drive every state change. use,
 * repair and passDay return a modified copy, or the same instance in the cases they skip. A
 * maxDurability of 0 turns durability off, and a shelfLife of zero or below turns spoilage off, so
 * isBroken, isExpired and both status strings check those switches first. The two status
 * properties share one order: broken, then expired, then durability count, then days left. They
 * differ only in how the shelf-life text is worded.
 */
package com.belreria.generationisle.data

data class Item(
    val id: String,
    val name: String,
    val icon: String,
    val category: ItemCategory,
    val description: String,
    val stackRule: StackRule,
    // 物品属性
    val maxDurability: Int = 0, // 0表示无耐久度(材料)
    val currentDurability: Int = 0,
    val useEffect: ItemEffect? = null,
    val shelfLife: Int = -1, // 保质期（天数，-1表示无保质期）
    val daysRemaining: Int = -1, // 剩余保质期天数（0表示腐烂）
    val requiredFacility: String = "", // 需要的设施
    val staminaCost: Int = 0, // 体力消耗
    val materials: List<MaterialRequirement> = emptyList(), // 制作材料需求
    val facilityEffect: String = "", // 设施效果描述
    val unlockRecipes: List<String> = emptyList(), // 解锁的配方ID列表
    val isEquippable: Boolean = false, // 是否可装备
    val isConsumable: Boolean = false, // 是否可消耗
    val isCraftable: Boolean = false,   // 是否可制作
    val value: Int = 0                  // 物品价值
) {
    // 物品是否损坏
    fun isBroken(): Boolean {
        return maxDurability > 0 && currentDurability <= 0
    }
    
    // 物品是否过期
    fun isExpired(): Boolean {
        return shelfLife > 0 && daysRemaining <= 0
    }
    
    // 耐久度百分比
    fun getDurabilityPercentage(): Float {
        return if (maxDurability > 0) {
            currentDurability.toFloat() / maxDurability.toFloat()
        } else {
            // Items without durability report as fully intact, so a bar based on this shows 100%
            // for materials.
            1f
        }
    }
    
    // 使用物品（减少耐久度）
    fun use(): Item {
        return if (maxDurability > 0) {
            // The result is clamped at 0. For example, 1/5 becomes 0/5 and isBroken then turns
            // true; using it again keeps it at 0/5.
            copy(currentDurability = (currentDurability - 1).coerceAtLeast(0))
        } else {
            this
        }
    }
    
    // 修理物品
    fun repair(amount: Int): Item {
        return if (maxDurability > 0) {
            // The result is capped at maxDurability. For example, 3/5 repaired by 4 gives 5/5.
            copy(currentDurability = (currentDurability + amount).coerceAtMost(maxDurability))
        } else {
            this
        }
    }
    
    // 过一天（减少保质期）
    fun passDay(): Item {
        // The count stops at 0, so once an item has spoiled, later days leave it expired and
        // unchanged.
        return if (shelfLife > 0 && daysRemaining > 0) {
            copy(daysRemaining = daysRemaining - 1)
        } else {
            this
        }
    }
    
    // 获取物品状态描述
    val statusDescription: String get() {
        return when {
            isBroken() -> "已损坏"
            isExpired() -> "已过期"
            maxDurability > 0 -> "耐久度: $currentDurability/$maxDurability"
            shelfLife > 0 && daysRemaining >= 0 -> "剩余: ${daysRemaining}天"
            else -> ""
        }
    }
    
    // 获取详细状态描述（包含过期状态）
    val detailedStatusDescription: String get() {
        return when {
            isBroken() -> "已损坏"
            isExpired() -> "已过期"
            maxDurability > 0 -> "耐久度: $currentDurability/$maxDurability"
            shelfLife > 0 && daysRemaining >= 0 -> when (daysRemaining) {
                0 -> "今天过期"
                1 -> "明天过期"
                else -> "剩余: ${daysRemaining}天"
            }
            else -> ""
        }
    }
}
