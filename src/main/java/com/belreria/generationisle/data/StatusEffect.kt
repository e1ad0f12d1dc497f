/*
 * Pairs a player status with remaining days, defaulting to -1, and severity.
 */
package com.belreria.generationisle.data

data class StatusEffect(
    val status: PlayerStatus,
    val remainingDays: Int = -1,
    val severity: Int = 1
)
