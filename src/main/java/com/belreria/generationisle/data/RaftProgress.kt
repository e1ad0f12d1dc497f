package com.belreria.generationisle.data

data class RaftProgress(
    val hardwood: Int = 0,
    val strongRope: Int = 0,
    val waterproofCloth: Int = 0,
    val metalParts: Int = 0,
    val sturdyKeel: Int = 0
) {
    /**
     * Every material must reach its own target; a high total alone does not complete the raft.
     */
    val isComplete: Boolean
        get() = hardwood >= 100 && strongRope >= 50 && waterproofCloth >= 10 && metalParts >= 20 && sturdyKeel >= 1
    
    val progressPercentage: Float
        get() {
            // Targets sum to 181, so 90 collected units read as about 0.5.
            val total = 100 + 50 + 10 + 20 + 1 // Max possible values
            // Each count counts only up to its own target, so a surplus of one material does not
            // stand in for another.
            val current = minOf(hardwood, 100) + minOf(strongRope, 50) + minOf(waterproofCloth, 10) + minOf(metalParts, 20) + minOf(sturdyKeel, 1)
            return (current.toFloat() / total).coerceAtMost(1.0f)
        }
}
