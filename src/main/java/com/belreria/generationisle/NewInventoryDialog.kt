/*
 * Shows the current player's backpack as a five-column icon grid in a dialog, with a details panel
 * for the tapped slot and buttons to use, equip or unequip, and drop the item. show builds the
 * dialog, binds the views in initViews, wires the listeners, then fills the grid from GameManager
 * through updateInventoryDisplay. A slot tap records selectedSlotIndex and selectedItemStack, and
 * the action buttons read them. Each action calls GameManager and shows the result message. On
 * SUCCESS it re-reads the backpack, refreshes the grid and fires onInventoryChanged.
 */
package com.belreria.generationisle

import android.app.AlertDialog
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 物品栏对话框 - 图标网格设计
 */
class NewInventoryDialog(private val activity: AppCompatActivity) {
    
    /**
     * Singletons fetched once at construction; every refresh reads the player and backpack from
     * gameManager.
     */
    private val gameManager = GameManager.getInstance()
    private val audioManager = AudioManager.getInstance(activity)
    private val adManager = AdManager.getInstance()
    
    // UI组件
    private var dialog: Dialog? = null
    private lateinit var tvInventoryCapacity: TextView
    private lateinit var rvInventoryGrid: RecyclerView
    private lateinit var llItemDetails: LinearLayout
    private lateinit var ivDetailIcon: ImageView
    private lateinit var tvDetailName: TextView
    private lateinit var tvDetailCategory: TextView
    private lateinit var tvDetailDescription: TextView
    private lateinit var btnUseItem: Button
    private lateinit var btnEquipItem: Button
    private lateinit var btnDropItem: Button
    private lateinit var btnExpandInventory: LinearLayout
    
    // RecyclerView适配器
    private var inventoryAdapter: InventoryGridAdapter? = null
    
    // 当前选中的物品
    private var selectedSlotIndex: Int = -1
    /**
     * Stack captured at tap time; the action buttons act on it, so after a change it must be
     * replaced or it keeps stale data such as an old count or equip state.
     */
    private var selectedItemStack: ItemStack? = null
    
    // 回调
    var onInventoryChanged: (() -> Unit)? = null
    
    /**
     * 显示物品栏对话框
     */
    fun show() {
        // Prevents stacking a second dialog over a visible one; a hidden or dismissed dialog falls
        // through and is rebuilt with fresh views.
        if (dialog?.isShowing == true) return
        
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_inventory_new, null)
        
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(dialogView)
            
            window?.apply {
                val displayMetrics = activity.resources.displayMetrics
                // Window takes 90% of screen width and 85% of height, e.g. 1080x2400 px gives
                // 972x2040.
                val width = (displayMetrics.widthPixels * 0.9).toInt()
                val height = (displayMetrics.heightPixels * 0.85).toInt()
                setLayout(width, height)
            }
            
            setCancelable(true)
        }
        
        // Order matters: listeners and the refresh use the lateinit views that initViews assigns,
        // and setupListeners finds the close button through dialog, which is set just above.
        initViews(dialogView)
        setupListeners()
        updateInventoryDisplay()
        
        dialog?.show()
    }
    
    /**
     * 隐藏物品栏对话框
     */
    fun hide() {
        dialog?.dismiss()
        // Clearing the reference makes the next show build a new dialog and rebind every view.
        dialog = null
    }
    
    /**
     * 检查对话框是否显示
     */
    fun isShowing(): Boolean = dialog?.isShowing == true
    
    private fun initViews(view: View) {
        tvInventoryCapacity = view.findViewById(R.id.tv_inventory_capacity)
        rvInventoryGrid = view.findViewById(R.id.rv_inventory_grid)
        llItemDetails = view.findViewById(R.id.ll_item_details)
        ivDetailIcon = view.findViewById(R.id.iv_detail_icon)
        tvDetailName = view.findViewById(R.id.tv_detail_name)
        tvDetailCategory = view.findViewById(R.id.tv_detail_category)
        tvDetailDescription = view.findViewById(R.id.tv_detail_description)
        btnUseItem = view.findViewById(R.id.btn_use_item)
        btnEquipItem = view.findViewById(R.id.btn_equip_item)
        btnDropItem = view.findViewById(R.id.btn_drop_item)
        // The expand control is taken as the parent of its TextView, so the whole enclosing row is
        // clickable; the cast requires that parent to be a LinearLayout.
        btnExpandInventory = view.findViewById<TextView>(R.id.btn_expand_inventory).parent as LinearLayout
        
        // 设置RecyclerView
        rvInventoryGrid.layoutManager = GridLayoutManager(activity, 5)
        // The adapter starts sized to the current capacity; taps come back as slot index plus
        // stack, and a null stack means an empty slot.
        inventoryAdapter = InventoryGridAdapter(gameManager.getCurrentPlayer().backpackCapacity) { slotIndex, itemStack ->
            onSlotClicked(slotIndex, itemStack)
        }
        rvInventoryGrid.adapter = inventoryAdapter
    }
    
    private fun setupListeners() {
        // 关闭按钮
        dialog?.findViewById<Button>(R.id.btn_close_inventory)?.setOnClickListener {
            audioManager.playClickSound()
            hide()
        }
        
        // 使用按钮
        btnUseItem.setOnClickListener {
            audioManager.playClickSound()
            // With nothing selected, a tap only plays the click sound.
            selectedItemStack?.let { itemStack ->
                useItem(itemStack)
            }
        }
        
        // 装备按钮
        btnEquipItem.setOnClickListener {
            audioManager.playClickSound()
            selectedItemStack?.let { itemStack ->
                equipItem(itemStack)
            }
        }
        
        // 丢弃按钮
        btnDropItem.setOnClickListener {
            audioManager.playClickSound()
            selectedItemStack?.let { itemStack ->
                dropItem(itemStack)
            }
        }
        
        // 扩容按钮
        btnExpandInventory.setOnClickListener {
            audioManager.playClickSound()
            // The ad manager is given this activity before the ad request is made.
            adManager.setCurrentActivity(activity)
            adManager.watchBackpackExpansionAd()
        }
    }
    
    private fun onSlotClicked(slotIndex: Int, itemStack: ItemStack?) {
        // Selection is stored even for an empty slot, leaving selectedItemStack null so the action
        // buttons do nothing.
        selectedSlotIndex = slotIndex
        selectedItemStack = itemStack
        
        if (itemStack != null) {
            showItemDetails(itemStack)
        } else {
            hideItemDetails()
        }
    }
    
    private fun showItemDetails(itemStack: ItemStack) {
        llItemDetails.visibility = View.VISIBLE
        
        // 设置图标
        val iconRes = ItemIconMapper.getIconResourceByName(itemStack.item.name)
        ivDetailIcon.setImageResource(iconRes)
        
        // 设置名称
        tvDetailName.text = itemStack.displayName
        
        // 设置分类
        tvDetailCategory.text = getCategoryDisplayName(itemStack.item.category)
        
        // 设置描述
        tvDetailDescription.text = if (itemStack.item.detailedStatusDescription.isNotEmpty()) {
            // Detailed status text takes priority, and the plain description is the fallback when
            // it is empty.
            itemStack.item.detailedStatusDescription
        } else {
            itemStack.item.description
        }
        
        // 设置按钮
        setupActionButtons(itemStack)
    }
    
    private fun hideItemDetails() {
        llItemDetails.visibility = View.GONE
    }
    
    private fun setupActionButtons(itemStack: ItemStack) {
        val item = itemStack.item
        
        // 使用按钮（仅消耗品）
        btnUseItem.visibility = if (item.isConsumable) View.VISIBLE else View.GONE
        
        // 装备按钮（可装备物品）
        if (item.isEquippable) {
            btnEquipItem.visibility = View.VISIBLE
            // The label follows isEquipped because the same button either unequips or equips.
            btnEquipItem.text = if (itemStack.isEquipped) "\u5378\u4e0b" else "\u88c5\u5907"
        } else {
            btnEquipItem.visibility = View.GONE
        }
        
        // 丢弃按钮（始终可用）
        btnDropItem.visibility = View.VISIBLE
    }
    
    private fun updateInventoryDisplay() {
        val player = gameManager.getCurrentPlayer()
        val backpack = player.backpack
        
        // 更新容量显示
        tvInventoryCapacity.text = "${backpack.size}/${player.backpackCapacity}"
        
        // 更新网格
        inventoryAdapter?.updateCapacity(player.backpackCapacity)
        inventoryAdapter?.updateItems(backpack)
        
        // 如果当前选中的物品不在背包中，清除选择
        if (selectedSlotIndex >= 0 && selectedSlotIndex < backpack.size) {
            val currentItem = backpack.getOrNull(selectedSlotIndex)
            if (currentItem != selectedItemStack) {
                selectedItemStack = null
                selectedSlotIndex = -1
                hideItemDetails()
                inventoryAdapter?.setSelectedSlot(-1)
            }
        }
    }
    
    private fun useItem(itemStack: ItemStack) {
        // The item is passed by id, so the manager picks the stack; the result carries the message
        // and a type checked for SUCCESS.
        val result = gameManager.useItemWithResult(itemStack.item.id)
        showToast(result.message)
        
        if (result.type == ActionResultType.SUCCESS) {
            // 保存当前选中的物品信息
            val previousSelectedItem = selectedItemStack
            
            // The refresh may clear the selection when the slot's stack changed, so the old stack
            // was saved first and is looked up again by id.
            updateInventoryDisplay()
            onInventoryChanged?.invoke()
            
            // 更新详情面板以反映最新的物品信息
            if (previousSelectedItem != null) {
                // 查找更新后的物品信息（可能数量已更改）
                val updatedItem = gameManager.getCurrentPlayer().backpack.find { 
                    it.item.id == previousSelectedItem.item.id 
                }
                if (updatedItem != null) {
                    selectedItemStack = updatedItem
                    showItemDetails(updatedItem)
                } else {
                    // 物品已用完，以数量0显示详情
                    showItemDetails(previousSelectedItem.copy(previousSelectedItem.item, 0))
                }
            }
        }
    }
    
    private fun equipItem(itemStack: ItemStack) {
        // One button toggles: an equipped stack is unequipped, otherwise equipped.
        val result = if (itemStack.isEquipped) {
            gameManager.unequipItemWithResult(itemStack.item.id)
        } else {
            gameManager.equipItemWithResult(itemStack.item.id)
        }
        
        showToast(result.message)
        
        if (result.type == ActionResultType.SUCCESS) {
            // The slot now holds the changed stack; taking it as the selection keeps the details open.
            selectedItemStack = gameManager.getCurrentPlayer().backpack.getOrNull(selectedSlotIndex)
            // Because selectedItemStack already holds the slot's new stack, the equality check in
            // updateInventoryDisplay matches and keeps the panel.
            updateInventoryDisplay()
            onInventoryChanged?.invoke()
            
            // 更新详情面板以显示装备状态变化
            selectedItemStack?.let { showItemDetails(it) }
        }
    }
    
    private fun dropItem(itemStack: ItemStack) {
        // The drop waits for confirmation, and only the positive button calls the manager.
        AlertDialog.Builder(activity)
            .setTitle("\u786e\u8ba4\u4e22\u5f03")
            .setMessage("\u786e\u5b9a\u8981\u4e22\u5f03 ${itemStack.item.name} \u5417\uff1f")
            .setPositiveButton("\u786e\u5b9a") { _, _ ->
                val result = gameManager.dropItem(itemStack.item.id, 1)
                // Each confirmation drops one unit matched by id, even from a larger stack.
                showToast(result.message)
                
                if (result.type == ActionResultType.SUCCESS) {
                    updateInventoryDisplay()
                    onInventoryChanged?.invoke()
                    // The panel is hidden after a successful drop whether or not units remain.
                    hideItemDetails()
                }
            }
            .setNegativeButton("\u53d6\u6d88", null)
            .show()
    }
    
    private fun expandInventory() {}
    
    private fun getCategoryDisplayName(category: ItemCategory): String {
        // The when must be exhaustive over ItemCategory, so a new category fails compilation until
        // it gets a label.
        return when (category) {
            ItemCategory.FOOD -> "\u98df\u7269"
            ItemCategory.TOOL -> "\u5de5\u5177"
            ItemCategory.WEAPON -> "\u6b66\u5668"
            ItemCategory.MATERIAL -> "\u6750\u6599"
            ItemCategory.CONSUMABLE -> "\u6d88\u8017\u54c1"
            ItemCategory.FACILITY -> "\u8bbe\u65bd"
            ItemCategory.RAFT_COMPONENT -> "\u6728\u8239\u7ec4\u4ef6"
        }
    }
    
    private fun showToast(message: String) {
        // Messages appear only when the host is GameMainActivity, and with any other activity
        // nothing is shown.
        if (activity is GameMainActivity) {
            // runOnUiThread runs the block at once on the UI thread and posts it otherwise.
            activity.runOnUiThread {
                // 通过反射使用GameMainActivity中的自定义Toast管理器
                val customToastField = activity.javaClass.getDeclaredField("customToastManager")
                customToastField.isAccessible = true
                val customToastManager = customToastField.get(activity) as CustomToastManager
                customToastManager.showToast(message)
            }
        }
    }
    
    /**
     * 刷新显示（用于外部调用）
     */
    fun refreshDisplay() {
        // Lets callers refresh after outside changes; it needs the views bound by show, since they
        // are lateinit.
        updateInventoryDisplay()
    }
}
