package com.belreria.generationisle

import com.belreria.generationisle.data.Heritage

/**
 * 死亡结果数据类
 */
data class DeathResult(
    val isGameOver: Boolean,            // 是否游戏结束
    val canInherit: Boolean,            // 是否可以继承
    val deathMessage: String,           // 死亡消息
    val canUseReviveAd: Boolean,        // 是否可使用复活广告
    val heritage: Heritage?             // 遗产信息
)
