/*
 * Holds one game session's entire state as an immutable value, and answers queries about it by
 * reading its own fields or delegating to the nested player. Changes are made by building new
 * instances with `copy`, as `createSnapshot` does, so callers must keep the returned state.
 * Storage, event, ad and backpack queries read only fields declared here.
 */
package com.belreria.generationisle.data

import java.util.UUID

/**
 * 游戏状态类
 */
data class GameState(
    val gameId: String = UUID.randomUUID().toString(),
    val version: String = "1.1.0",
    val createdTime: Long = System.currentTimeMillis(),
    val lastSaveTime: Long = System.currentTimeMillis(),
    val difficulty: GameDifficulty = GameDifficulty.NORMAL,
    val player: Player = Player(),
    val locations: Map<String, Location> = emptyMap(),
    val currentWeather: Weather = Weather.SUNNY,
    val weatherDaysRemaining: Int = 1,
    val raftProgress: RaftProgress = RaftProgress(),
    val storageBox: List<ItemStack> = emptyList(),
    val storageBoxCapacity: Int = 20, // 初始容量20个物品槽
    val hasStorageBox: Boolean = false, // 是否已建造储物箱
    val isGameCompleted: Boolean = false,
    val isGameOver: Boolean = false,
    val heritages: List<Heritage> = emptyList(),
    val hasUsedReviveAd: Boolean = false,
    val hasUsedDailyBlessingAd: Boolean = false,
    val hasUsedResourceBonusAd: Boolean = false,
    val pendingAdRewards: Map<String, Long> = emptyMap(),
    val activeEvents: List<String> = emptyList(),
    val eventCooldowns: Map<String, Int> = emptyMap(),
    val lastEventMessage: String = "",
    val hasSupplyDrop: Boolean = false,
    val supplyDropRewards: List<Pair<String, Int>> = emptyList(),
    val trapSetDay: Int = -1,
    val trapLocationId: String = "",
    val dailyAdBonusUsed: Boolean = false,
    val backpackExpansionCount: Int = 0,
    val isNightTime: Boolean = false,
    val dailyStaminaBase: Int = 100,
    val dontShowOutdoorRestWarning: Boolean = false,
    val dontShowStaminaWarning: Boolean = false,
    val usedRopeType: String = "",
    val isRaftBuildingUnlocked: Boolean = false,
    val dailyActionCounts: Map<String, Int> = emptyMap(),
    val hasUsedStaminaAd: Boolean = false,
    val lastStaminaRecovery: Int = 0,
    val pendingEvent: String? = null, // 待显示的事件弹窗
    val pendingStatus: PlayerStatus? = null, // 待显示的状态弹窗
    val statistics: GameStatistics = GameStatistics(),
    val settings: GameSettings = GameSettings()
) {

    // The constant is the only non-null value `currentState` can return: a game that is over but
    // not completed still yields null.
    companion object {
        const val COMPLETED = "completed"
    }

    /**
     * 游戏进程状态：通关后为 COMPLETED
     */
    val currentState: String?
        get() = if (isGameCompleted) COMPLETED else null

    /**
     * 检查游戏是否已结束（通关或游戏结束）
     */
    fun isGameFinished(): Boolean {
        // Any one of the three sources is enough to count as finished, so the top-level
        // `isGameOver` flag and the player's own game-over check are consulted independently.
        return isGameCompleted || isGameOver || player.isGameOver()
    }

    /**
     * 检查是否可以开始下一代
     */
    fun canStartNextGeneration(): Boolean {
        return player.canStartNextGeneration()
    }

    /**
     * 获取当前位置信息
     */
    val currentLocation: Location? get() {
        // Yields null when the player's location id is not a key in `locations`, for example with
        // the default empty map.
        return locations[player.currentLocation]
    }

    /**
     * 检查储物箱是否已建造
     */
    fun hasStorageBoxBuilt(): Boolean {
        return hasStorageBox
    }

    /**
     * 检查储物箱是否已满
     */
    fun isStorageBoxFull(): Boolean {
        // Compares the number of stacks, not item quantities, so 20 stacks holding one item each
        // is full while 19 large stacks is not.
        return storageBox.size >= storageBoxCapacity
    }

    /**
     * 获取储物箱中指定物品的数量
     */
    fun getStorageItemCount(itemId: String): Int {
        // Adds up every stack with a matching id, so an item split over several stacks is
        // totalled, and an absent item gives 0.
        return storageBox.filter { it.item.id == itemId }.sumOf { it.quantity }
    }

    /**
     * 检查是否可以扩充背包（最多扩充3次）
     */
    fun canExpandBackpack(): Boolean {
        // Counts 0, 1 and 2 allow another expansion and 3 or more do not; this check does not
        // raise the count itself.
        return backpackExpansionCount < 3
    }

    /**
     * 获取玩家背包和储物箱中指定物品的总数量
     */
    fun getTotalItemCount(itemId: String): Int {
        return player.getItemCount(itemId) + getStorageItemCount(itemId)
    }

    /**
     * 检查是否在新手保护期
     */
    fun isInNewbieProtection(): Boolean {
        return player.isInNewbieProtection()
    }

    /**
     * 获取天气图标
     */
    fun getWeatherIcon(): String {
        return when (currentWeather) {
            Weather.SUNNY -> "\u2600\ufe0f"
            Weather.CLOUDY -> "\u2600\ufe0f" // 多云也显示晴天图标
            Weather.RAINY -> "\ud83c\udf27\ufe0f"
            Weather.STORMY -> "\ud83c\udf27\ufe0f" // 暴风雨显示为下雨
        }
    }

    /**
     * 获取热旱状态图标
     */
    fun getDroughtIcon(): String {
        return "\ud83d\udd25"
    }

    /**
     * 检查是否有特定事件
     */
    fun hasActiveEvent(eventId: String): Boolean {
        return activeEvents.contains(eventId)
    }

    /**
     * 检查事件是否在冷却中
     */
    fun isEventOnCooldown(eventId: String): Boolean {
        // A missing key is read as 0, so an event never given a cooldown is not cooling down; zero
        // or negative values also count as ready.
        return (eventCooldowns[eventId] ?: 0) > 0
    }

    /**
     * 获取游戏进度描述
     */
    fun getProgressDescription(): String {
        // Branches are checked in order, so completion wins over game over, and both win over the
        // two death cases, which differ only in whether the player has the `CHILD_BORN` status.
        return when {
            isGameCompleted -> "游戏已通关！"
            isGameOver -> "游戏结束"
            player.isDead && !player.hasStatus(PlayerStatus.CHILD_BORN) -> "血脉断绝"
            player.isDead && player.hasStatus(PlayerStatus.CHILD_BORN) -> "准备传承"
            else -> "进行中"
        }
    }

    /**
     * 创建数据快照（更新保存时间）
     */
    fun createSnapshot(): GameState {
        // Every other field carries over unchanged from this instance, which is left as it was.
        return copy(
            lastSaveTime = System.currentTimeMillis()
        )
    }
}
