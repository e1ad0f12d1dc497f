/*
 * Shows the crafting window as a dialog: a four-column grid of recipes filtered by the facilities
 * built at the player's current location, a detail panel for the tapped recipe, and a craft
 * button. Opening the dialog inflates the view, binds views and adapters, wires listeners and
 * fills the grid, in that order. Tapping a cell stores the selection and fills the detail panel.
 * Pressing the button either crafts through GameManager or, for facility items, builds through it,
 * then rebuilds the grid and fires onCraftingChanged. Results are shown through the host
 * GameMainActivity's toast manager.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 网格式制造弹窗
 * 制造物品网格列表，以及选中物品的详细信息和配方
 */
class NewCraftingDialog(private val activity: AppCompatActivity) {
    
    /**
     * Null whenever the window is not open; hide() resets it, so each show() builds a fresh view.
     */
    private var dialog: Dialog? = null
    /**
     * Game state is read from this shared GameManager on every refresh, so the grid and details
     * reflect the moment they are built.
     */
    private val gameManager = GameManager.getInstance()
    
    // 制造状态变化监听器
    var onCraftingChanged: (() -> Unit)? = null
    
    // UI组件
    private lateinit var rvCraftingGrid: RecyclerView
    /**
     * These views are bound in initViews(); touching any of them before show() has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvEmptyState: TextView
    private lateinit var llItemDetails: LinearLayout
    private lateinit var ivDetailIcon: ImageView
    private lateinit var tvDetailName: TextView
    private lateinit var tvDetailStaminaCost: TextView
    private lateinit var tvDetailDescription: TextView
    private lateinit var rvMaterials: RecyclerView
    private lateinit var btnCraftItem: Button
    
    // 适配器
    private var craftingAdapter: CraftingGridAdapter? = null
    /**
     * Assigned in initViews(), so the safe calls on both adapters do nothing before the first
     * show().
     */
    private var materialAdapter: MaterialRequirementAdapter? = null
    
    // 当前选中的物品
    private var selectedItem: Item? = null
    
    fun show() {
        // Calling show() again while the window is open is ignored, which keeps a second dialog
        // from stacking on the first.
        if (dialog?.isShowing == true) return
        
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_crafting_new, null)
        
        // The window takes 90% of the screen width and 85% of its height, so a 1080x2340 screen
        // gives 972x1989 pixels.
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(dialogView)
            window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.9).toInt(),
                (activity.resources.displayMetrics.heightPixels * 0.85).toInt()
            )
            setCancelable(true)
        }
        
        // initViews() must run first because setupListeners() uses btnCraftItem, and
        // updateCraftingDisplay() needs the adapters it creates.
        initViews(dialogView)
        setupListeners()
        updateCraftingDisplay()
        
        dialog?.show()
    }
    
    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
    
    private fun initViews(dialogView: View) {
        rvCraftingGrid = dialogView.findViewById(R.id.rv_crafting_grid)
        tvEmptyState = dialogView.findViewById(R.id.tv_empty_state)
        llItemDetails = dialogView.findViewById(R.id.ll_item_details)
        ivDetailIcon = dialogView.findViewById(R.id.iv_detail_icon)
        tvDetailName = dialogView.findViewById(R.id.tv_detail_name)
        tvDetailStaminaCost = dialogView.findViewById(R.id.tv_detail_stamina_cost)
        tvDetailDescription = dialogView.findViewById(R.id.tv_detail_description)
        rvMaterials = dialogView.findViewById(R.id.rv_materials)
        btnCraftItem = dialogView.findViewById(R.id.btn_craft_item)
        
        // 设置制造网格RecyclerView
        rvCraftingGrid.layoutManager = GridLayoutManager(activity, 4)
        craftingAdapter = CraftingGridAdapter { item ->
            onItemClicked(item)
        }
        rvCraftingGrid.adapter = craftingAdapter
        
        // 设置材料RecyclerView
        rvMaterials.layoutManager = LinearLayoutManager(activity)
        materialAdapter = MaterialRequirementAdapter()
        rvMaterials.adapter = materialAdapter
    }
    
    private fun setupListeners() {
        // 关闭按钮
        dialog?.findViewById<Button>(R.id.btn_close)?.setOnClickListener {
            hide()
        }
        
        // 制造按钮
        btnCraftItem.setOnClickListener {
            // Pressing the button before any cell has been tapped does nothing, because there is
            // no selected item yet.
            selectedItem?.let { item ->
                craftItem(item)
            }
        }
    }
    
    private fun onItemClicked(item: Item) {
        selectedItem = item
        showItemDetails(item)
    }
    
    /**
     * Fills the detail panel for one item and recomputes the button, so calling it again after a
     * craft shows the new material counts.
     */
    private fun showItemDetails(item: Item) {
        // 显示详情区域
        llItemDetails.visibility = View.VISIBLE
        
        // 使用图标映射器获取正确的图标资源
        val iconRes = ItemIconMapper.getIconResourceByName(item.name)
        ivDetailIcon.setImageResource(iconRes)
        tvDetailName.text = item.name
        tvDetailStaminaCost.text = "消耗体力: ${item.staminaCost}"
        tvDetailDescription.text = item.description
        
        // 更新材料需求
        updateMaterialRequirements(item)
        
        // 更新制造按钮状态
        val canCraft = gameManager.canCraftItem(item.id)
        // Whether the button is enabled comes from GameManager.canCraftItem. The label comes from
        // getCraftingButtonText, which runs its own checks.
        btnCraftItem.isEnabled = canCraft
        
        // 设置按钮文字显示失败原因
        btnCraftItem.text = getCraftingButtonText(item)
    }
    
    /**
     * Runs the checks in a fixed order and returns the label of the first one that fails. For
     * example, a player short of both stamina and materials sees "体力不足". "制造" is returned only
     * when every check passes.
     */
    private fun getCraftingButtonText(item: Item): String {
        val player = gameManager.getCurrentPlayer()
        
        // 检查体力
        if (!player.canPerformAction(item.staminaCost)) {
            return "体力不足"
        }
        
        // 检查材料
        for (material in item.materials) {
            if (player.getItemCount(material.itemId) < material.quantity) {
                return "材料不足"
            }
        }
        
        // 检查设施要求
        if (item.requiredFacility.isNotEmpty()) {
            val currentLocation = gameManager.getCurrentState().currentLocation
            // A null current location counts as missing the facility, because the safe call gives
            // null and null != true.
            if (currentLocation?.hasFacility(item.requiredFacility) != true) {
                return "缺少设施"
            }
        }
        
        // 检查背包空间（设施类型不需要检查背包空间）
        if (item.category != ItemCategory.FACILITY) {
            // Works out the slots needed to add one unit of the item. If it needs 1 slot and
            // availableBackpackSlots is 0, the label is "背包不足".
            val requiredSlots = gameManager.calculateRequiredSlots(player.backpack, item, 1)
            if (requiredSlots > player.availableBackpackSlots) {
                return "背包不足"
            }
        }
        
        return "制造"
    }
    
    /**
     * Also clears the selection, so the craft button does nothing until another cell is tapped.
     */
    private fun hideItemDetails() {
        llItemDetails.visibility = View.GONE
        selectedItem = null
    }
    
    /**
     * Adds up quantities across all backpack stacks that share an item id. Stacks of 5 and 3 wood
     * become 8 before they reach the material adapter.
     */
    private fun updateMaterialRequirements(item: Item) {
        val player = gameManager.getCurrentPlayer()
        val inventory = mutableMapOf<String, Int>()
        
        // 构建库存映射 - 使用ItemStack和backpack
        player.backpack.forEach { itemStack ->
            inventory[itemStack.item.id] = inventory.getOrDefault(itemStack.item.id, 0) + itemStack.quantity
        }
        
        materialAdapter?.updateMaterials(item.materials, inventory)
    }
    
    /**
     * An empty list hides the grid, shows the empty-state text and closes the details. A non-empty
     * list leaves the current selection and detail panel as they are.
     */
    private fun updateCraftingDisplay() {
        val craftingItems = getCraftableItems()
        
        if (craftingItems.isEmpty()) {
            rvCraftingGrid.visibility = View.GONE
            tvEmptyState.visibility = View.VISIBLE
            hideItemDetails()
        } else {
            rvCraftingGrid.visibility = View.VISIBLE
            tvEmptyState.visibility = View.GONE
            craftingAdapter?.updateItems(craftingItems)
        }
    }
    
    /**
     * Builds the grid in a fixed order: basic recipes, the cave campfire, campfire recipes, the
     * shelter, storage box and workbench, then the workbench, furnace, drying rack and advanced
     * workbench recipes. Each group is added only when its facility is in builtFacilities. Each
     * entry records a flag saying whether it can be crafted now.
     */
    private fun getCraftableItems(): List<CraftingGridAdapter.CraftingItem> {
        val currentLocation = gameManager.getCurrentState().currentLocation
        // With no current location, the list of built facilities is empty, so only basic recipes
        // appear.
        val builtFacilities = currentLocation?.builtFacilities ?: emptyList()
        
        val items = mutableListOf<CraftingGridAdapter.CraftingItem>()
        
        // 获取基础制造物品（无设施要求，且不含篝火）
        val basicItems = gameManager.getCraftableItems("basic").filter { 
            // The campfire is left out of the basic group; it is added below only in the cave and
            // only while it is not yet built.
            it.requiredFacility.isEmpty() && it.id != "campfire"
        }
        for (item in basicItems) {
            val canCraft = gameManager.canCraftItem(item.id)
            items.add(CraftingGridAdapter.CraftingItem(item, canCraft))
        }
        
        // 在洞穴且尚未建造篝火时显示篝火
        if (currentLocation?.id == "cave" && !builtFacilities.contains("campfire")) {
            ItemDatabase.getItemById("campfire")?.let { campfire ->
                val canCraft = checkMaterialsDirectly(campfire)
                items.add(CraftingGridAdapter.CraftingItem(campfire, canCraft))
            }
        }
        
        // 如果已有篝火，获取篝火相关制造
        if (builtFacilities.contains("campfire")) {
            val campfireItems = gameManager.getCraftableItems("campfire").filter { 
                // Facility-category items from the campfire group are dropped here; the buildings
                // come from the fixed list below instead.
                it.category != ItemCategory.FACILITY 
            }
            for (item in campfireItems) {
                val canCraft = gameManager.canCraftItem(item.id)
                items.add(CraftingGridAdapter.CraftingItem(item, canCraft))
            }
            
            // 遮雨棚、储存箱和工作台：未建造且满足前置条件时显示
            val strategicBuildings = listOf("simple_shelter", "storage_box", "workbench")
            for (buildingId in strategicBuildings) {
                val building = ItemDatabase.getItemById(buildingId)
                if (building != null && !builtFacilities.contains(buildingId)) {
                    // 检查前置条件
                    val canBuild = canBuildBuilding(buildingId)
                    if (canBuild) {
                        val canCraft = checkMaterialsDirectly(building)
                        items.add(CraftingGridAdapter.CraftingItem(building, canCraft))
                    }
                }
            }
            
            // 如果已有工作台，获取工作台相关制造
            if (builtFacilities.contains("workbench")) {
                val workbenchItems = gameManager.getCraftableItems("workbench")
                for (item in workbenchItems) {
                    // 跳过已建造的设施
                    if (!builtFacilities.contains(item.id) || 
                        item.category != ItemCategory.FACILITY) {
                        val canCraft = gameManager.canCraftItem(item.id)
                        items.add(CraftingGridAdapter.CraftingItem(item, canCraft))
                    }
                }
            }

            
            // 如果已有熔炉，获取熔炉相关制造
            if (builtFacilities.contains("furnace")) {
                val furnaceItems = gameManager.getCraftableItems("furnace")
                for (item in furnaceItems) {
                    val canCraft = gameManager.canCraftItem(item.id)
                    items.add(CraftingGridAdapter.CraftingItem(item, canCraft))
                }
            }
            
            // 如果已有晾晒架，获取晾晒架相关制造
            if (builtFacilities.contains("drying_rack")) {
                val dryingRackItems = gameManager.getCraftableItems("drying_rack")
                for (item in dryingRackItems) {
                    val canCraft = gameManager.canCraftItem(item.id)
                    items.add(CraftingGridAdapter.CraftingItem(item, canCraft))
                }
            }
            
            // 如果已有高级工作台，获取高级工作台相关制造
            if (builtFacilities.contains("advanced_workbench")) {
                val advancedWorkbenchItems = gameManager.getCraftableItems("advanced_workbench")
                for (item in advancedWorkbenchItems) {
                    // 跳过已建造的设施
                    if (!builtFacilities.contains(item.id) || 
                        item.category != ItemCategory.FACILITY) {
                        val canCraft = gameManager.canCraftItem(item.id)
                        items.add(CraftingGridAdapter.CraftingItem(item, canCraft))
                    }
                }
            }
        }
        
        return items
    }
    
    /**
     * Only compares the player's count of each material with the amount needed; stamina,
     * facilities and backpack space are not checked. A recipe with no materials returns true.
     */
    private fun checkMaterialsDirectly(item: Item): Boolean {
        val player = gameManager.getCurrentPlayer()
        for (material in item.materials) {
            val requiredQuantity = material.quantity
            val playerItemCount = player.getItemCount(material.itemId)
            if (playerItemCount < requiredQuantity) {
                return false
            }
        }
        return true
    }
    
    /**
     * Returns false with no current location and for any id not listed. Each branch tests
     * facilities at the current location, for example the stone house needs a wooden house and no
     * stone house.
     */
    private fun canBuildBuilding(buildingId: String): Boolean {
        val currentLocation = gameManager.getCurrentState().currentLocation
        if (currentLocation == null) return false
        
        return when (buildingId) {
            "simple_shelter" -> {
                // 遮雨棚需要篝火
                currentLocation.hasFacility("campfire")
            }
            "wooden_house" -> {
                // 木屋需要有遮雨棚但没有木屋和石屋
                currentLocation.hasFacility("simple_shelter") &&
                !currentLocation.hasFacility("wooden_house") &&
                !currentLocation.hasFacility("stone_house")
            }
            "stone_house" -> {
                // 石屋需要有木屋但没有石屋
                currentLocation.hasFacility("wooden_house") && !currentLocation.hasFacility("stone_house")
            }
            "workbench" -> {
                // 工作台需要篝火
                currentLocation.hasFacility("campfire")
            }
            "storage_box" -> {
                // 储存箱需要篝火
                currentLocation.hasFacility("campfire")
            }
            "drying_rack" -> {
                // 晾晒架需要工作台或高级工作台
                currentLocation.hasFacility("workbench") || currentLocation.hasFacility("advanced_workbench")
            }
            "furnace" -> {
                // 熔炉需要工作台或高级工作台
                currentLocation.hasFacility("workbench") || currentLocation.hasFacility("advanced_workbench")
            }
            "advanced_workbench" -> {
                // 高级工作台需要工作台但没有高级工作台
                currentLocation.hasFacility("workbench") && !currentLocation.hasFacility("advanced_workbench")
            }
            "campfire" -> {
                // 篝火没有前置条件
                true
            }
            else -> false
        }
    }
    
    /**
     * Facility items return early into the build path, so GameManager.craftItem is called only for
     * non-facility items.
     */
    private fun craftItem(item: Item) {
        // 检查是否为设施类型
        if (item.category == ItemCategory.FACILITY) {
            // 设施类型通过buildFacility方法建造
            handleBuildFacility(item.id)
            return
        }
        
        // 通过GameManager执行制造
        val result = gameManager.craftItem(item.id)
        
        // 显示结果
        showToast(result.message)
        
        // On failure, only the message is shown and the grid keeps its flags.
        if (result.success) {
            // 制造成功，更新界面
            updateCraftingDisplay()
            onCraftingChanged?.invoke()
            
            // 刷新当前选中物品的详情显示
            selectedItem?.let { selected ->
                showItemDetails(selected)
            }
        }
    }
    
    /**
     * The stamina check runs only when the item is found in ItemDatabase. An unknown id goes
     * straight to GameManager.buildFacility, which supplies its own result message.
     */
    private fun handleBuildFacility(facilityId: String) {
        // 获取建造物品信息
        val item = ItemDatabase.getItemById(facilityId)
        val player = gameManager.getCurrentPlayer()
        
        // 检查体力
        if (item != null && !player.canPerformAction(item.staminaCost)) {
            // 关闭制造弹窗
            hide()
            
            // 通过GameMainActivity显示事件消息
            activity.runOnUiThread {
                // The message appears only when the host activity is a GameMainActivity; otherwise
                // the dialog just closes.
                val gameActivity = activity as? GameMainActivity
                gameActivity?.showEventMessage("体力不足，无法建造${item.name}。需要${item.staminaCost}点体力，请通过休息来恢复体力。")
            }
            
            // Returning here skips buildFacility, so no stamina or materials are spent.
            return
        }
        
        // 执行建造
        val result = gameManager.buildFacility(facilityId)
        
        // 显示结果
        showToast(result.message)
        
        // On success the grid is rebuilt, so a facility just built drops out of the build list,
        // and its details close with it.
        if (result.success) {
            // 建造成功，更新制造列表
            updateCraftingDisplay()
            hideItemDetails()
            onCraftingChanged?.invoke()
            
            activity.runOnUiThread {
                Handler(Looper.getMainLooper()).postDelayed({
                }, 500)
            }
        }
    }
    
    /**
     * Reads the host activity's customToastManager field by reflection and casts it to
     * CustomToastManager. When the activity is not a GameMainActivity, no message is shown.
     */
    private fun showToast(message: String) {
        // 使用CustomToastManager显示提示
        val gameActivity = activity as? GameMainActivity
        // The lookup and the display both run on the UI thread through runOnUiThread.
        gameActivity?.runOnUiThread {
            // 通过反射获取CustomToastManager实例
            val field = gameActivity.javaClass.getDeclaredField("customToastManager")
            field.isAccessible = true
            val toastManager = field.get(gameActivity) as CustomToastManager
            toastManager.showToast(message)
        }
    }
}
