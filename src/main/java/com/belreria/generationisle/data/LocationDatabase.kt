/*
 * Holds the seven island locations as ready-built Location values and serves them through three
 * lookup functions. Each location carries its actions. Each action lists base rewards, optional
 * reward lists keyed by tool id, and optional random events. The river's drink action also checks
 * the player's statuses before it is offered. getAllLocations is the only place the properties are
 * gathered, and the other two functions read from it, so a new location must be added both as a
 * property and as a pair in that map. connectedLocations entries are plain id strings that nothing
 * here checks, so each must match a key in that map to resolve.
 */
package com.belreria.generationisle.data

import com.belreria.generationisle.R

/**
 * Fixed catalogue of the seven island locations, created once when the object is first accessed.
 * Each location's id is its key in getAllLocations and the string other locations list in
 * connectedLocations. Action ids are unique only within one location: rest_outdoors appears in all
 * seven, so finding an action by id also needs its location. Rewards, recipes and tool outputs are
 * item id to quantity pairs, and event probabilities are fractions, so 0.05f is a 5% chance and
 * 0.2f is 20%. Only the beach is marked as default, and only the peak declares an
 * unlockItemRequired and unlockRequirement.
 */
object LocationDatabase {
    
    // 海滩
    val BEACH = Location(
        id = "beach",
        name = "海滩",
        icon = "🏖️",
        description = "你醒来的地方，海浪轻拍着沙滩",
        isUnlocked = true,
        isDefault = true,
        connectedLocations = listOf("jungle"),
        actions = listOf(
            LocationAction(
                id = "search_driftwood",
                name = "搜寻漂流物",
                description = "在海滩上搜寻有用的物品",
                durationMinutes = 10,
                itemRewards = listOf(
                    "wood" to 1,
                    "stone" to 1
                )
            ),
            LocationAction(
                id = "find_stones",
                name = "寻找石头",
                description = "在海滩上寻找石头",
                durationMinutes = 5,
                itemRewards = listOf(
                    "stone" to 2
                )
            ),
            LocationAction(
                id = "check_raft",
                name = "建造木船",
                description = "查看木船建造进度或提交资源",
                durationMinutes = 0
            ),
            LocationAction(
                id = "rest_outdoors",
                name = "野外休息",
                description = "在野外休息，体力恢复至50%，但可能遇到危险",
                durationMinutes = 0
            )
        ),
        sceneResourceId = R.drawable.bg_beach_day
    )
    
    // 丛林
    val JUNGLE = Location(
        id = "jungle",
        name = "丛林",
        icon = "🌳",
        description = "茂密的丛林，充满了资源和危险",
        isUnlocked = true,
        isDefault = false,
        connectedLocations = listOf("beach", "cave", "bamboo", "swamp"),
        actions = listOf(
            LocationAction(
                id = "chop_trees",
                name = "砍伐树木",
                description = "砍伐树木获得木材和藤蔓",
                durationMinutes = 15,
                itemRewards = listOf(
                    "wood" to 1,
                    "vine" to 1
                ),
                toolRecipes = mapOf(
                    "stone_axe" to listOf(
                        "wood" to 3,
                        "vine" to 2
                    ),
                    "iron_axe" to listOf(
                        "wood" to 5,
                        "vine" to 3
                    )
                ),
                randomEvents = listOf(
                    RandomEvent(
                        name = "获得树脂",
                        description = "你在砍伐时发现了一些珍贵的树脂",
                        probability = 0.2f,
                        itemRewards = listOf("resin" to 1)
                    ),
                    RandomEvent(
                        name = "毒蛇咬伤",
                        description = "你被毒蛇咬伤了！",
                        probability = 0.05f,
                        fitnessChange = -10,
                        statusEffect = PlayerStatus.SICK
                    )
                )
            ),
            LocationAction(
                id = "gather_berries",
                name = "采集浆果",
                description = "采集野生浆果",
                durationMinutes = 10,
                itemRewards = listOf("berry" to 2),
                randomEvents = listOf(
                    RandomEvent(
                        name = "毒蛇咬伤",
                        description = "你被毒蛇咬伤了！",
                        probability = 0.05f,
                        fitnessChange = -10,
                        statusEffect = PlayerStatus.SICK
                    )
                )
            ),
            LocationAction(
                id = "trap_action",
                name = "设置陷阱",
                description = "设置陷阱捕获动物 (次日回收)",
                durationMinutes = 20,
                itemRewards = listOf(
                    "raw_meat" to 1,
                    "hide" to 1
                )
            ),
            LocationAction(
                id = "rest_outdoors",
                name = "野外休息",
                description = "在野外休息，体力恢复至50%，但可能遇到危险",
                durationMinutes = 0
            )
        ),
        sceneResourceId = R.drawable.bg_jungle_day
    )
    
    // 山洞
    val CAVE = Location(
        id = "cave",
        name = "山洞",
        icon = "🕳️",
        description = "阴暗的山洞，蕴藏着矿物资源",
        isUnlocked = false,
        isDefault = false,
        connectedLocations = listOf("jungle"),
        actions = listOf(
            LocationAction(
                id = "mine_stone",
                name = "采掘矿石",
                description = "开采石头和硝石",
                durationMinutes = 15,
                itemRewards = listOf(
                    "stone" to 2,
                    "saltpeter" to 1
                ),
                toolRecipes = mapOf(
                    "stone_pickaxe" to listOf(
                        "stone" to 4,
                        "saltpeter" to 2
                    ),
                    "iron_pickaxe" to listOf(
                        "stone" to 6,
                        "saltpeter" to 3
                    )
                ),
                randomEvents = listOf(
                    RandomEvent(
                        name = "落石",
                        description = "突然的落石砸中了你！",
                        probability = 0.05f,
                        fitnessChange = -15,
                        statusEffect = PlayerStatus.INJURED
                    )
                )
            ),
            LocationAction(
                id = "go_to_peak",
                name = "前往山顶",
                description = "攀登到山顶，需要绳索或结实的绳索和大量体力",
                durationMinutes = 20,
                itemRewards = emptyList(),
                randomEvents = listOf(
                    RandomEvent(
                        name = "攀登困难",
                        description = "攀登过程中遇到困难，消耗了额外的体力",
                        probability = 0.2f
                    )
                )
            ),
            LocationAction(
                id = "rest_outdoors",
                name = "野外休息",
                description = "在野外休息，体力恢复至50%，但可能遇到危险",
                durationMinutes = 0
            )
        )
    )
    
    // 竹林
    val BAMBOO = Location(
        id = "bamboo",
        name = "竹林",
        icon = "🎋",
        description = "高大的竹林，竹子是制作武器的好材料",
        isUnlocked = false,
        isDefault = false,
        connectedLocations = listOf("jungle", "river"),
        actions = listOf(
            LocationAction(
                id = "chop_bamboo",
                name = "砍伐竹子",
                description = "砍伐竹子制作武器",
                durationMinutes = 15,
                itemRewards = listOf(
                    "bamboo" to 2
                ),
                toolRecipes = mapOf(
                    "stone_axe" to listOf(
                        "bamboo" to 4
                    ),
                    "iron_axe" to listOf(
                        "bamboo" to 6
                    )
                )
            ),
            LocationAction(
                id = "find_bamboo_shoots",
                name = "寻找竹笋",
                description = "寻找可食用的竹笋",
                durationMinutes = 10,
                itemRewards = listOf("bamboo_shoot" to 1),
                randomEvents = listOf(
                    RandomEvent(
                        name = "毒蛇咬伤",
                        description = "你被毒蛇咬伤了！",
                        probability = 0.05f,
                        fitnessChange = -10,
                        statusEffect = PlayerStatus.SICK
                    )
                )
            ),
            LocationAction(
                id = "rest_outdoors",
                name = "野外休息",
                description = "在野外休息，体力恢复至50%，但可能遇到危险",
                durationMinutes = 0
            )
        )
    )
    
    // 沼泽
    val SWAMP = Location(
        id = "swamp",
        name = "沼泽",
        icon = "🌿",
        description = "潮湿的沼泽地，可以挖掘黏土",
        isUnlocked = false,
        isDefault = false,
        connectedLocations = listOf("jungle"),
        actions = listOf(
            LocationAction(
                id = "dig_clay",
                name = "挖掘黏土",
                description = "挖掘制作熔炉用的黏土",
                durationMinutes = 15,
                itemRewards = listOf(
                    "clay" to 2
                ),
                toolRecipes = mapOf(
                    "stone_pickaxe" to listOf(
                        "clay" to 4
                    ),
                    "iron_pickaxe" to listOf(
                        "clay" to 6
                    )
                ),
                randomEvents = listOf(
                    RandomEvent(
                        name = "毒蛇咬伤",
                        description = "你被毒蛇咬伤了！",
                        probability = 0.05f,
                        fitnessChange = -10,
                        statusEffect = PlayerStatus.SICK
                    )
                )
            ),
            LocationAction(
                id = "gather_herbs",
                name = "采集草药",
                description = "在沼泽中寻找有用的草药",
                durationMinutes = 10,
                itemRewards = listOf("herb" to 1),
                randomEvents = listOf(
                    RandomEvent(
                        name = "毒蛇咬伤",
                        description = "你被毒蛇咬伤了！",
                        probability = 0.05f,
                        fitnessChange = -10,
                        statusEffect = PlayerStatus.SICK
                    )
                )
            ),
            LocationAction(
                id = "rest_outdoors",
                name = "野外休息",
                description = "在野外休息，体力恢复至50%，但可能遇到危险",
                durationMinutes = 0
            )
        )
    )
    
    // 母子河
    val RIVER = Location(
        id = "river",
        name = "母子河",
        icon = "🌊",
        description = "神秘的河流，传说饮用河水能获得传承能力",
        isUnlocked = false,
        isDefault = false,
        connectedLocations = listOf("bamboo"),
        actions = listOf(
            LocationAction(
                id = "drink_river_water",
                name = "饮用河水",
                description = "饮用神秘的河水 (每代人仅限一次)",
                durationMinutes = 5,
                isAvailable = { player ->
                    !player.hasStatus(PlayerStatus.PREGNANT) && 
                    !player.hasStatus(PlayerStatus.CHILD_BORN)
                }
            ),
            LocationAction(
                id = "collect_clean_water",
                name = "直接取水",
                description = "从河中收集脏水，需要净化后才能安全饮用",
                durationMinutes = 5,
                itemRewards = listOf("dirty_water" to 1)
            ),
            LocationAction(
                id = "fishing",
                name = "捕鱼",
                description = "使用竹矛捕鱼",
                durationMinutes = 20,
                requiredTool = "bamboo_spear",
                itemRewards = listOf("raw_fish" to 1)
            ),
            LocationAction(
                id = "rest_outdoors",
                name = "野外休息",
                description = "在野外休息，体力恢复至50%，但可能遇到危险",
                durationMinutes = 0
            )
        )
    )
    
    // 山顶
    val PEAK = Location(
        id = "peak",
        name = "山顶",
        icon = "⛰️",
        description = "险峻的山顶，蕴藏着珍贵的铁矿",
        isUnlocked = false,
        unlockRequirement = "需要绳索或结实的绳索",
        unlockItemRequired = "rope",
        connectedLocations = listOf("cave"),
        actions = listOf(
            LocationAction(
                id = "mine_iron",
                name = "开采铁矿",
                description = "开采珍贵的铁矿石",
                durationMinutes = 25,
                itemRewards = emptyList(),
                toolRecipes = mapOf(
                    "stone_pickaxe" to listOf(
                        "iron_ore" to 2
                    ),
                    "iron_pickaxe" to listOf(
                        "iron_ore" to 4
                    )
                ),
                randomEvents = listOf(
                    RandomEvent(
                        name = "落石",
                        description = "突然的落石砸中了你！",
                        probability = 0.05f,
                        fitnessChange = -15,
                        statusEffect = PlayerStatus.INJURED
                    )
                )
            ),
            LocationAction(
                id = "rest_outdoors",
                name = "野外休息",
                description = "在野外休息，体力恢复至50%，但可能遇到危险",
                durationMinutes = 0
            )
        )
    )
    
    /**
     * Builds a new read-only map on every call, keyed by each location's own id field so a key can
     * never disagree with its location's id. Kotlin's mapOf with several pairs keeps insertion
     * order, so iterating values yields beach, jungle, cave, bamboo, swamp, river, peak, which is
     * also the order getUnlockedLocations returns. If two locations ever shared an id, the later
     * pair would replace the earlier one and the map would hold fewer than seven entries.
     */
    fun getAllLocations(): Map<String, Location> = mapOf(
        BEACH.id to BEACH,
        JUNGLE.id to JUNGLE,
        CAVE.id to CAVE,
        BAMBOO.id to BAMBOO,
        SWAMP.id to SWAMP,
        RIVER.id to RIVER,
        PEAK.id to PEAK
    )
    
    /**
     * Builds the whole map again and indexes it, so every lookup costs one full map construction.
     * Matching is exact and case-sensitive, and an unknown id gives null rather than an exception.
     * For example, "cave" returns CAVE, while "Cave" or a misspelled id in some connectedLocations
     * list returns null, so callers must handle the null case.
     */
    fun getLocationById(id: String): Location? = getAllLocations()[id]
    
    /**
     * Walks the map's values in insertion order and keeps those whose isUnlocked reads true at the
     * moment of the call. With the flags as constructed in this object, only BEACH and JUNGLE
     * pass, giving a two-element list in that order. Cave, bamboo, swamp, river and peak are left
     * out even though the jungle lists three of them as connections. The peak's unlockItemRequired
     * of rope plays no part here, because only the isUnlocked flag is tested.
     */
    fun getUnlockedLocations(): List<Location> = 
        getAllLocations().values.filter { it.isUnlocked }
}
