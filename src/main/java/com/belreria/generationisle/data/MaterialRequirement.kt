package com.belreria.generationisle.data

// 材料需求
data class MaterialRequirement(
    val itemId: String,
    val quantity: Int
)
