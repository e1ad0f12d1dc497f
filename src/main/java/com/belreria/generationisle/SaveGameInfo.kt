package com.belreria.generationisle

/**
 * 存档信息数据类
 * 用于在UI中显示存档详情
 */
data class SaveGameInfo(
    val playerName: String,
    val generation: Int,
    val dayCount: Int,
    val currentLocation: String,
    val lastSaveTime: Long,
    val progressDescription: String
)
