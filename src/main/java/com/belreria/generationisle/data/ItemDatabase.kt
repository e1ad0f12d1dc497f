/*
 * Defines the game's items as fixed Item values, each with a category, stack rule, use effect,
 * shelf life, durability and crafting recipe, and exposes them through lookups keyed by the string
 * id. Recipes and facility requirements refer to other items only by id strings, so an id named in
 * a MaterialRequirement or requiredFacility must match a key in getAllItems for getItemById to
 * find it. getAllItems builds a new map on every call, and getItemById, getItemsByCategory and
 * craftableItems each call it again. Results from getItemsByCategory and craftableItems follow the
 * map's insertion order, which mapOf keeps, rather than the order the vals are declared.
 * getFacilityDisplayName maps facility ids to the same display names the facility items carry,
 * falling back to the id itself.
 */
package com.belreria.generationisle.data

// 物品数据库
object ItemDatabase {
    
    // 基础材料物品
    val WOOD = Item("wood", "木头", "🪵", ItemCategory.MATERIAL, "基础建造材料", StackRule.RESOURCE_STACK)
    /**
     * The campfire is the only facility with no requiredFacility, and it costs 5 wood and 3 stone,
     * so wood and stone gate every facility chain.
     */
    val STONE = Item("stone", "石头", "🪨", ItemCategory.MATERIAL, "基础建造材料", StackRule.RESOURCE_STACK)
    /**
     * Vine is only a gathered resource here. It feeds rope at 3 per run and is used directly by
     * bandage (1) and simple shelter (5), so one strong rope run, which takes 3 rope, costs 9
     * vine.
     */
    val VINE = Item("vine", "藤蔓", "🌿", ItemCategory.MATERIAL, "制作绳索的材料", StackRule.RESOURCE_STACK)
    /**
     * Rope names no requiredFacility, so it needs no built facility. It is consumed by the stone
     * tools, the bamboo spear, the storage box (2), the drying rack (3) and strong rope (3).
     */
    val ROPE = Item("rope", "绳索", "🪢", ItemCategory.MATERIAL, "制作工具的材料", StackRule.RESOURCE_STACK, isCraftable = true, materials = listOf(MaterialRequirement("vine", 3)), staminaCost = 10)
    
    // 基础工具
    val STONE_AXE = Item("stone_axe", "石斧", "🪓", ItemCategory.TOOL, "基础砍伐工具", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("wood", 2), MaterialRequirement("stone", 1), MaterialRequirement("rope", 1)), staminaCost = 20, isEquippable = true, maxDurability = 50, currentDurability = 50)
    /**
     * The recipe has the same shape as the stone axe's but takes 2 stone instead of 1. Both tools
     * start at full durability, 50 of 50, and neither names a requiredFacility.
     */
    val STONE_PICKAXE = Item("stone_pickaxe", "石镐", "⛏️", ItemCategory.TOOL, "基础采掘工具", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("wood", 2), MaterialRequirement("stone", 2), MaterialRequirement("rope", 1)), staminaCost = 20, isEquippable = true, maxDurability = 50, currentDurability = 50)
    
    // 武器
    val BAMBOO_SPEAR = Item("bamboo_spear", "竹矛", "🏹", ItemCategory.WEAPON, "基础战斗武器", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("bamboo", 2), MaterialRequirement("stone", 1), MaterialRequirement("rope", 1)), staminaCost = 20, isEquippable = true, maxDurability = 30, currentDurability = 30)
    
    // 食物物品
    val BERRY = Item("berry", "浆果", "🫐", ItemCategory.FOOD, "野生浆果，可能引起疾病", StackRule.FOOD_STACK, useEffect = ItemEffect(hungerChange = 5, thirstChange = 2, statusEffect = "sick", statusChance = 0.1f), isConsumable = true)
    /**
     * daysRemaining starts equal to shelfLife (3), so a freshly made item has its full shelf
     * life.
     */
    val COOKED_MEAT = Item("cooked_meat", "烤肉", "🥩", ItemCategory.FOOD, "恢复40饱腹，保质期3天", StackRule.FOOD_STACK, useEffect = ItemEffect(hungerChange = 40), shelfLife = 3, daysRemaining = 3, isConsumable = true, isCraftable = true, requiredFacility = "campfire", staminaCost = 10, materials = listOf(MaterialRequirement("raw_meat", 1), MaterialRequirement("wood", 1)))
    
    // 药品
    val BANDAGE = Item("bandage", "绷带", "🩹", ItemCategory.CONSUMABLE, "治疗受伤状态，恢复20生命", StackRule.FOOD_STACK, useEffect = ItemEffect(healthChange = 20), isConsumable = true, isCraftable = true, requiredFacility = "workbench", staminaCost = 10, materials = listOf(MaterialRequirement("herb", 2), MaterialRequirement("vine", 1)))
    
    // 设施
    val CAMPFIRE = Item("campfire", "营火", "🔥", ItemCategory.FACILITY, "提供休息和烹饪功能", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("wood", 5), MaterialRequirement("stone", 3)), staminaCost = 30, facilityEffect = "提供[休息](恢复20生命)、[烹饪]选项")
    /**
     * Requires an existing campfire. The workbench is in turn the requiredFacility of bandage,
     * hardwood, wooden house, advanced workbench, furnace and drying rack.
     */
    val WORKBENCH = Item("workbench", "工作台", "🔨", ItemCategory.FACILITY, "解锁石器时代配方", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("wood", 8), MaterialRequirement("stone", 4)), requiredFacility = "campfire", staminaCost = 40, facilityEffect = "解锁石器时代配方")
    /**
     * The eight extra slots appear only in the description and facilityEffect strings; no numeric
     * field on this item holds the capacity.
     */
    val STORAGE_BOX = Item("storage_box", "储物箱", "📦", ItemCategory.FACILITY, "提供8格额外存储空间", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("wood", 10), MaterialRequirement("rope", 2)), requiredFacility = "campfire", staminaCost = 30, facilityEffect = "提供8格额外存储空间")
    /**
     * The rest healing values (20 for the campfire, 50 here, 80 and 100 for the houses) appear
     * only in the facilityEffect and description text, not in a useEffect, so this item carries
     * the number only as text.
     */
    val SIMPLE_SHELTER = Item("simple_shelter", "茅草屋", "🏠", ItemCategory.FACILITY, "提供休息功能，恢复50生命", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("wood", 10), MaterialRequirement("vine", 5)), requiredFacility = "campfire", staminaCost = 50, facilityEffect = "提供[休息](恢复50生命)选项")
    /**
     * The wooden house is built at a workbench, but its strong_rope input names
     * advanced_workbench, so that facility must exist first anyway. Its 15 hardwood take 15
     * hardwood runs, which is 45 wood.
     */
    val WOODEN_HOUSE = Item("wooden_house", "木屋", "🏘️", ItemCategory.FACILITY, "提供休息功能，恢复80生命", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("hardwood", 15), MaterialRequirement("strong_rope", 5), MaterialRequirement("stone", 10)), requiredFacility = "workbench", staminaCost = 80, facilityEffect = "提供[休息](恢复80生命)选项")
    /**
     * The iron_ingot input requires a furnace, which requires a workbench, so the effective build
     * order is campfire, workbench, furnace, then advanced workbench. Five ingots take five ingot
     * runs, which is 10 iron ore and 10 wood.
     */
    val ADVANCED_WORKBENCH = Item("advanced_workbench", "高级工作台", "🔧", ItemCategory.FACILITY, "解锁铁器时代配方", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("hardwood", 10), MaterialRequirement("iron_ingot", 5)), requiredFacility = "workbench", staminaCost = 70, facilityEffect = "解锁铁器时代配方")
    /**
     * These 10 units are clay's only use in this table, and iron_ingot is the only item that names
     * furnace as its requiredFacility.
     */
    val FURNACE = Item("furnace", "熔炉", "🏭", ItemCategory.FACILITY, "解锁冶炼配方", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("clay", 10), MaterialRequirement("stone", 5)), requiredFacility = "workbench", staminaCost = 50, facilityEffect = "解锁冶炼配方")
    /**
     * Dried meat and dried fish require this rack. Each trades one raw item plus one saltpeter for
     * food with shelfLife -1 instead of 3.
     */
    val DRYING_RACK = Item("drying_rack", "晾晒架", "🪤", ItemCategory.FACILITY, "可将生肉/鱼制成可长期保存的熏肉/鱼干", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("wood", 5), MaterialRequirement("rope", 3)), requiredFacility = "workbench", staminaCost = 30, facilityEffect = "可将生肉/鱼制成可长期保存的熏肉/鱼干")
    /**
     * Metal_parts need the same advanced workbench this house requires. Five runs of the metal
     * parts recipe consume 5 ingots, which is 10 iron ore and 10 wood through the furnace.
     */
    val STONE_HOUSE = Item("stone_house", "石屋", "🏰", ItemCategory.FACILITY, "提供休息功能，恢复100生命", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("stone", 20), MaterialRequirement("hardwood", 10), MaterialRequirement("metal_parts", 5)), requiredFacility = "advanced_workbench", staminaCost = 100, facilityEffect = "提供[休息](恢复100生命)选项")
    
    // 更多材料
    val HERB = Item("herb", "草药", "🌿", ItemCategory.MATERIAL, "制作药品的材料", StackRule.RESOURCE_STACK)
    /**
     * Resin is consumed only by waterproof cloth, 2 per run.
     */
    val RESIN = Item("resin", "树脂", "🟫", ItemCategory.MATERIAL, "珍贵的树脂，用于制作高级物品", StackRule.RESOURCE_STACK)
    /**
     * Saltpeter is consumed only by the two drying rack recipes, one per dried meat or dried fish.
     */
    val SALTPETER = Item("saltpeter", "硝石", "⚪", ItemCategory.MATERIAL, "制作火药的材料", StackRule.RESOURCE_STACK)
    /**
     * The bamboo spear's recipe asks for 2 of this id, so renaming "bamboo" would leave that
     * requirement pointing at no item.
     */
    val BAMBOO = Item("bamboo", "竹子", "🎋", ItemCategory.MATERIAL, "制作武器的材料", StackRule.RESOURCE_STACK)
    /**
     * Bamboo shoots can be eaten raw with no statusEffect, unlike berry and raw meat. They set no
     * shelfLife or daysRemaining, so the Item defaults apply.
     */
    val BAMBOO_SHOOT = Item("bamboo_shoot", "竹笋", "🌱", ItemCategory.FOOD, "可食用的竹笋，恢复15饱腹", StackRule.FOOD_STACK, useEffect = ItemEffect(hungerChange = 15), isConsumable = true)
    /**
     * Clay has no recipe; the furnace is its only consumer.
     */
    val CLAY = Item("clay", "黏土", "🟤", ItemCategory.MATERIAL, "制作熔炉的材料", StackRule.RESOURCE_STACK)
    /**
     * Clean water shares its 💧 icon with dirty water, as herb shares 🌿 with vine and the three
     * fish items share 🐟, so icons cannot tell items apart and the id is the key. The recipe is
     * one dirty water plus one wood at a campfire, and herbal soup consumes one clean water as an
     * ingredient.
     */
    val CLEAN_WATER = Item("clean_water", "干净的淡水", "💧", ItemCategory.CONSUMABLE, "恢复40口渴", StackRule.FOOD_STACK, useEffect = ItemEffect(thirstChange = 40), isConsumable = true, isCraftable = true, requiredFacility = "campfire", staminaCost = 10, materials = listOf(MaterialRequirement("dirty_water", 1), MaterialRequirement("wood", 1)))
    /**
     * This is FOOD_STACK but not isConsumable, so the only way to drink it is to craft clean water
     * from it.
     */
    val DIRTY_WATER = Item("dirty_water", "脏水", "💧", ItemCategory.MATERIAL, "需要净化才能饮用", StackRule.FOOD_STACK)
    /**
     * Eating raw meat costs 5 health for only 5 hunger, with a statusChance of 0.8f for "sick",
     * eight times berry's 0.1f. Cooked meat instead gives 40 hunger with no status.
     */
    val RAW_MEAT = Item("raw_meat", "生肉", "🥩", ItemCategory.FOOD, "需要烹饪才能安全食用", StackRule.FOOD_STACK, useEffect = ItemEffect(healthChange = -5, hungerChange = 5, statusEffect = "sick", statusChance = 0.8f), shelfLife = 3, daysRemaining = 3, isConsumable = true)
    /**
     * Raw fish uses the same numbers as raw meat, including a shelfLife and daysRemaining of 3.
     * Its cooked and dried forms mirror the meat ones.
     */
    val RAW_FISH = Item("raw_fish", "生鱼", "🐟", ItemCategory.FOOD, "新鲜的鱼，需要烹饪", StackRule.FOOD_STACK, useEffect = ItemEffect(healthChange = -5, hungerChange = 5, statusEffect = "sick", statusChance = 0.8f), shelfLife = 3, daysRemaining = 3, isConsumable = true)
    /**
     * Hide is consumed only by waterproof cloth, 5 per run.
     */
    val HIDE = Item("hide", "兽皮", "🦌", ItemCategory.MATERIAL, "制作防水油布的材料", StackRule.RESOURCE_STACK)
    /**
     * Iron ore is not craftable; each iron ingot run takes 2.
     */
    val IRON_ORE = Item("iron_ore", "铁矿石", "⚫", ItemCategory.MATERIAL, "珍贵的铁矿石，需要熔炉冶炼", StackRule.RESOURCE_STACK)
    /**
     * Ingots are made only at a furnace, and besides ore each run burns 2 wood. They are an input
     * to the advanced workbench, metal parts and all three iron tools (2 for the axe and pickaxe,
     * 1 for the spear).
     */
    val IRON_INGOT = Item("iron_ingot", "铁锭", "🔩", ItemCategory.MATERIAL, "冶炼后的铁锭，制作高级工具的材料", StackRule.RESOURCE_STACK, isCraftable = true, requiredFacility = "furnace", staminaCost = 20, materials = listOf(MaterialRequirement("iron_ore", 2), MaterialRequirement("wood", 2)))
    /**
     * Each run turns three wood into hardwood at a workbench. The stone house needs 10 hardwood
     * and the sturdy keel 20, so the keel's hardwood alone costs 60 wood.
     */
    val HARDWOOD = Item("hardwood", "硬木", "🪵", ItemCategory.MATERIAL, "加工后的硬木，制作高级工具的材料", StackRule.RESOURCE_STACK, isCraftable = true, requiredFacility = "workbench", staminaCost = 15, materials = listOf(MaterialRequirement("wood", 3)))
    /**
     * Each run takes three rope, which is 9 vine, so the sturdy keel's 10 strong ropes take 30
     * rope, or 90 vine.
     */
    val STRONG_ROPE = Item("strong_rope", "结实的绳索", "🪢", ItemCategory.MATERIAL, "加固的绳索，用于制作高级装备", StackRule.RESOURCE_STACK, isCraftable = true, requiredFacility = "advanced_workbench", staminaCost = 20, materials = listOf(MaterialRequirement("rope", 3)))
    /**
     * This raft component comes from gathered materials only: 5 hide and 2 resin at an advanced
     * workbench.
     */
    val WATERPROOF_CLOTH = Item("waterproof_cloth", "防水的油布", "🧽", ItemCategory.RAFT_COMPONENT, "木船建造的关键部件", StackRule.RESOURCE_STACK, isCraftable = true, requiredFacility = "advanced_workbench", staminaCost = 40, materials = listOf(MaterialRequirement("hide", 5), MaterialRequirement("resin", 2)))
    /**
     * Each run takes one ingot, so the sturdy keel's 10 parts take 10 ingots, which is 20 iron ore
     * and 20 wood. Added to its hardwood, the keel uses 80 wood in all.
     */
    val METAL_PARTS = Item("metal_parts", "金属零件", "⚙️", ItemCategory.RAFT_COMPONENT, "木船建造的关键部件", StackRule.RESOURCE_STACK, isCraftable = true, requiredFacility = "advanced_workbench", staminaCost = 15, materials = listOf(MaterialRequirement("iron_ingot", 1)))
    
    // 更多工具
    val IRON_AXE = Item("iron_axe", "铁斧", "🪓", ItemCategory.TOOL, "高级砍伐工具，耐久度150次", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("iron_ingot", 2), MaterialRequirement("hardwood", 1), MaterialRequirement("strong_rope", 1)), isEquippable = true, maxDurability = 150, currentDurability = 150, requiredFacility = "advanced_workbench", staminaCost = 40)
    /**
     * The recipe is identical to the iron axe's. Both iron tools have three times the stone tools'
     * durability, 150 against 50.
     */
    val IRON_PICKAXE = Item("iron_pickaxe", "铁镐", "⛏️", ItemCategory.TOOL, "高级采掘工具，耐久度150次", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("iron_ingot", 2), MaterialRequirement("hardwood", 1), MaterialRequirement("strong_rope", 1)), isEquippable = true, maxDurability = 150, currentDurability = 150, requiredFacility = "advanced_workbench", staminaCost = 40)
    /**
     * isEquippable is true here as on the bamboo spear, so code that checks isEquippable treats weapons the
     * same way.
     */
    val IRON_SPEAR = Item("iron_spear", "铁矛", "🏹", ItemCategory.WEAPON, "高级战斗武器，耐久度100次", StackRule.NO_STACK, isCraftable = true, materials = listOf(MaterialRequirement("iron_ingot", 1), MaterialRequirement("hardwood", 2), MaterialRequirement("strong_rope", 1)), isEquippable = true, maxDurability = 100, currentDurability = 100, requiredFacility = "advanced_workbench", staminaCost = 40)
    
    // 更多食物
    val COOKED_FISH = Item("cooked_fish", "烤鱼", "🐟", ItemCategory.FOOD, "恢复40饱腹，保质期3天", StackRule.FOOD_STACK, useEffect = ItemEffect(hungerChange = 40), shelfLife = 3, daysRemaining = 3, isConsumable = true, isCraftable = true, requiredFacility = "campfire", staminaCost = 10, materials = listOf(MaterialRequirement("raw_fish", 1), MaterialRequirement("wood", 1)))
    // shelfLife = -1 表示永不变质
    val DRIED_MEAT = Item("dried_meat", "熏肉", "🥓", ItemCategory.FOOD, "恢复30饱腹，永不变质", StackRule.FOOD_STACK, useEffect = ItemEffect(hungerChange = 30), shelfLife = -1, isConsumable = true, isCraftable = true, requiredFacility = "drying_rack", staminaCost = 15, materials = listOf(MaterialRequirement("raw_meat", 1), MaterialRequirement("saltpeter", 1)))
    /**
     * Unlike cooked food, daysRemaining is not set here, so the Item default applies, and -1 marks
     * it as never spoiling.
     */
    val DRIED_FISH = Item("dried_fish", "鱼干", "🐟", ItemCategory.FOOD, "恢复30饱腹，永不变质", StackRule.FOOD_STACK, useEffect = ItemEffect(hungerChange = 30), shelfLife = -1, isConsumable = true, isCraftable = true, requiredFacility = "drying_rack", staminaCost = 15, materials = listOf(MaterialRequirement("raw_fish", 1), MaterialRequirement("saltpeter", 1)))
    
    // 更多药品
    val HERBAL_SOUP = Item("herbal_soup", "草药汤", "🍲", ItemCategory.CONSUMABLE, "治疗生病状态，恢复30生命", StackRule.FOOD_STACK, useEffect = ItemEffect(healthChange = 30), isConsumable = true, isCraftable = true, requiredFacility = "campfire", staminaCost = 20, materials = listOf(MaterialRequirement("herb", 3), MaterialRequirement("clean_water", 1)))
    
    // 残破的图纸
    val TORN_BLUEPRINT = Item("torn_blueprint", "残破的图纸", "📜", ItemCategory.MATERIAL, "古老的建造图纸，记录着失传的工艺。可以研究获得先祖的启示。", StackRule.RESOURCE_STACK, useEffect = ItemEffect(), isConsumable = true)
    
    // 更多木船部件
    val STURDY_KEEL = Item("sturdy_keel", "稳固的龙骨", "⚓", ItemCategory.RAFT_COMPONENT, "木船建造的关键部件，承载着先祖的智慧", StackRule.RESOURCE_STACK, isCraftable = true, requiredFacility = "advanced_workbench", staminaCost = 100, materials = listOf(MaterialRequirement("hardwood", 20), MaterialRequirement("strong_rope", 10), MaterialRequirement("metal_parts", 10)))
    
    // 获取所有物品
    fun getAllItems(): Map<String, Item> = mapOf(
        // 基础材料
        WOOD.id to WOOD,
        STONE.id to STONE,
        VINE.id to VINE,
        ROPE.id to ROPE,
        
        // 其他材料
        HERB.id to HERB,
        RESIN.id to RESIN,
        SALTPETER.id to SALTPETER,
        BAMBOO.id to BAMBOO,
        CLAY.id to CLAY,
        RAW_MEAT.id to RAW_MEAT,
        RAW_FISH.id to RAW_FISH,
        HIDE.id to HIDE,
        IRON_ORE.id to IRON_ORE,
        IRON_INGOT.id to IRON_INGOT,
        HARDWOOD.id to HARDWOOD,
        STRONG_ROPE.id to STRONG_ROPE,
        WATERPROOF_CLOTH.id to WATERPROOF_CLOTH,
        METAL_PARTS.id to METAL_PARTS,
        
        // 工具
        STONE_AXE.id to STONE_AXE,
        STONE_PICKAXE.id to STONE_PICKAXE,
        BAMBOO_SPEAR.id to BAMBOO_SPEAR,
        IRON_AXE.id to IRON_AXE,
        IRON_PICKAXE.id to IRON_PICKAXE,
        IRON_SPEAR.id to IRON_SPEAR,
        
        // 食物
        BERRY.id to BERRY,
        BAMBOO_SHOOT.id to BAMBOO_SHOOT,
        COOKED_MEAT.id to COOKED_MEAT,
        COOKED_FISH.id to COOKED_FISH,
        DRIED_MEAT.id to DRIED_MEAT,
        DRIED_FISH.id to DRIED_FISH,
        
        // 水源
        CLEAN_WATER.id to CLEAN_WATER,
        DIRTY_WATER.id to DIRTY_WATER,
        
        // 药品
        BANDAGE.id to BANDAGE,
        HERBAL_SOUP.id to HERBAL_SOUP,
        
        // 功能道具
        TORN_BLUEPRINT.id to TORN_BLUEPRINT,
        
        // 木船部件
        STURDY_KEEL.id to STURDY_KEEL,
        
        // 设施
        CAMPFIRE.id to CAMPFIRE,
        WORKBENCH.id to WORKBENCH,
        STORAGE_BOX.id to STORAGE_BOX,
        SIMPLE_SHELTER.id to SIMPLE_SHELTER,
        WOODEN_HOUSE.id to WOODEN_HOUSE,
        ADVANCED_WORKBENCH.id to ADVANCED_WORKBENCH,
        FURNACE.id to FURNACE,
        DRYING_RACK.id to DRYING_RACK,
        STONE_HOUSE.id to STONE_HOUSE
    )
    
    // 根据ID获取物品
    fun getItemById(id: String): Item? = getAllItems()[id]
    
    // 根据分类获取物品
    fun getItemsByCategory(category: ItemCategory): List<Item> = 
        getAllItems().values.filter { it.category == category }
    
    // 获取可制作的物品
    val craftableItems: List<Item> get() = 
        getAllItems().values.filter { it.isCraftable }
    
    // 获取设施的显示名称
    fun getFacilityDisplayName(facilityId: String): String {
        // The branches cover the nine FACILITY items in this table, and each repeats that item's
        // name, so renaming a facility item needs a matching edit here. Any other id comes back
        // unchanged; for example, "forge" returns "forge".
        return when (facilityId) {
            "campfire" -> "营火"
            "workbench" -> "工作台"
            "storage_box" -> "储物箱"
            "furnace" -> "熔炉"
            "simple_shelter" -> "茅草屋"
            "wooden_house" -> "木屋"
            "advanced_workbench" -> "高级工作台"
            "stone_house" -> "石屋"
            "drying_rack" -> "晾晒架"
            else -> facilityId
        }
    }
}
