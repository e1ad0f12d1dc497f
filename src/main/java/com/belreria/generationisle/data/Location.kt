/*
 * Describes a place: whether the player's inventory can unlock it, which actions the player sees
 * once shelter facilities are taken into account, and edits to facilities and relics. Each edit
 * returns a modified copy instead of changing this location.
 */
package com.belreria.generationisle.data

/**
 * 地点数据類
 *
 * @property relics 遗迹物品列表（标记为可获取的文物/遗迹）
 * @property sceneResourceId 场景图片资源ID（可选，默认为0表示使用默认背景）
 */
data class Location(
    val id: String,
    val name: String,
    val icon: String,
    val description: String,
    val isUnlocked: Boolean = false,
    val isExplored: Boolean = false,
    val unlockRequirement: String = "", // 解锁条件描述
    val unlockItemRequired: String? = null, // 解锁需要的物品
    val connectedLocations: List<String> = emptyList(),
    val actions: List<LocationAction> = emptyList(),
    val builtFacilities: List<String> = emptyList(), // 已建造的设施ID
    val relics: List<ItemStack> = emptyList(), // 可获取的遗迹/文物
    val sceneResourceId: Int = 0, // 场景图片资源ID（0表示使用默认背景）
    val isDefault: Boolean = false // 是否为初始地点
) {
    /**
     * 检查是否可以解锁此地点
     */
    fun canUnlock(player: Player): Boolean {
        // Only the count of the required item matters. With no required item, the location can
        // always be unlocked, whatever unlockRequirement says.
        return if (unlockItemRequired != null) {
            player.getItemCount(unlockItemRequired) > 0
        } else {
            true // 无需特殊物品
        }
    }
    
    /**
     * 根据已建造的设施更新可用操作
     */
    fun getAvailableActions(player: Player): List<LocationAction> {
        // An action with no isAvailable check counts as available. The list is made mutable so the
        // rest option can be swapped below.
        val actions = this.actions.filter { action ->
            action.isAvailable?.invoke(player) ?: true
        }.toMutableList()
        
        // 检查是否有住所功能的设施
        val shelterFacilities = listOf("campfire", "simple_shelter", "wooden_house", "stone_house")
        // Any single one of these IDs counts as shelter.
        val hasShelter = shelterFacilities.any { facilityId -> 
            hasFacility(facilityId)
        }
        
        // 移除"户外休息"
        actions.removeAll { it.id == "rest_outdoors" }
        
        // 有住所时添加"住所休息"，否则添加"户外休息"
        if (hasShelter) {
            // Exactly one rest action is appended, and it has zero duration.
            actions.add(
                LocationAction(
                    id = "rest_in_shelter",
                    name = "庇护所休息",
                    description = "在安全的庇护所中休息，体力完全恢复",
                    durationMinutes = 0
                )
            )
        } else {
            // The outdoor rest is re-added after being removed, so it always ends up last.
            actions.add(
                LocationAction(
                    id = "rest_outdoors",
                    name = "野外休息",
                    description = "在野外休息，体力恢复至50%，但可能遇到危险",
                    durationMinutes = 0
                )
            )
        }
        
        return actions
    }
    
    /**
     * 检查是否有某个设施
     */
    fun hasFacility(facilityId: String): Boolean {
        return builtFacilities.contains(facilityId)
    }
    
    /**
     * 添加设施
     */
    fun addFacility(facilityId: String): Location {
        // This method never adds a duplicate. An already built facility returns the same instance.
        return if (hasFacility(facilityId)) {
            this
        } else {
            copy(builtFacilities = builtFacilities + facilityId)
        }
    }
    
    /**
     * 添加遗迹/文物
     */
    fun addRelic(relic: ItemStack): Location {
        // Relics may repeat, since each call appends another entry.
        return copy(relics = relics + relic)
    }
    
    /**
     * 移除遗迹/文物（收集后）
     */
    fun removeRelic(relicIndex: Int): Location {
        // An out-of-range or negative index returns this location unchanged instead of throwing.
        return if (relicIndex in relics.indices) {
            copy(relics = relics.toMutableList().apply {
                removeAt(relicIndex)
            })
        } else {
            this
        }
    }
    
    /**
     * 检查是否有可获取的遗迹
     */
    fun hasRelics(): Boolean {
        return relics.isNotEmpty()
    }
}
