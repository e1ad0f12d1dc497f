/*
 * Builds a dialog window that lists what the player can craft or build at the current location,
 * and sends taps on those rows back into GameManager. show() inflates the layout, sizes the
 * window, wires the RecyclerView adapter and the close button, then calls updateDisplay().
 * updateDisplay() turns the location's built facilities into a flat list of section headers and
 * item rows for IntegratedContentAdapter. The adapter calls back with an item id and a building
 * flag, which selects the build or the craft handler; on success each handler refreshes the list
 * and fires onItemCrafted. The failure-message and button-text methods are reachable from the
 * adapter, which receives this instance in its constructor.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemCategory
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.Player

/**
 * 集成制作建筑对话框
 * 统一显示基础制作和地点建筑制作
 */
class IntegratedCraftingDialog(
    private val activity: AppCompatActivity,
    private val particleEffectManager: ParticleEffectManager,
    private val onItemCrafted: (() -> Unit)? = null
) {
    
    /**
     * A shared singleton. Every check and action reads its state at call time, so the rows show
     * the state as of the last updateDisplay() call.
     */
    private val gameManager = GameManager.getInstance()
    
    // UI组件
    private var dialog: Dialog? = null
    /**
     * Set by initViews() inside show(). updateDisplay() reads these, so calling it before the
     * first show() throws UninitializedPropertyAccessException.
     */
    private lateinit var rvContent: RecyclerView
    private lateinit var tvEmptyState: TextView
    
    // 适配器
    private var contentAdapter: IntegratedContentAdapter? = null

    /**
     * 显示对话框
     */
    fun show() {
        // 检查对话框是否已经显示
        if (dialog?.isShowing == true) {
            // Repeated show() calls do nothing while the dialog is visible. A dialog cancelled by
            // the system has isShowing false, so the next show() builds a fresh one.
            return
        }

        // The view is inflated with no parent, so the root's XML layout params are not applied.
        // The window size set below governs instead.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_integrated_crafting, null)
        
        // The theme asks for fullscreen, but setLayout below overrides the window size, so the
        // dialog takes part of the screen.
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(dialogView)
            
            window?.apply {
                // 设置对话框大小
                val displayMetrics = activity.resources.displayMetrics
                // The window is 90% of the screen width and 80% of its height. For example, a
                // 1080×2400 px screen gives 972×1920 px, and the window is centred.
                val width = (displayMetrics.widthPixels * 0.9).toInt()
                val height = (displayMetrics.heightPixels * 0.8).toInt()
                setLayout(width, height)
                setGravity(Gravity.CENTER)
                setBackgroundDrawableResource(android.R.color.transparent)
                
                // With these flags the window does not take input focus. Touches outside its
                // bounds go to the activity behind it rather than being consumed, and the window
                // is still told about them as outside touches.
                addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
                
                // 提高对话框的Z轴位置，确保显示在底部HUD之上
                dialogView.elevation = 1000f
                dialogView.translationZ = 1000f
            }
            
            // A cancel dismisses the dialog without going through hide(), so the dialog field
            // keeps the dismissed instance until the next show() replaces it.
            setCancelable(true)
        }
        
        // Order matters. initViews() sets the lateinit views and the adapter that updateDisplay()
        // uses. setupListeners() looks up the button through the dialog, which works because
        // setContentView has already run.
        initViews(dialogView)
        setupListeners()
        updateDisplay()
        
        dialog?.show()
    }
    
    /**
     * 隐藏对话框
     */
    fun hide() {
        // Nulling the field lets the next show() build a new dialog. Calling hide() when nothing
        // is shown does nothing.
        this.dialog?.dismiss()
        this.dialog = null
    }
    
    /**
     * 初始化视图
     */
    private fun initViews(dialogView: View) {
        rvContent = dialogView.findViewById(R.id.rv_content)
        tvEmptyState = dialogView.findViewById(R.id.tv_empty_state)
        
        // 设置RecyclerView
        rvContent.layoutManager = LinearLayoutManager(activity)
        // The callback's boolean picks the build path or the craft path. Passing this gives the
        // adapter the failure-message and button-text helpers.
        contentAdapter = IntegratedContentAdapter(
            { itemId, isBuilding ->
                if (isBuilding) {
                    handleBuildFacility(itemId)
                } else {
                    handleCraftItem(itemId)
                }
            },
            this
        )
        rvContent.adapter = contentAdapter
    }
    
    /**
     * 设置监听器
     */
    private fun setupListeners() {
        // If the layout has no btn_close, the ?. call leaves the close action unwired without
        // error.
        dialog?.findViewById<Button>(R.id.btn_close)?.setOnClickListener {
            hide()
        }
    }
    
    /**
     * 更新显示内容
     */
    private fun updateDisplay() {
        // When there is no current location, builtFacilities is empty and the cave test fails, so
        // the else branch runs. The campfire section is then skipped, canBuildBuilding returns
        // false, and only basic items appear.
        val currentLocation = gameManager.getCurrentState().currentLocation
        val builtFacilities = currentLocation?.builtFacilities ?: emptyList()
        
        // The order in which rows are added is the display order. It runs: basic items, the
        // campfire offer or the campfire recipes, the follow-up buildings, then the workbench,
        // advanced workbench, furnace and drying rack sections.
        val contentItems = mutableListOf<ContentItem>()
        
        // 添加基础制作分类
        val basicItems = gameManager.getCraftableItems("basic")
            .filter { it.requiredFacility.isEmpty() && it.id != "campfire" }
        if (basicItems.isNotEmpty()) {
            // A header is added only when its section has at least one item, so empty sections
            // leave no header behind.
            contentItems.add(ContentItem.CategoryHeader("\ud83d\udd27 \u57fa\u7840\u5236\u4f5c", isExpanded = true))
            basicItems.forEach { item ->
                val canCraft = gameManager.canCraftItem(item.id)
                // 如果是建筑物品（包含所有FACILITY类别），使用BuildingItem类型
                if (item.category == ItemCategory.FACILITY) {
                    // Items in the FACILITY category become BuildingItem rows, so a tap on them
                    // goes to the build path even though they come from the basic recipes.
                    contentItems.add(ContentItem.BuildingItem(item, canCraft, isBuilt = false))
                } else {
                    contentItems.add(ContentItem.CraftingItem(item, canCraft))
                }
            }
        }
        
        // 查看营火建筑
        val hasCampfire = builtFacilities.contains("campfire")
        
        // This branch holds only at the cave while it has no campfire; there, the campfire offer
        // is the only row added after the basic items. Every other case takes the else branch. At
        // a location with no campfire, the campfire recipes are skipped there, and the three
        // follow-up buildings are hidden because canBuildBuilding requires
        // hasFacility("campfire").
        if (!hasCampfire && currentLocation?.id == "cave") {
            // 营火还没建造，在洞穴地点显示营火建筑选项
            ItemDatabase.getItemById("campfire")?.let { campfireBuilding ->
                val canBuild = checkMaterialsDirectly(campfireBuilding)
                contentItems.add(ContentItem.BuildingItem(campfireBuilding, canBuild, isBuilt = false))
            }
        } else {
            // 营火已建造时显示营火相关制作物品
            if (hasCampfire) {
                // FACILITY items are dropped here, so buildings unlocked by the campfire appear
                // only through the fixed list below.
                val campfireItems = gameManager.getCraftableItems("campfire")
                    .filter { it.category != ItemCategory.FACILITY }
                if (campfireItems.isNotEmpty()) {
                    contentItems.add(ContentItem.CategoryHeader("\ud83d\udd25 \u8425\u706b", isExpanded = true))
                    campfireItems.forEach { item ->
                        val canCraft = gameManager.canCraftItem(item.id)
                        contentItems.add(ContentItem.CraftingItem(item, canCraft))
                    }
                }
            }
            
            // 显示营火后续建筑
            listOf("simple_shelter", "storage_box", "workbench").forEach { facilityId ->
                ItemDatabase.getItemById(facilityId)?.let { facility ->
                    val isBuilt = builtFacilities.contains(facilityId)
                    val buildingUnlocked = canBuildBuilding(facilityId)
                    
                    if (!isBuilt && buildingUnlocked) {
                        // 只显示未建造且已解锁的建筑
                        val canBuild = checkMaterialsDirectly(facility)
                        contentItems.add(ContentItem.BuildingItem(facility, canBuild, isBuilt = false))
                    }
                }
            }
            
            // 显示工作台相关制作物品
            if (builtFacilities.contains("workbench")) {
                val workbenchItems = gameManager.getCraftableItems("workbench")
                if (workbenchItems.isNotEmpty()) {
                    // 检查是否有未建造的设施
                    val unbuiltFacilities = workbenchItems.filter { 
                        it.category == ItemCategory.FACILITY && !builtFacilities.contains(it.id) 
                    }
                    
                    // The workbench header stays while a facility here is unbuilt or any
                    // non-facility item exists, so ordinary recipes outlast the facilities.
                    if (unbuiltFacilities.isNotEmpty() || workbenchItems.any { it.category != ItemCategory.FACILITY }) {
                        contentItems.add(ContentItem.CategoryHeader("\ud83d\udd28 \u5de5\u4f5c\u53f0", isExpanded = true))
                        workbenchItems.forEach { item ->
                            // 只显示未建造的设施或普通物品
                            if (!builtFacilities.contains(item.id)) {
                                val canCraft = gameManager.canCraftItem(item.id)
                                if (item.category == ItemCategory.FACILITY) {
                                    contentItems.add(ContentItem.BuildingItem(item, canCraft, isBuilt = false))
                                } else {
                                    contentItems.add(ContentItem.CraftingItem(item, canCraft))
                                }
                            }
                        }
                    }
                }
            }
            
            // 显示高级工作台相关制作物品
            if (builtFacilities.contains("advanced_workbench")) {
                val advancedWorkbenchItems = gameManager.getCraftableItems("advanced_workbench")
                if (advancedWorkbenchItems.isNotEmpty()) {
                    // 检查是否有未建造的设施
                    val unbuiltFacilities = advancedWorkbenchItems.filter { 
                        it.category == ItemCategory.FACILITY && !builtFacilities.contains(it.id) 
                    }
                    
                    // Like the workbench section, this one stays visible while any non-facility
                    // item exists, even after every facility here is built.
                    if (unbuiltFacilities.isNotEmpty() || advancedWorkbenchItems.any { it.category != ItemCategory.FACILITY }) {
                        contentItems.add(ContentItem.CategoryHeader("\u2692\ufe0f \u9ad8\u7ea7\u5de5\u4f5c\u53f0", isExpanded = true))
                        advancedWorkbenchItems.forEach { item ->
                            // 只显示未建造的设施或普通物品
                            if (!builtFacilities.contains(item.id) || item.category != ItemCategory.FACILITY) {
                                val canCraft = gameManager.canCraftItem(item.id)
                                if (item.category == ItemCategory.FACILITY) {
                                    contentItems.add(ContentItem.BuildingItem(item, canCraft, isBuilt = false))
                                } else {
                                    contentItems.add(ContentItem.CraftingItem(item, canCraft))
                                }
                            }
                        }
                    }
                }
            }
            
            // 显示各种设施的制作选项
            if (builtFacilities.contains("furnace")) {
                // Every item in the furnace and drying-rack sections becomes a CraftingItem,
                // whatever its category.
                val furnaceItems = gameManager.getCraftableItems("furnace")
                if (furnaceItems.isNotEmpty()) {
                    contentItems.add(ContentItem.CategoryHeader("\ud83d\udd25 \u7194\u7089", isExpanded = true))
                    furnaceItems.forEach { item ->
                        val canCraft = gameManager.canCraftItem(item.id)
                        contentItems.add(ContentItem.CraftingItem(item, canCraft))
                    }
                }
            }
            
            if (builtFacilities.contains("drying_rack")) {
                val dryingItems = gameManager.getCraftableItems("drying_rack")
                if (dryingItems.isNotEmpty()) {
                    contentItems.add(ContentItem.CategoryHeader("\ud83e\udea4 \u667e\u6652\u67b6", isExpanded = true))
                    dryingItems.forEach { item ->
                        val canCraft = gameManager.canCraftItem(item.id)
                        contentItems.add(ContentItem.CraftingItem(item, canCraft))
                    }
                }
            }

        }
        
        // 更新RecyclerView
        val isEmpty = contentItems.isEmpty()
        // Exactly one of the list and the empty-state text is visible at a time.
        rvContent.visibility = if (!isEmpty) View.VISIBLE else View.GONE
        tvEmptyState.visibility = if (isEmpty) View.VISIBLE else View.GONE
        
        // This is skipped if initViews() has not created the adapter.
        contentAdapter?.updateContent(contentItems)
    }
    
    /**
     * 直接检查材料是否足够
     */
    private fun checkMaterialsDirectly(building: Item): Boolean {
        // Returns false at the first shortfall and true when the material list is empty. For
        // example, a recipe needing 3 wood fails when the player holds 2.
        val player = gameManager.getCurrentPlayer()
        
        for (material in building.materials) {
            val requiredQuantity = material.quantity
            val currentQuantity = player.getItemCount(material.itemId)
            
            if (currentQuantity < requiredQuantity) {
                return false
            }
        }
        return true
    }
    
    /**
     * 检查建筑是否可以建造（解锁条件）
     */
    private fun canBuildBuilding(buildingId: String): Boolean {
        // With no current location, every id returns false, including campfire.
        val currentLocation = gameManager.getCurrentState().currentLocation ?: return false
        
        // Ids not listed here return false. That is why the follow-up list in updateDisplay() only
        // shows the ids handled below.
        return when (buildingId) {
            "storage_box" -> {
                // 储物箱需要营火
                currentLocation.hasFacility("campfire")
            }
            "simple_shelter" -> {
                // 简易棚屋需要营火
                currentLocation.hasFacility("campfire")
            }
            "workbench" -> {
                // 工作台需要营火
                currentLocation.hasFacility("campfire")
            }
            "wooden_house" -> {
                // 木屋需要简易棚屋但没有木屋和石屋
                val hasShelter = currentLocation.hasFacility("simple_shelter")
                val hasWoodenHouse = currentLocation.hasFacility("wooden_house")
                val hasStoneHouse = currentLocation.hasFacility("stone_house")
                
                // For example, with a shelter built and no houses, this returns true. Once either
                // a wooden or a stone house exists, wooden_house is no longer offered.
                hasShelter && !hasWoodenHouse && !hasStoneHouse
            }
            "stone_house" -> {
                // 石屋需要木屋但没有石屋
                val hasWoodenHouse = currentLocation.hasFacility("wooden_house")
                val hasStoneHouse = currentLocation.hasFacility("stone_house")
                
                // The stone house unlocks from the wooden house alone and stops being offered once
                // one is built.
                hasWoodenHouse && !hasStoneHouse
            }
            "advanced_workbench" -> {
                // 高级工作台需要工作台但没有高级工作台
                val hasWorkbench = currentLocation.hasFacility("workbench")
                val hasAdvancedWorkbench = currentLocation.hasFacility("advanced_workbench")
                
                // Only one advanced workbench is offered per location.
                hasWorkbench && !hasAdvancedWorkbench
            }
            "furnace" -> {
                // 熔炉需要工作台或高级工作台
                currentLocation.hasFacility("workbench") || currentLocation.hasFacility("advanced_workbench")
            }
            "drying_rack" -> {
                // 晾晒架需要工作台或高级工作台
                currentLocation.hasFacility("workbench") || currentLocation.hasFacility("advanced_workbench")
            }

            "campfire" -> {
                // 营火作为基础建筑，始终可以建造
                true
            }
            else -> false
        }
    }
    
    /**
     * 处理建造设施
     */
    private fun handleBuildFacility(facilityId: String) {
        // 先检查设施信息
        val facility = ItemDatabase.getItemById(facilityId)
        // The stamina check runs only when the id is found in ItemDatabase. An unknown id goes
        // straight to gameManager.buildFacility, which reports its own result.
        val player = gameManager.getCurrentPlayer()
        
        // 检查体力是否足够
        if (facility != null && !player.canPerformAction(facility.staminaCost)) {
            // The dialog closes before the message is shown, so the event message is not hidden
            // behind it.
            hide() // 关闭制作界面
            
            // 显示体力不足提示消息
            activity.runOnUiThread {
                (activity as? GameMainActivity)?.let { mainActivity: GameMainActivity ->
                    val message = "\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5efa\u9020${facility.name}\u3002\u9700\u8981${facility.staminaCost}\u70b9\u4f53\u529b\uff0c\u8bf7\u901a\u8fc7\u4f11\u606f\u6765\u6062\u590d\u4f53\u529b\u3002"
                    mainActivity.showEventMessage(message)
                }
            }
            return
        }
        
        // 调用GameManager来建造设施
        val result = gameManager.buildFacility(facilityId)
        
        // The result message is shown as a toast for both success and failure.
        showToast(result.message)
        
        // 如果建造成功，更新UI
        if (result.success) {
            // The list is rebuilt before the callback, so a newly built facility's section appears
            // right away and the host can refresh its own views.
            updateDisplay()
            onItemCrafted?.invoke()
            
            activity.runOnUiThread {
                Handler(Looper.getMainLooper()).postDelayed({
                }, 500)
            }
        }
    }

    /**
     * 强制建造设施（跳过材料检查）
     */
    private fun forceBuildFacility(facilityId: String) {
        // 调用GameManager来强制建造设施
        val result = gameManager.forceBuildFacility(facilityId)
        
        // This follows the same flow as handleBuildFacility after its stamina check, but calls
        // gameManager.forceBuildFacility.
        showToast(result.message)
        
        // 如果建造成功，更新UI
        if (result.success) {
            updateDisplay()
            onItemCrafted?.invoke()
            
            activity.runOnUiThread {
                Handler(Looper.getMainLooper()).postDelayed({
                }, 500)
            }
        }
    }
    
    /**
     * 处理制作物品 - 委托给GameManager进行实际制作
     */
    private fun handleCraftItem(itemId: String) {
        // 调用GameManager来实际制作物品
        val result = gameManager.craftItem(itemId)
        
        // A failed craft only shows the toast. A successful one shows the toast, plays the effect,
        // refreshes the list and fires the callback, and only then checks for death.
        if (result.success) {
            showToast(result.message)
            
            // 播放制作成功特效
            dialog?.findViewById<View>(R.id.rv_content)?.let { contentView ->
                particleEffectManager.showCraftingSuccessEffect(contentView)
            }
            
            updateDisplay()
            onItemCrafted?.invoke()
            
            // 检查玩家是否死亡
            val deathResult = gameManager.checkPlayerDeath()
            // A non-null death result closes the dialog and passes the result to the activity's
            // death handling.
            if (deathResult != null) {
                hide()
                (activity as? GameMainActivity)?.let { mainActivity: GameMainActivity ->
                    mainActivity.handlePlayerDeath(deathResult)
                }
                return
            }
        } else {
            showToast(result.message)
        }
    }

    private fun showToast(message: String) {
        (activity as? GameMainActivity)?.runOnUiThread {
            // The toast manager is read through reflection on a declared field of
            // GameMainActivity. A missing field or a different type throws NoSuchFieldException or
            // ClassCastException. If the activity is not a GameMainActivity, no toast is shown.
            val toastManagerField = (activity as GameMainActivity).javaClass.getDeclaredField("customToastManager")
            toastManagerField.isAccessible = true
            val manager = toastManagerField.get(activity) as CustomToastManager
            manager.showToast(message)
        }
    }
    
    /**
     * 显示制造失败的详细提示消息
     */
    internal fun showCraftingFailureMessage(item: Item) {
        // Low stamina ends the method with its own message. Otherwise every other reason is
        // collected before one combined message is shown.
        val player = gameManager.getCurrentPlayer()
        
        // 检查体力是否足够
        if (!player.canPerformAction(item.staminaCost)) {
            val message = "\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5236\u9020${item.name}\u3002\u9700\u8981${item.staminaCost}\u70b9\u4f53\u529b\uff0c\u8bf7\u901a\u8fc7\u4f11\u606f\u6765\u6062\u590d\u4f53\u529b\u3002"
            hide()
            (activity as? GameMainActivity)?.let { mainActivity: GameMainActivity ->
                mainActivity.showEventMessage(message)
            }
            return
        }
        
        // 检查材料是否足够
        val missingItems = mutableListOf<String>()
        for (material in item.materials) {
            val currentQuantity = player.getItemCount(material.itemId)
            if (currentQuantity < material.quantity) {
                val materialItem = ItemDatabase.getItemById(material.itemId)
                // If the material is not in ItemDatabase, the message falls back to its raw id.
                val materialName = materialItem?.name ?: material.itemId
                // Each short material adds one entry. For example, needing 4 of one material while
                // holding 1, and 2 of another while holding 0, gives two entries, joined below.
                missingItems.add("${materialName}\u4e0d\u8db3\uff08\u9700\u8981${material.quantity}\u4e2a\uff0c\u62e5\u6709${currentQuantity}\u4e2a\uff09")
            }
        }
        
        // 检查设施是否存在
        if (item.requiredFacility.isNotEmpty()) {
            val location = gameManager.getCurrentState().currentLocation
            if (location == null || !location.hasFacility(item.requiredFacility)) {
                // The facility is named by its raw requiredFacility id, not a display name.
                missingItems.add("\u9700\u8981${item.requiredFacility}")
            }
        }
        
        // 检查背包空间是否足够
        val requiredSlots = gameManager.calculateRequiredSlots(player.backpack, item, 1)
        val availableSlots = player.availableBackpackSlots
        if (requiredSlots > availableSlots) {
            missingItems.add("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff08\u9700\u8981${requiredSlots}\u4e2a\u683c\u5b50\uff0c\u4f46\u53ea\u6709${availableSlots}\u4e2a\u683c\u5b50\uff09")
        }
        
        // 生成具体的错误消息
        val message = if (missingItems.isNotEmpty()) {
            val itemsText = missingItems.joinToString("\u3001")
            "\u65e0\u6cd5\u5236\u9020${item.name}\uff1a$itemsText"
        } else {
            "\u65e0\u6cd5\u5236\u9020${item.name}"
        }
        
        hide()
        (activity as? GameMainActivity)?.let { mainActivity: GameMainActivity ->
            mainActivity.showEventMessage(message)
        }
    }
    
    /**
     * 显示建造失败的详细提示消息
     */
    internal fun showBuildingFailureMessage(building: Item) {
        // This is the same sequence as showCraftingFailureMessage, except that it has no
        // backpack-space check.
        val player = gameManager.getCurrentPlayer()
        
        // 检查体力是否足够
        if (!player.canPerformAction(building.staminaCost)) {
            val message = "\u4f53\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5efa\u9020${building.name}\u3002\u9700\u8981${building.staminaCost}\u70b9\u4f53\u529b\uff0c\u8bf7\u901a\u8fc7\u4f11\u606f\u6765\u6062\u590d\u4f53\u529b\u3002"
            hide()
            (activity as? GameMainActivity)?.let { mainActivity: GameMainActivity ->
                mainActivity.showEventMessage(message)
            }
            return
        }
        
        // 检查材料是否足够
        val missingItems = mutableListOf<String>()
        for (material in building.materials) {
            val currentQuantity = player.getItemCount(material.itemId)
            if (currentQuantity < material.quantity) {
                val materialItem = ItemDatabase.getItemById(material.itemId)
                val materialName = materialItem?.name ?: material.itemId
                missingItems.add("${materialName}\u4e0d\u8db3\uff08\u9700\u8981${material.quantity}\u4e2a\uff0c\u62e5\u6709${currentQuantity}\u4e2a\uff09")
            }
        }
        
        // 检查设施是否存在
        if (building.requiredFacility.isNotEmpty()) {
            val location = gameManager.getCurrentState().currentLocation
            if (location == null || !location.hasFacility(building.requiredFacility)) {
                missingItems.add("\u9700\u8981${building.requiredFacility}")
            }
        }
        
        // 生成具体的错误消息
        val message = if (missingItems.isNotEmpty()) {
            val itemsText = missingItems.joinToString("\u3001")
            "\u65e0\u6cd5\u5efa\u9020${building.name}\uff1a$itemsText"
        } else {
            "\u65e0\u6cd5\u5efa\u9020${building.name}"
        }
        
        hide()
        (activity as? GameMainActivity)?.let { mainActivity: GameMainActivity ->
            mainActivity.showEventMessage(message)
        }
    }
    
    /**
     * 获取建造按钮文本（考虑体力）
     */
    fun getBuildingButtonText(building: Item, player: Player): String {
        // The first failing check sets the label, in this priority: stamina, then materials, then
        // the required facility. An empty material list passes the materials check.
        return when {
            !player.canPerformAction(building.staminaCost) -> "\u4f53\u529b\u4e0d\u8db3"
            !building.materials.all { material -> 
                player.getItemCount(material.itemId) >= material.quantity 
            } -> "\u6750\u6599\u4e0d\u8db3"
            building.requiredFacility.isNotEmpty() -> {
                val location = gameManager.getCurrentState().currentLocation
                if (location == null || !location.hasFacility(building.requiredFacility)) {
                    "\u7f3a\u5c11\u8bbe\u65bd"
                } else {
                    "\u5efa\u9020"
                }
            }
            else -> "\u5efa\u9020"
        }
    }
    
    /**
     * 获取制作按钮文本（考虑体力）
     */
    fun getCraftingButtonText(item: Item, player: Player): String {
        // This is the same priority as the building label, with one more backpack-space check
        // after the facility check, for items outside the FACILITY category only.
        return when {
            !player.canPerformAction(item.staminaCost) -> "\u4f53\u529b\u4e0d\u8db3"
            !item.materials.all { material -> 
                player.getItemCount(material.itemId) >= material.quantity 
            } -> "\u6750\u6599\u4e0d\u8db3"
            item.requiredFacility.isNotEmpty() -> {
                val location = gameManager.getCurrentState().currentLocation
                if (location == null || !location.hasFacility(item.requiredFacility)) {
                    "\u7f3a\u5c11\u8bbe\u65bd"
                } else {
                    // 检查背包空间是否足够
                    if (item.category != ItemCategory.FACILITY) {
                        // The facility is present here, so backpack space decides between the two
                        // labels.
                        val requiredSlots = gameManager.calculateRequiredSlots(player.backpack, item, 1)
                        val availableSlots = player.availableBackpackSlots
                        if (requiredSlots > availableSlots) {
                            "\u80cc\u5305\u4e0d\u8db3"
                        } else {
                            "\u5236\u9020"
                        }
                    } else {
                        "\u5236\u9020"
                    }
                }
            }
            else -> {
                // 检查背包空间是否足够
                if (item.category != ItemCategory.FACILITY) {
                    // No facility is required here, but the same backpack check still applies. For
                    // example, needing 2 slots with 1 free gives the backpack label.
                    val requiredSlots = gameManager.calculateRequiredSlots(player.backpack, item, 1)
                    val availableSlots = player.availableBackpackSlots
                    if (requiredSlots > availableSlots) {
                        "\u80cc\u5305\u4e0d\u8db3"
                    } else {
                        "\u5236\u9020"
                    }
                } else {
                    "\u5236\u9020"
                }
            }
        }
    }
}
