package com.belreria.generationisle.data

// Inventory Stack Rules
enum class StackRule(val maxStack: Int) {
    NO_STACK(1),        // Each item unique
    FOOD_STACK(10),     // Food items stack to 10
    RESOURCE_STACK(50)  // Resources stack to 50
}
