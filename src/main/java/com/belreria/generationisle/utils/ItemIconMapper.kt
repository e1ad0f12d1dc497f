/*
 * Resolves a game item to an Android drawable resource ID, either from its snake_case ID through
 * an immutable map built once or from its Chinese display name through a chain of string checks.
 * The two lookups share no state and need no call order. Both fall back to the stone axe drawable,
 * so callers always get a usable Int and never null. Keys and drawable names match except
 * waterproof_cloth, which resolves to waterproof_tarp.
 */
package com.belreria.generationisle.utils

import com.belreria.generationisle.R

/**
 * 物品图标映射工具类
 */
object ItemIconMapper {
    
    /**
     * ID映射图标资源
     */
    private val iconMap = mapOf(
        "wood" to R.drawable.wood,
        "stone" to R.drawable.stone,
        "bamboo" to R.drawable.bamboo,
        "bamboo_shoots" to R.drawable.bamboo_shoots,
        "rope" to R.drawable.rope,
        "strong_rope" to R.drawable.strong_rope,
        "vines" to R.drawable.vines,
        "resin" to R.drawable.resin,
        "hardwood" to R.drawable.hardwood,
        "clay" to R.drawable.clay,
        "saltpeter" to R.drawable.saltpeter,
        "animal_hide" to R.drawable.animal_hide,
        "stone_axe" to R.drawable.stone_axe,
        "stone_pickaxe" to R.drawable.stone_pickaxe,
        "iron_axe" to R.drawable.iron_axe,
        "iron_pickaxe" to R.drawable.iron_pickaxe,
        "bamboo_spear" to R.drawable.bamboo_spear,
        "iron_spear" to R.drawable.iron_spear,
        "raw_meat" to R.drawable.raw_meat,
        "raw_fish" to R.drawable.raw_fish,
        "cooked_meat" to R.drawable.cooked_meat,
        "cooked_fish" to R.drawable.cooked_fish,
        "smoked_meat" to R.drawable.smoked_meat,
        "dried_fish" to R.drawable.dried_fish,
        "berries" to R.drawable.berries,
        "clean_water" to R.drawable.clean_water,
        "dirty_water" to R.drawable.dirty_water,
        "iron_ore" to R.drawable.iron_ore,
        "iron_ingot" to R.drawable.iron_ingot,
        "metal_parts" to R.drawable.metal_parts,
        "waterproof_cloth" to R.drawable.waterproof_tarp,
        "torn_blueprint" to R.drawable.torn_blueprint,
        "sturdy_keel" to R.drawable.sturdy_keel,
        "campfire" to R.drawable.campfire,
        "workbench" to R.drawable.workbench,
        "advanced_workbench" to R.drawable.advanced_workbench,
        "storage_box" to R.drawable.storage_box,
        "furnace" to R.drawable.furnace,
        "drying_rack" to R.drawable.drying_rack,
        "thatched_house" to R.drawable.thatched_house,
        "wooden_house" to R.drawable.wooden_house,
        "stone_house" to R.drawable.stone_house,
        "herbs" to R.drawable.herbs,
        "herbal_soup" to R.drawable.herbal_soup,
        "bandage" to R.drawable.bandage
    )

    /**
     * 根据物品ID获取对应的图标资源ID
     */
    fun getIconResource(itemId: String): Int {
        // The lookup is exact and case-sensitive, so "Wood", an empty string or any unknown ID
        // yields stone_axe. Callers cannot tell a miss from a real stone_axe entry.
        return iconMap[itemId] ?: R.drawable.stone_axe // 默认返回石斧图标
    }

    /**
     * 根据物品名称获取对应的图标资源ID
     */
    fun getIconResourceByName(itemName: String): Int {
        // Branches are tested top to bottom and the first true one wins. The six meat and fish
        // names use prefix matching, so a name that continues past "生肉" with any suffix still gets
        // raw_meat. Every other name must match exactly, so the same suffix on "木头" falls through
        // to the default.
        return when {
            // None of the six prefixes is a prefix of another, so their relative order does not
            // change any result.
            itemName.startsWith("生肉") -> R.drawable.raw_meat
            itemName.startsWith("生鱼") -> R.drawable.raw_fish
            itemName.startsWith("烤肉") -> R.drawable.cooked_meat
            itemName.startsWith("烤鱼") -> R.drawable.cooked_fish
            itemName.startsWith("鱼干") -> R.drawable.dried_fish
            itemName.startsWith("熏肉") -> R.drawable.smoked_meat
            itemName == "木头" -> R.drawable.wood
            itemName == "石头" -> R.drawable.stone
            itemName == "竹子" -> R.drawable.bamboo
            itemName == "竹笋" -> R.drawable.bamboo_shoots
            itemName == "绳索" -> R.drawable.rope
            // Equality is used here, not startsWith, so "结实的绳索" and "绳索" cannot shadow each other
            // whatever their order.
            itemName == "结实的绳索" -> R.drawable.strong_rope
            itemName == "藤蔓" -> R.drawable.vines
            itemName == "树脂" -> R.drawable.resin
            itemName == "硬木" -> R.drawable.hardwood
            itemName == "黏土" -> R.drawable.clay
            itemName == "硝石" -> R.drawable.saltpeter
            itemName == "兽皮" -> R.drawable.animal_hide
            itemName == "石斧" -> R.drawable.stone_axe
            itemName == "石镐" -> R.drawable.stone_pickaxe
            itemName == "铁斧" -> R.drawable.iron_axe
            itemName == "铁镐" -> R.drawable.iron_pickaxe
            itemName == "竹矛" -> R.drawable.bamboo_spear
            itemName == "铁矛" -> R.drawable.iron_spear
            itemName == "浆果" -> R.drawable.berries
            itemName == "干净的淡水" -> R.drawable.clean_water
            itemName == "脏水" -> R.drawable.dirty_water
            itemName == "铁矿石" -> R.drawable.iron_ore
            itemName == "铁锭" -> R.drawable.iron_ingot
            itemName == "金属零件" -> R.drawable.metal_parts
            // This is the same drawable that the ID waterproof_cloth resolves to in iconMap.
            itemName == "防水的油布" -> R.drawable.waterproof_tarp
            itemName == "残破的图纸" -> R.drawable.torn_blueprint
            itemName == "稳固的龙骨" -> R.drawable.sturdy_keel
            itemName == "营火" -> R.drawable.campfire
            itemName == "工作台" -> R.drawable.workbench
            itemName == "高级工作台" -> R.drawable.advanced_workbench
            itemName == "储物箱" -> R.drawable.storage_box
            itemName == "熔炉" -> R.drawable.furnace
            itemName == "晾晒架" -> R.drawable.drying_rack
            itemName == "茅草屋" -> R.drawable.thatched_house
            itemName == "木屋" -> R.drawable.wooden_house
            itemName == "石屋" -> R.drawable.stone_house
            itemName == "草药" -> R.drawable.herbs
            // "草药汤" begins with "草药", but the branch above it tests equality and so does not catch
            // it. Turning that branch into a prefix check would send herbal soup to the herbs
            // icon.
            itemName == "草药汤" -> R.drawable.herbal_soup
            // Any name not listed, including an empty one, reaches the else branch. That branch
            // returns the same stone_axe fallback as getIconResource.
            itemName == "绷带" -> R.drawable.bandage
            else -> R.drawable.stone_axe // 默认返回石斧图标
        }
    }
}
