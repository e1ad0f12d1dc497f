/*
 * Pairs an item with a quantity and an equipped flag, and every merge or split returns new copies
 * instead of changing this stack. stackWith relies on canStackWith before it adds quantities.
 */
package com.belreria.generationisle.data

/**
 * 物品堆叠数据类，用于存储物品及其数量
 */
data class ItemStack(
    val item: Item,
    val quantity: Int,
    val isEquipped: Boolean = false // 是否已装备
) {
    /**
     * 检查是否可以与另一个物品堆叠
     */
    fun canStackWith(other: ItemStack): Boolean {
        // 检查基本条件
        if (item.id != other.item.id || 
            item.stackRule == StackRule.NO_STACK || 
            isEquipped || other.isEquipped) {
            return false
        }

        // 检查保质期（对于有保质期的物品）
        if (item.shelfLife > 0) {
            // 如果天数不同，不能堆叠
            return item.daysRemaining == other.item.daysRemaining
        }

        return true
    }

    /**
     * 尝试与另一个物品堆叠
     * @return 如果成功堆叠返回新的堆叠，否则返回null
     */
    fun stackWith(other: ItemStack): ItemStack? {
        // Equipped stacks, non-stacking items and perishables with different days left never
        // merge.
        if (!canStackWith(other)) return null

        val totalQuantity = quantity + other.quantity
        // For example, 30 + 40 with a maxStack of 50 gives 70, so the result is null rather than a
        // partial merge.
        return if (totalQuantity <= item.stackRule.maxStack) {
            copy(quantity = totalQuantity)
        } else {
            null
        }
    }

    /**
     * 分离指定数量的物品
     * @return Pair<分离出的堆叠, 剩余堆叠>
     */
    fun split(amount: Int): Pair<ItemStack?, ItemStack?> {
        // Asking for the whole stack or more returns this stack as the split part, with nothing
        // left over.
        if (amount >= quantity) {
            return Pair(this, null)
        }
        // A zero or negative amount keeps everything as the remainder.
        if (amount <= 0) {
            return Pair(null, this)
        }
        return Pair(
            copy(quantity = amount),
            copy(quantity = quantity - amount)
        )
    }
    
    /**
     * 获取物品的显示名称，包括剩余天数
     */
    val displayName: String get() {
        val baseName = item.name
        // A perishable with 3 days left shows as name(3天).
        if (item.shelfLife > 0 && item.daysRemaining >= 0) {
            return "$baseName(${item.daysRemaining}天)"
        }
        return baseName
    }
}
