/*
 * Holds one random event: name, text, probability, fitness change, optional status, and reward and
 * penalty lists of string-integer pairs.
 */
package com.belreria.generationisle.data

data class RandomEvent(
    val name: String,
    val description: String,
    val probability: Float,
    val fitnessChange: Int = 0,
    val statusEffect: PlayerStatus? = null,
    val itemRewards: List<Pair<String, Int>> = emptyList(),
    val penalties: List<Pair<String, Int>> = emptyList()
)
