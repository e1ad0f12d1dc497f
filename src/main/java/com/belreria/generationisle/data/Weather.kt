/*
 * Enumerates four weather states, from sunny through stormy.
 */
package com.belreria.generationisle.data

enum class Weather {
    SUNNY,
    CLOUDY,
    RAINY,
    STORMY;
}
