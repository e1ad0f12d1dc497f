/*
 * Two equipment slot kinds: one for tools, one for weapons.
 */
package com.belreria.generationisle.data

enum class EquipmentSlot {
    TOOL,
    WEAPON
}
