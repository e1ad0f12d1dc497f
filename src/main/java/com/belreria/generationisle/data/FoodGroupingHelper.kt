/*
 * Builds one display label for a list of item stacks, taking name and shelf life from the first
 * stack and summing quantities per remaining-days value in ascending order.
 */
package com.belreria.generationisle.data

/**
 * 食物分组显示工具 - 将食物按剩余保鲜天数分组整合显示
 */
object FoodGroupingHelper {

    /**
     * 获取分组后的显示名称
     * 例如：瓜（2天x3，4天x5） x8
     */
    fun getGroupedDisplayName(stacks: List<ItemStack>): String {
        // Empty input yields an empty label.
        if (stacks.isEmpty()) return ""

        val item = stacks.first().item
        // Items without positive shelf life show only their name, with no quantity.
        if (item.shelfLife <= 0) {
            return item.name
        }

        // 按剩余天数重新分组，合并相同天数的堆叠
        val groupedByRemainingDays = stacks
            .groupBy { it.item.daysRemaining }
            .toSortedMap()

        val totalQuantity = stacks.sumOf { it.quantity }

        // Example: stacks of 3 and 2 both at 4 days give name(4天) x5.
        if (groupedByRemainingDays.size == 1) {
            // 只有一组，简单显示
            val days = groupedByRemainingDays.keys.first()
            return "${item.name}(${days}天) x$totalQuantity"
        }

        val groups = groupedByRemainingDays.map { (days, items) ->
            "${days}天x${items.sumOf { it.quantity }}"
        }.joinToString("，")

        return "${item.name}（$groups） x$totalQuantity"
    }

}
