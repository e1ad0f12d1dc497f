/*
 * Shows the player's backpack in a centered modal dialog and lets the player use, equip, unequip
 * or discard items from it. show() inflates the layout, binds the views, wires the buttons and
 * then fills the lists, in that order. Each refresh reads the current player's backpack from
 * GameManager and merges stackable items into one row per item id. An equipped section is rebuilt
 * from the same backpack. Every item action turns the row's display name back into an item id,
 * calls GameManager, shows a message through the activity's toast manager and then redraws the
 * whole dialog.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.FoodGroupingHelper
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.StackRule
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 背包弹窗类
 */
class InventoryDialog(private val activity: AppCompatActivity) {
    
    /**
     * Both singletons are fetched once when the dialog object is built, and every method reads
     * through them.
     */
    private val gameManager = GameManager.getInstance()
    private val adManager = AdManager.getInstance()  // 广告管理器
    
    /**
     * Null whenever the dialog is hidden; show() creates a fresh Dialog each time it opens, and
     * hide() clears it.
     */
    private var dialog: Dialog? = null
    
    // UI组件
    private lateinit var tvInventoryCapacity: TextView
    private lateinit var llEquippedItems: LinearLayout
    private lateinit var tvNoEquipment: TextView
    private lateinit var rvInventoryItems: RecyclerView
    private lateinit var tvEmptyInventory: TextView
    private lateinit var btnExpandInventory: Button  // 扩展背包按钮
    
    /**
     * Built in initViews; its row callback sends every row button press to handleItemAction.
     */
    private var inventoryAdapter: InventoryAdapter? = null
    
    // 背包变化回调
    var onInventoryChanged: (() -> Unit)? = null
    
    /**
     * 显示背包弹窗
     */
    fun show() {
        // Guards against stacking a second dialog over one that is already visible.
        if (dialog?.isShowing == true) return
        
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_inventory, null)
        
        // A new Dialog replaces any earlier reference, so views and listeners are always bound to
        // the newly inflated layout.
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(dialogView)
            
            window?.let { window ->
                val displayMetrics = activity.resources.displayMetrics
                // The size follows the screen, for example 1080x2400 pixels gives a 918x1800
                // window.
                val width = (displayMetrics.widthPixels * 0.85).toInt()
                val height = (displayMetrics.heightPixels * 0.75).toInt()
                
                window.setLayout(width, height)
                window.setGravity(Gravity.CENTER)
                
                // 设置沉浸式窗口样式，隐藏导航栏
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
            }
            
            // Back press or an outside tap closes the Dialog directly without going through
            // hide(), so the dialog field keeps its old value.
            setCancelable(true)
        }
        
        // This order is required: the lateinit views must be bound before setupListeners and
        // updateInventoryDisplay touch them, and setupListeners looks up the close button through
        // the dialog set above.
        initViews(dialogView)
        setupListeners()
        updateInventoryDisplay()
        
        dialog?.show()
    }
    
    /**
     * 隐藏背包弹窗
     */
    fun hide() {
        // Setting the field to null lets the next show() pass its isShowing guard and rebuild from
        // scratch.
        dialog?.dismiss()
        dialog = null
    }
    
    /**
     * 初始化视图
     */
    private fun initViews(dialogView: View) {
        tvInventoryCapacity = dialogView.findViewById(R.id.tv_inventory_capacity)
        llEquippedItems = dialogView.findViewById(R.id.ll_equipped_items)
        tvNoEquipment = dialogView.findViewById(R.id.tv_no_equipment)
        rvInventoryItems = dialogView.findViewById(R.id.rv_inventory_items)
        tvEmptyInventory = dialogView.findViewById(R.id.tv_empty_inventory)
        btnExpandInventory = dialogView.findViewById(R.id.btn_expand_inventory)
        
        // 设置RecyclerView
        rvInventoryItems.layoutManager = LinearLayoutManager(activity)
        // The list starts empty and is filled by updateInventoryDisplay through updateItems.
        inventoryAdapter = InventoryAdapter(mutableListOf()) { item, action ->
            handleItemAction(item, action)
        }
        rvInventoryItems.adapter = inventoryAdapter
    }
    
    /**
     * 设置监听器
     */
    private fun setupListeners() {
        // 关闭按钮
        dialog?.findViewById<Button>(R.id.btn_close_inventory)?.setOnClickListener {
            // The close button goes through hide() so the dialog reference is cleared.
            hide()
        }
        
        // 扩展背包按钮 - 广告功能
        btnExpandInventory.setOnClickListener {
            // The current activity is handed to the ad manager before the ad request. The backpack
            // list is not refreshed here after the ad.
            adManager.setCurrentActivity(activity)
            adManager.watchBackpackExpansionAd()
        }
    }
    
    /**
     * 更新背包显示
     */
    private fun updateInventoryDisplay() {
        // The player and backpack are read fresh on each call, so the display shows backpack state
        // after the latest action.
        val player = gameManager.getCurrentPlayer()
        val backpack = player.backpack
        
        // 合并相同物品并更新数量显示
        val mergedItems = mutableListOf<InventoryItem>()
        // Holds the ids of stackable items already emitted, so each id gives exactly one row no
        // matter how many stacks share it.
        val processedItemIds = mutableSetOf<String>()
        
        // Rows keep the order in which each id first appears in the backpack. NO_STACK items get
        // one row per stack, even when ids repeat.
        backpack.forEach { itemStack ->
            val itemId = itemStack.item.id
            
            // 对于不可堆叠的物品（工具、武器等），每个都单独显示
            if (itemStack.item.stackRule == StackRule.NO_STACK) {
                // A single stack's detailed status text is preferred; the plain description is
                // used when that text is empty.
                mergedItems.add(InventoryItem(
                    icon = itemStack.item.icon,
                    name = itemStack.displayName,
                    category = getCategoryDisplayName(itemStack.item.category),
                    count = itemStack.quantity,
                    description = itemStack.item.detailedStatusDescription.ifEmpty { itemStack.item.description },
                    isEquipped = itemStack.isEquipped
                ))
            } else {
                // 对于可堆叠的物品，检查是否已经处理过
                if (!processedItemIds.contains(itemId)) {
                    // 找到所有相同ID的物品堆叠
                    val sameItemStacks = backpack.filter { it.item.id == itemId }
                    
                    // A lone stack keeps its own display name and detailed description, the same
                    // as a non-stackable row.
                    if (sameItemStacks.size == 1) {
                        // 只有一个该物品，正常显示
                        val stack = sameItemStacks[0]
                        mergedItems.add(InventoryItem(
                            icon = stack.item.icon,
                            name = stack.displayName,
                            category = getCategoryDisplayName(stack.item.category),
                            count = stack.quantity,
                            description = stack.item.detailedStatusDescription.ifEmpty { stack.item.description },
                            isEquipped = stack.isEquipped
                        ))
                    } else {
                        // 多个堆叠，使用FoodGroupingHelper统一显示
                        val totalQuantity = sameItemStacks.sumOf { it.quantity }
                        // Several stacks collapse into one row. For example, stacks of the same id
                        // holding 3 and 2 give one row with count 5, named by FoodGroupingHelper.
                        val unifiedDisplayName = FoodGroupingHelper.getGroupedDisplayName(sameItemStacks)
                        val firstStack = sameItemStacks[0]
                        
                        // The merged row takes its icon, category and plain description from the
                        // first stack. The detailed status text is not used here.
                        mergedItems.add(InventoryItem(
                            icon = firstStack.item.icon,
                            name = unifiedDisplayName,
                            category = getCategoryDisplayName(firstStack.item.category),
                            count = totalQuantity,
                            description = firstStack.item.description,
                            isEquipped = sameItemStacks.any { it.isEquipped }
                        ))
                    }
                    
                    processedItemIds.add(itemId)
                }
            }
        }
        
        // The capacity text counts backpack stacks, not merged rows. For example, four stacks
        // shown as three rows still read "4/capacity".
        val backpackCapacity = player.backpackCapacity
        
        // 更新容量显示
        tvInventoryCapacity.text = "${backpack.size}/$backpackCapacity"
        
        // 更新背包列表
        inventoryAdapter?.updateItems(mergedItems)
        
        // 更新装备区域
        updateEquippedItems()
        
        // 显示/隐藏空提示
        val isEmpty = mergedItems.isEmpty()
        // The list and the empty hint are toggled opposite each other, so exactly one of them is
        // visible.
        rvInventoryItems.visibility = if (isEmpty) View.GONE else View.VISIBLE
        tvEmptyInventory.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }
    
    /**
     * 更新装备物品显示
     */
    private fun updateEquippedItems() {
        // Every refresh rebuilds this section, so old child views are removed first to avoid
        // duplicates.
        llEquippedItems.removeAllViews()
        
        // Equipped items come from the same backpack list; each equipped stack gets its own view
        // here, without the merging used in the main list.
        val player = gameManager.getCurrentPlayer()
        
        // 从统一的backpack获取装备的物品
        val equippedItems = player.backpack.filter { it.isEquipped }
        
        if (equippedItems.isEmpty()) {
            // 显示"空列表"
            llEquippedItems.addView(tvNoEquipment)
        } else {
            // 显示装备物品
            equippedItems.forEach { itemStack ->
                val item = InventoryItem(
                    icon = itemStack.item.icon,
                    name = itemStack.item.name,
                    category = getCategoryDisplayName(itemStack.item.category),
                    count = itemStack.quantity,
                    description = itemStack.item.statusDescription.ifEmpty { itemStack.item.description },
                    isEquipped = true
                )
                // Equipped views are created directly rather than through the adapter, so they
                // carry their own button listeners.
                val itemView = createEquippedItemView(item)
                llEquippedItems.addView(itemView)
            }
        }
    }
    
    /**
     * 创建装备物品视图
     */
    private fun createEquippedItemView(item: InventoryItem): View {
        val itemView = LayoutInflater.from(activity).inflate(R.layout.item_inventory, null)
        
        // 设置图标
        val iconView = itemView.findViewById<ImageView>(R.id.tv_item_icon)
        // The icon is looked up from the displayed name through ItemIconMapper, not from the
        // InventoryItem icon field.
        val iconResId = ItemIconMapper.getIconResourceByName(item.name)
        iconView.setImageResource(iconResId)
        itemView.findViewById<TextView>(R.id.tv_item_name).text = item.name
        itemView.findViewById<TextView>(R.id.tv_item_count).text = "x${item.count}"
        itemView.findViewById<TextView>(R.id.tv_item_description).text = item.description
        
        // 显示装备状态
        val statusView = itemView.findViewById<TextView>(R.id.tv_item_status)
        // The status label and the button text are fixed here because every item in this section
        // is equipped.
        statusView.text = "装备中"
        statusView.visibility = View.VISIBLE
        
        // 按钮
        val actionBtn = itemView.findViewById<Button>(R.id.btn_item_action)
        actionBtn.text = "卸下"
        // The unequip action passes this InventoryItem. handleItemAction then picks the slot from
        // its display category string.
        actionBtn.setOnClickListener { handleItemAction(item, "unequip") }
        
        // Discard from the equipped section goes through the same path as the list and removes one
        // unit.
        itemView.findViewById<Button>(R.id.btn_item_discard).setOnClickListener { 
            handleItemAction(item, "discard") 
        }
        
        return itemView
    }
    
    /**
     * 处理物品动作
     */
    private fun handleItemAction(item: InventoryItem, action: String) {
        // 从物品名称中提取实际的物品ID（移除数量后缀）
        val actualItemId = findItemIdByName(item.name)
        // When the name cannot be mapped, no GameManager call or redraw happens; only a message is
        // shown.
        if (actualItemId == null) {
            showToast("未找到物品: ${item.name}")
            return
        }
        
        // An action string not listed below does nothing here, but the display is still redrawn.
        when (action) {
            "use" -> {
                // 使用物品
                val success = gameManager.useItem(actualItemId)
                // The effect text is built from the database entry for the id, not from the
                // displayed row.
                if (success) {
                    val itemData = ItemDatabase.getItemById(actualItemId)
                    val effectText = getItemEffectMessage(itemData)
                    showToast("使用了 ${item.name}$effectText")
                    // onInventoryChanged is called only after a successful use, not after equip,
                    // unequip or discard.
                    onInventoryChanged?.invoke()
                } else {
                    showToast("无法使用 ${item.name}")
                }
            }
            
            "equip" -> {
                // 装备物品
                val success = gameManager.equipItem(actualItemId)
                if (success) {
                    showToast("装备了 ${item.name}")
                } else {
                    showToast("无法装备 ${item.name}")
                }
            }
            
            "unequip" -> {
                // 卸下物品
                val slot = when (item.category) {
                    "工具" -> EquipmentSlot.TOOL
                    "武器" -> EquipmentSlot.WEAPON
                    else -> null
                }
                // Only the "工具" and "武器" category strings from getCategoryDisplayName map to a
                // slot; any other category gets a refusal message without calling GameManager.
                if (slot != null) {
                    val success = gameManager.unequipItem(slot)
                    if (success) {
                        showToast("卸下了 ${item.name}")
                    } else {
                        showToast("无法卸下 ${item.name}")
                    }
                } else {
                    showToast("无法卸下此类型物品")
                }
            }
            
            "discard" -> {
                // 丢弃物品
                val success = gameManager.removeItemFromBackpack(actualItemId, 1)
                // One unit is removed per press, even when the merged row shows a larger count.
                if (success) {
                    showToast("丢弃了 ${item.name}")
                } else {
                    showToast("无法丢弃 ${item.name}")
                }
            }
        }
        
        // The redraw runs after every handled action whether it succeeded or not, so the rows
        // always match the backpack again.
        updateInventoryDisplay()
    }
    
    /**
     * 根据物品名称查找物品ID
     */
    private fun findItemIdByName(itemName: String): String? {
        // 特殊处理：支持鱼干和熏肉的多种事物类型显示名称
        when {
            // Prefix matches run before any cleanup, so a grouped name that starts with one of
            // these words still resolves, whatever follows it.
            itemName.startsWith("生肉") -> return "raw_meat"
            itemName.startsWith("生鱼") -> return "raw_fish"
            itemName.startsWith("烤肉") -> return "cooked_meat"
            itemName.startsWith("烤鱼") -> return "cooked_fish"
            itemName.startsWith("鱼干") -> return "dried_fish"
            itemName.startsWith("熏肉") -> return "dried_meat"
        }
        
        // 移除数量后缀
        val cleanName = itemName.replace(Regex("\\s*x\\d+$"), "").trim()
        
        // 物品名称到ID的映射
        when (cleanName) {
            "高级工作台" -> return "advanced_workbench"
            "稳固的龙骨" -> return "sturdy_keel"
            "兽皮" -> return "hide"
            "木头" -> return "wood"
            "木屋" -> return "wooden_house"
            "树脂" -> return "resin"
            "浆果" -> return "berry"
            "熔炉" -> return "furnace"
            "石头" -> return "stone"
            "石屋" -> return "stone_house"
            "石斧" -> return "stone_axe"
            "硬木" -> return "hardwood"
            "硝石" -> return "saltpeter"
            "石镐" -> return "stone_pickaxe"
            "竹子" -> return "bamboo"
            "竹矛" -> return "bamboo_spear"
            "竹笋" -> return "bamboo_shoot"
            "绷带" -> return "bandage"
            "绳索" -> return "rope"
            "脏水" -> return "dirty_water"
            "草药" -> return "herb"
            "营火" -> return "campfire"
            "藤蔓" -> return "vine"
            "铁斧" -> return "iron_axe"
            "铁矛" -> return "iron_spear"
            "铁锭" -> return "iron_ingot"
            "铁镐" -> return "iron_pickaxe"
            "黏土" -> return "clay"
            "储物箱" -> return "storage_box"
            "工作台" -> return "workbench"
            "晾晒架" -> return "drying_rack"
            "茅草屋" -> return "simple_shelter"
            "草药汤" -> return "herbal_soup"
            "铁矿石" -> return "iron_ore"
            "残破的图纸" -> return "torn_blueprint"
            "结实的绳索" -> return "strong_rope"
            "金属零件" -> return "metal_parts"
            "干净的淡水" -> return "clean_water"
            "防水的油布" -> return "waterproof_cloth"
        }
        
        // 如果直接映射失败，遍历数据库查找匹配的名称
        val allItems = ItemDatabase.getAllItems()
        // The fallback searches the database for an item whose name equals the cleaned name, then
        // the raw name, and returns null if neither matches.
        return allItems.values.find { item ->
            item.name == cleanName
        }?.id ?: allItems.values.find { item ->
            item.name == itemName
        }?.id
    }
    
    /**
     * 获取物品效果消息
     */
    private fun getItemEffectMessage(item: Item?): String {
        // Returns an empty string when the item is null or has no use effect.
        val useEffect = item?.useEffect ?: return ""
        
        val effects = mutableListOf<String>()
        
        // Health is reported in both directions, but hunger, thirst and stamina only when
        // positive. For example, healthChange -5 gives "损失5生命".
        if (useEffect.healthChange > 0) effects.add("恢复${useEffect.healthChange}生命")
        if (useEffect.healthChange < 0) effects.add("损失${-useEffect.healthChange}生命")
        if (useEffect.hungerChange > 0) effects.add("恢复${useEffect.hungerChange}饱腹")
        if (useEffect.thirstChange > 0) effects.add("恢复${useEffect.thirstChange}口渴")
        if (useEffect.staminaChange > 0) effects.add("恢复${useEffect.staminaChange}体力")
        
        // 状态效果
        when (item.id) {
            "bandage" -> effects.add("治疗受伤状态")
            "herbal_soup" -> effects.add("治疗生病状态")
        }
        
        // The leading separator lets the text append straight to the "使用了" message. For example,
        // health 10 and hunger 20 give "，恢复10生命，恢复20饱腹".
        return if (effects.isNotEmpty()) "，${effects.joinToString("，")}" else ""
    }
    
    /**
     * Used as an expression over the enum, this when must cover every constant, so adding a
     * category fails to compile until a label is added here. The unequip branch matches two of
     * these labels.
     */
    private fun getCategoryDisplayName(category: ItemCategory): String {
        return when (category) {
            ItemCategory.MATERIAL -> "材料"
            ItemCategory.TOOL -> "工具"
            ItemCategory.WEAPON -> "武器"
            ItemCategory.FOOD -> "食物"
            ItemCategory.CONSUMABLE -> "消耗品"
            ItemCategory.FACILITY -> "设施"
            ItemCategory.RAFT_COMPONENT -> "木筏部件"
        }
    }
    
    /**
     * Messages appear only when the host is a GameMainActivity; with any other activity, nothing
     * is shown.
     */
    private fun showToast(message: String) {
        // 使用自定义Toast显示消息
        if (activity is GameMainActivity) {
            activity.runOnUiThread {
                // The manager is read through reflection by field name, so renaming that field in
                // GameMainActivity throws NoSuchFieldException at runtime.
                val toastManagerField = activity.javaClass.getDeclaredField("customToastManager")
                toastManagerField.isAccessible = true
                val toastManager = toastManagerField.get(activity) as CustomToastManager
                toastManager.showToast(message)
            }
        }
    }
    
    // 数据类
    data class InventoryItem(
        val icon: String,
        val name: String,
        val category: String,
        var count: Int,
        val description: String,
        var isEquipped: Boolean = false
    )
}
