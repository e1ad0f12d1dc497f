package com.belreria.generationisle

/**
 * 资源提交结果
 */
data class SubmitResourceResult(
    val success: Boolean,
    val message: String
)
