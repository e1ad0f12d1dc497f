package com.belreria.generationisle.data

/**
 * 游戏统计数据
 */
data class GameStatistics(
    val totalPlayTime: Long = 0L, // 总游戏时间
    val totalGenerations: Int = 1, // 总世代数
    val totalDeaths: Int = 0, // 总死亡数
    val totalItemsCrafted: Int = 0, // 总制造物品数
    val totalActionsPerformed: Int = 0, // 总行动次数
    val totalAdsWatched: Int = 0, // 总广告观看次数
    val maxSurvivalDays: Int = 0, // 最长生存天数
    val firstCompletionTime: Long = 0L, // 首次完成时间
)
