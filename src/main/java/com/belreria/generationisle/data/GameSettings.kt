package com.belreria.generationisle.data

/**
 * 游戏设置
 */
data class GameSettings(
    val soundEnabled: Boolean = true, // 音效开关
    val musicEnabled: Boolean = true, // 音乐开关
    val autoSaveEnabled: Boolean = true, // 自动保存
    val showTutorial: Boolean = true, // 显示新手教程
    val language: String = "zh-CN" // 语言设置，默认简体中文
)
