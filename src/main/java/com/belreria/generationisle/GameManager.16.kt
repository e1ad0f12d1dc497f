/*
 * Holds the single game-wide manager that turns player actions on items, the backpack, the storage
 * box and raft building into checked changes to the game state. Each public action first looks the
 * item up in ItemDatabase. It then checks counts and free slots against a snapshot read through
 * getCurrentState or getCurrentPlayer. Only after that does it pass a transform to updateGameState
 * that returns an altered copy of the state. Failures come back as ActionResult or
 * SubmitResourceResult values carrying a message rather than as exceptions, and an action rejected
 * by its checks returns before any update.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack

/**
 * 游戏管理器 - 单例模式
 * 负责管理游戏状态和核心逻辑
 */
class GameManager private constructor() {
    companion object {
        // 单例实例
        @Volatile
        private var INSTANCE: GameManager? = null
        
        /**
         * 获取游戏管理器实例
         */
        fun getInstance(): GameManager {
            // Creation is lazy and double-checked: once INSTANCE is set, the first read skips the
            // lock. The second read inside synchronized stops two threads that both saw null from
            // building two managers, and @Volatile makes the assignment visible to other threads.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GameManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 从储物箱取出物品
     * @param itemId 物品ID
     * @param quantity 取出数量
     * @return 操作结果
     */
    fun takeFromStorageBox(itemId: String, quantity: Int): ActionResult {
        // An unknown id fails before any state is read, so every later message can rely on
        // item.name.
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        // These snapshots only feed the checks; the transform below works on the state it is
        // handed, whose parameter shadows this gameState.
        val gameState = getCurrentState()
        val player = getCurrentPlayer()
        val availableInStorage = gameState.getStorageItemCount(itemId)
        
        // Only a shortfall fails here, e.g. 5 in the box with 8 requested reports having 5 and
        // needing 8.
        if (availableInStorage < quantity) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "储物箱中${item.name}数量不足，拥有${availableInStorage}，需要$quantity"
            )
        }
        
        // 检查背包空间
        val requiredSlots = calculateRequiredSlots(player.backpack, item, quantity)
        // Compares the slots calculateRequiredSlots reports for adding this quantity to the
        // current backpack with the player's free slots; failing returns before any state changes.
        if (requiredSlots > player.availableBackpackSlots) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "背包空间不足，需要${requiredSlots}个格子，但只有${player.availableBackpackSlots}个格子"
            )
        }
        
        // 执行取出
        updateGameState { gameState ->
            // 获取默认拿取顺序中的物品，直到凑够所需数量
            val takeOrderItems = mutableListOf<ItemStack>()
            var remaining = quantity
            // Matching stacks are taken smallest first until the quantity is met. For example,
            // stacks of 3, 10 and 7 with quantity 12 sort to 3, 7, 10 and yield pieces of 3, 7 and
            // 2. That leaves remaining at 0, so the following iteration breaks.
            for (stack in gameState.storageBox
                .filter { it.item.id == itemId }
                .sortedBy { it.quantity }) {
                if (remaining <= 0) break
                val takeQuantity = minOf(stack.quantity, remaining)
                takeOrderItems.add(ItemStack(stack.item, takeQuantity))
                remaining -= takeQuantity
            }
            
            // 从存储箱移除
            val remainingStorageBox = removeItemFromInventory(gameState.storageBox, itemId, quantity)
            
            // 添加到背包
            var newBackpack = gameState.player.backpack
            // Pieces are folded into the backpack one at a time, each addItemToInventory call
            // starting from the result of the previous one.
            takeOrderItems.forEach { stack ->
                newBackpack = addItemToInventory(newBackpack, stack.item, stack.quantity)
            }
            
            // Backpack and box change in the same returned copy, so the move is applied as one
            // state update.
            gameState.copy(
                player = gameState.player.copy(backpack = newBackpack),
                storageBox = remainingStorageBox
            )
        }
        
        return ActionResult(
            ActionResultType.SUCCESS, 
            "成功拿取${item.name} x${quantity} 从储物箱"
        )
    }
    
    /**
     * 使用物品并返回结果
     * @param itemId 物品ID
     * @return 操作结果
     */
    fun useItemWithResult(itemId: String): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        // useItem gives back only a Boolean, so a failure cannot say why and the message stays
        // generic.
        val success = useItem(itemId)
        return if (success) {
            ActionResult(ActionResultType.SUCCESS, "使用了${item.name}")
        } else {
            ActionResult(ActionResultType.FAILURE, "无法使用${item.name}")
        }
    }
    
    /**
     * 装备物品并返回结果
     * @param itemId 物品ID
     * @return 操作结果
     */
    fun equipItemWithResult(itemId: String): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        // As with using, the equip outcome is reduced to a success or failure message built from
        // the item name.
        val success = equipItem(itemId)
        return if (success) {
            ActionResult(ActionResultType.SUCCESS, "装备了${item.name}")
        } else {
            ActionResult(ActionResultType.FAILURE, "无法装备${item.name}")
        }
    }
    
    /**
     * 卸下装备并返回结果
     * @param itemId 物品ID
     * @return 操作结果
     */
    fun unequipItemWithResult(itemId: String): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        val player = getCurrentPlayer()
        // Equipped items stay in the backpack flagged isEquipped, so an id that is held but not
        // equipped fails here before any slot is chosen.
        val equippedStack = player.backpack.find { it.item.id == itemId && it.isEquipped }
        
        if (equippedStack == null) {
            return ActionResult(ActionResultType.FAILURE, "${item.name}未装备")
        }
        
        // 确定装备槽类型
        val equipmentSlot = when (item.category) {
            // Only tools and weapons map to a slot; any other category returns a failure from
            // inside the when itself.
            ItemCategory.TOOL -> EquipmentSlot.TOOL
            ItemCategory.WEAPON -> EquipmentSlot.WEAPON
            else -> return ActionResult(ActionResultType.FAILURE, "${item.name}不是可装备物品")
        }
        
        // unequipItem is given the slot derived from the category rather than the item id.
        val success = unequipItem(equipmentSlot)
        return if (success) {
            ActionResult(ActionResultType.SUCCESS, "卸下了${item.name}")
        } else {
            ActionResult(ActionResultType.FAILURE, "无法卸下${item.name}")
        }
    }
    
    /**
     * 丢弃物品
     * @param itemId 物品ID
     * @param quantity 丢弃数量
     * @return 操作结果
     */
    fun dropItem(itemId: String, quantity: Int): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        val player = getCurrentPlayer()
        // Counts with getItemCount's default arguments, whereas storeToStorageBox passes false to
        // leave equipped stacks out.
        val currentQuantity = player.getItemCount(itemId)
        
        if (currentQuantity < quantity) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "背包中${item.name}数量不足，拥有${currentQuantity}，需要$quantity"
            )
        }
        
        // 执行丢弃
        val success = removeItemFromBackpack(itemId, quantity)
        // The count check above has already passed, so this branch reflects only what
        // removeItemFromBackpack reports.
        return if (success) {
            ActionResult(
                ActionResultType.SUCCESS, 
                "丢弃了 ${item.name} x${quantity}"
            )
        } else {
            ActionResult(ActionResultType.FAILURE, "移除物品失败")
        }
    }
    
    /**
     * 扩展背包
     * @return 操作结果
     */
    fun expandBackpack(): ActionResult {
        val player = getCurrentPlayer()
        val currentCapacity = player.backpackCapacity
        
        // 50 is the hard cap, checked against the snapshot before any update.
        if (currentCapacity >= 50) {
            return ActionResult(ActionResultType.FAILURE, "背包已达到最大容量")
        }
        
        // Capacity grows by 5 per call and the last step is clipped, e.g. 47 becomes 50 rather
        // than 52, and 45 becomes exactly 50.
        updateGameState { gameState ->
            val newCapacity = (currentCapacity + 5).coerceAtMost(50)
            gameState.copy(
                player = gameState.player.copy(backpackCapacity = newCapacity)
            )
        }
        
        // Re-reads the player after the update so the message shows the stored capacity, not the
        // earlier snapshot.
        return ActionResult(
            ActionResultType.SUCCESS, 
            "背包容量增加了5格，当前容量：${getCurrentPlayer().backpackCapacity}"
        )
    }
    
    /**
     * 存储物品到储物箱
     * @param itemId 物品ID
     * @param quantity 存储数量
     * @return 操作结果
     */
    fun storeToStorageBox(itemId: String, quantity: Int): ActionResult {
        val item = ItemDatabase.getItemById(itemId) ?: return ActionResult(
            ActionResultType.FAILURE, "未找到指定物品"
        )
        
        val gameState = getCurrentState()
        val player = getCurrentPlayer()
        val availableInBackpack = player.getItemCount(itemId, false) // 排除已装备物品
        
        if (availableInBackpack < quantity) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "背包中可用的${item.name}数量不足，拥有${availableInBackpack}，需要${quantity}（已装备的物品无法存储）"
            )
        }
        
        // 检查储物箱空间
        val requiredSlots = calculateRequiredSlots(gameState.storageBox, item, quantity)
        // Free box slots are capacity minus the number of stacks, e.g. capacity 20 holding 18
        // stacks leaves 2.
        val availableSlots = gameState.storageBoxCapacity - gameState.storageBox.size
        if (requiredSlots > availableSlots) {
            return ActionResult(
                ActionResultType.FAILURE, 
                "储物箱空间不足，需要${requiredSlots}个格子，但只有${availableSlots}个格子"
            )
        }
        
        // 执行存储
        updateGameState { gameState ->
            // 获取可用于存储的物品（排除已装备的），直到凑够所需数量
            val storableItems = mutableListOf<ItemStack>()
            var remaining = quantity
            // Same smallest-first gathering as takeFromStorageBox, but equipped stacks are skipped
            // so the total matches availableInBackpack.
            for (stack in gameState.player.backpack
                .filter { it.item.id == itemId && !it.isEquipped }
                .sortedBy { it.quantity }) {
                if (remaining <= 0) break
                val storeQuantity = minOf(stack.quantity, remaining)
                storableItems.add(ItemStack(stack.item, storeQuantity))
                remaining -= storeQuantity
            }
            
            // 从背包移除（排除已装备物品）
            val remainingBackpack = removeItemFromInventoryFIFO(gameState.player.backpack, itemId, quantity, excludeEquipped = true)
            
            // 添加到储物箱
            var newStorageBox = gameState.storageBox
            // Each piece enters the box as a fresh unequipped stack; only its item and quantity
            // reach addItemToInventory, chained from the previous result.
            storableItems.forEach { stack ->
                val cleanStack = ItemStack(
                    item = stack.item,
                    quantity = stack.quantity,
                    isEquipped = false
                )
                newStorageBox = addItemToInventory(newStorageBox, cleanStack.item, cleanStack.quantity)
            }
            
            // Backpack removal and box additions land in the same copy, so the store applies as
            // one update.
            gameState.copy(
                player = gameState.player.copy(backpack = remainingBackpack),
                storageBox = newStorageBox
            )
        }
        
        return ActionResult(
            ActionResultType.SUCCESS, 
            "成功存储${item.name} x${quantity} 到储物箱"
        )
    }
    
    /**
     * 标记游戏为已完成
     */
    fun setGameCompleted() {
        // Sets the flag without any check of its own; whichever caller runs this decides that the
        // game is over.
        updateGameState { gameState ->
            gameState.copy(gameCompleted = true)
        }
    }
    
    /**
     * 从背包中提交筏建造资源
     * @param resourceId 资源ID
     * @param quantity 提交数量
     * @return 提交结果
     */
    fun submitRaftResource(resourceId: String, quantity: Int): SubmitResourceResult {
        val player = getCurrentPlayer()
        val backpackQuantity = player.getItemCount(resourceId)
        
        // A shortfall returns before anything is removed, so a failed check leaves the backpack as
        // it was.
        if (backpackQuantity < quantity) {
            return SubmitResourceResult(false, "背包中资源不足")
        }
        
        // 从背包移除
        val removed = removeItemFromBackpack(resourceId, quantity)
        // Removal runs in its own step before the progress update, so the backpack changes first
        // and the raft counters follow in a second update.
        if (!removed) {
            return SubmitResourceResult(false, "无法从背包中移除物品")
        }
        
        // 更新筏建造进度
        updateGameState { gameState ->
            val newRaftProgress = when(resourceId) {
                "waterproof_cloth" -> gameState.raftProgress.copy(
                    waterproofCloth = gameState.raftProgress.waterproofCloth + quantity
                )
                "hardwood" -> gameState.raftProgress.copy(
                    hardwood = gameState.raftProgress.hardwood + quantity
                )
                "strong_rope" -> gameState.raftProgress.copy(
                    strongRope = gameState.raftProgress.strongRope + quantity
                )
                "sturdy_keel" -> gameState.raftProgress.copy(
                    sturdyKeel = gameState.raftProgress.sturdyKeel + quantity
                )
                "metal_parts" -> gameState.raftProgress.copy(
                    metalParts = gameState.raftProgress.metalParts + quantity
                )
                else -> gameState.raftProgress
            }
            
            // Each known resource id raises its own counter by quantity, e.g. hardwood at 4 with 3
            // submitted becomes 7. Any other id falls to else and keeps raftProgress as it was.
            gameState.copy(raftProgress = newRaftProgress)
        }
        
        return SubmitResourceResult(true, "成功提交资源")
    }
    
    /**
     * 处理体力耗尽情况
     * @param requiredStamina 需要的体力
     * @return 是否成功
     */
    private fun handleStaminaExhaustion(requiredStamina: Int): Boolean {
        return false
    }
    
    /**
     * 工具使用结果
     */
    data class ToolUseResult(
        val wasUsed: Boolean,
        val isBroken: Boolean,
        val tool: Item?
    )
}
