package com.belreria.generationisle.data

/**
 * 游戏难度枚举
 */
enum class GameDifficulty {
    /**
     * Declared from most lenient to hardest, so ordinal grows with difficulty.
     */
    EASY,    // 宽松模式
    NORMAL,  // 普通模式
    HARD     // 困难模式
}
