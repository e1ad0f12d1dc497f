/*
 * Shows a dialog that lists the facilities the player may build at the current location, and
 * builds the chosen one through GameManager. show() inflates the layout, wires the RecyclerView
 * and its adapter in setupViews, fills the list with updateBuildingList, then displays the dialog
 * in immersive mode. A row is listed only if it passes the prerequisite chain in canBuildBuilding
 * and is not already at the location; affordability only enables or disables its button. Each
 * build click runs buildBuilding, which checks stamina, asks GameManager to build, and on success
 * notifies the caller through onBuildingBuilt and closes the dialog.
 */
package com.belreria.generationisle

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.Location
import com.belreria.generationisle.data.MaterialRequirement
import com.belreria.generationisle.data.Player

/**
 * 建造对话框类
 */
class BuildingDialog(
    private val context: Context,
    private val onBuildingBuilt: () -> Unit
) {

    /**
     * The singleton is fetched once per dialog instance and supplies the player, the game state
     * and the build calls.
     */
    private var gameManager = GameManager.getInstance()
    /**
     * This is null whenever no dialog is showing; show() and hide() are the only methods that
     * change it.
     */
    private var dialog: Dialog? = null
    private lateinit var rvBuildings: RecyclerView
    /**
     * This is assigned in setupViews, so updateBuildingList must not run before setupViews or the
     * lateinit access throws.
     */
    private lateinit var buildingAdapter: BuildingAdapter

    /**
     * 显示建造对话框
     */
    fun show() {
        // 确保不会有多个对话框同时显示
        dialog?.dismiss()

        // 使用 dialog_building.xml 作为布局文件
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_building, null)
        // Each show() builds a fresh Dialog after dismissing the previous one, so at most one
        // instance is tracked.
        dialog = Dialog(context)
        dialog?.setContentView(dialogView)
        dialog?.setCancelable(true)
        // The width is 90% of the screen, truncated to whole pixels: a 1080 px wide display gives
        // 972 px, and the height wraps the content.
        dialog?.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // Immersive mode: keep the navigation bar hidden while the dialog is shown
        dialog?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // setupViews must come first because it creates the adapter that updateBuildingList feeds.
        setupViews(dialogView)
        updateBuildingList()

        dialog?.show()

        // Re-apply the system UI flags whenever the navigation bar reappears
        dialog?.window?.decorView?.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // Only the HIDE_NAVIGATION bit is tested; when the system clears it, for example
                // because the user swiped the bar into view, the whole flag set is applied again.
                dialog?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    /**
     * 隐藏对话框
     */
    fun hide() {
        dialog?.dismiss()
        // Clearing the field makes repeated hide() calls harmless and lets the next show() start
        // clean.
        dialog = null
    }

    /**
     * 设置视图
     */
    private fun setupViews(dialogView: View) {
        rvBuildings = dialogView.findViewById(R.id.rv_buildings)
        val btnClose: Button = dialogView.findViewById(R.id.btn_close)

        // 设置RecyclerView
        buildingAdapter = BuildingAdapter(
            onBuildClick = { buildingId ->
                buildBuilding(buildingId)
            },
            gameManager
        )
        // The adapter's click callback routes back into buildBuilding, so every build attempt goes
        // through the stamina check.
        rvBuildings.adapter = buildingAdapter
        rvBuildings.layoutManager = LinearLayoutManager(context)

        // 设置关闭按钮点击事件
        btnClose.setOnClickListener {
            // Closing by button is the same as hide(); back presses also close the dialog because
            // it is cancelable.
            hide()
        }
    }

    /**
     * 更新建筑列表
     */
    private fun updateBuildingList() {
        val player = gameManager.getCurrentPlayer()
        val currentLocation = gameManager.getCurrentState().currentLocation
        val availableBuildings = mutableListOf<BuildingInfo>()

        // 获取所有可建造的设施配方
        val buildings = listOf(
            "campfire", "simple_shelter", "workbench", "storage_box",
            "wooden_house", "advanced_workbench", "furnace", "drying_rack", "stone_house"
        )

        // The fixed id list sets the display order, and ids that ItemDatabase does not return are
        // skipped silently.
        for (buildingId in buildings) {
            val building = ItemDatabase.getItemById(buildingId)
            building?.let {
                // 检查是否满足建造条件
                val canBuild = canBuildBuilding(buildingId, player, currentLocation)
                // 检查该建筑是否已经存在于当前位置
                val alreadyExistsInCurrentLocation = currentLocation?.hasFacility(buildingId) ?: false

                // 只显示既满足建造条件又尚未在当前位置建造的建筑
                if (canBuild && !alreadyExistsInCurrentLocation) {
                    // canAfford covers materials only, not stamina, so an affordable building is
                    // listed with an enabled button even when the player is too tired to build it.
                    val canAfford = checkMaterialsDirectly(it, player)
                    availableBuildings.add(BuildingInfo(buildingId, it, canAfford))
                }
            }
        }

        // The adapter receives a new list each time, so rows for a building just built disappear.
        buildingAdapter.updateBuildings(availableBuildings)
    }

    /**
     * 直接检查材料是否足够（精确检查）
     */
    private fun checkMaterialsDirectly(building: Item, player: Player): Boolean {
        // The check stops at the first shortfall: a recipe needing 5 of a material when the player
        // holds 3 returns false, and a recipe with no materials returns true.
        for (material in building.materials) {
            if (player.getItemCount(material.itemId) < material.quantity) {
                return false
            }
        }
        return true
    }

    /**
     * 检查是否可以建造指定建筑
     */
    private fun canBuildBuilding(buildingId: String, player: Player, currentLocation: Location?): Boolean {
        // 首先检查是否已经在当前位置建造过这个建筑
        if (currentLocation?.hasFacility(buildingId) == true) {
            // A facility already at the location is never buildable again, whatever its
            // prerequisites.
            return false
        }

        // Prerequisites form a chain: a campfire unlocks the shelter, workbench and storage box;
        // the shelter unlocks the wooden house, which unlocks the stone house; a workbench unlocks
        // the advanced workbench, and either workbench unlocks the furnace and drying rack. With a
        // null location only the campfire passes, and unknown ids fail.
        return when (buildingId) {
            // 基础设施：营火（永远可以建造）
            "campfire" -> true

            // 居所设施：茅草屋
            "simple_shelter" -> currentLocation?.hasFacility("campfire") == true

            // 木屋
            "wooden_house" -> {
                val hasShelter = currentLocation?.hasFacility("simple_shelter") == true
                val hasWoodenHouse = currentLocation?.hasFacility("wooden_house") == true
                val hasStoneHouse = currentLocation?.hasFacility("stone_house") == true
                // A location with a shelter and a stone house returns false here, because the
                // stone house counts as the upgrade already taken.
                hasShelter && !hasWoodenHouse && !hasStoneHouse
            }

            // 石屋
            "stone_house" -> {
                val hasWoodenHouse = currentLocation?.hasFacility("wooden_house") == true
                val hasStoneHouse = currentLocation?.hasFacility("stone_house") == true
                // The stone house needs an existing wooden house at the same location.
                hasWoodenHouse && !hasStoneHouse
            }

            // 工具设施：工作台
            "workbench" -> currentLocation?.hasFacility("campfire") == true

            // 高级工作台
            "advanced_workbench" -> {
                val hasWorkbench = currentLocation?.hasFacility("workbench") == true
                val hasAdvancedWorkbench = currentLocation?.hasFacility("advanced_workbench") == true
                // The advanced workbench needs a basic workbench at the same location.
                hasWorkbench && !hasAdvancedWorkbench
            }

            // 熔炉
            "furnace" -> currentLocation?.hasFacility("workbench") == true || currentLocation?.hasFacility("advanced_workbench") == true

            // 晒晾架
            "drying_rack" -> currentLocation?.hasFacility("workbench") == true || currentLocation?.hasFacility("advanced_workbench") == true

            // 存储设施：存物箱
            "storage_box" -> {
                // 检查当前位置是否有营火
                currentLocation?.hasFacility("campfire") == true
            }

            else -> false
        }
    }

    /**
     * 建造建筑
     */
    private fun buildBuilding(buildingId: String) {
        // 检查玩家体力是否足够
        val building = ItemDatabase.getItemById(buildingId)
        val player = gameManager.getCurrentPlayer()

        // If the item is not in ItemDatabase the stamina check is skipped and the build request
        // still goes to GameManager, which then decides the outcome.
        if (building != null && !player.canPerformAction(building.staminaCost)) {
            // The dialog closes before the message is shown; the context must be an Activity for
            // the cast, and the message appears only when it is a GameMainActivity.
            hide()
            // 在主线程上执行UI操作
            (context as Activity).runOnUiThread {
                (context as? GameMainActivity)?.showEventMessage(
                    "体力不足，无法建造${building.name}。需要${building.staminaCost}点体力，请通过休息来恢复体力。"
                )
            }
            return
        }

        // The result carries a success flag and a message, and the message is toasted in both
        // branches.
        val result = gameManager.buildFacility(buildingId)

        if (result.success) {
            // On success the list is refreshed, the caller is told so the main screen can redraw,
            // and then the dialog closes.
            updateBuildingList()
            onBuildingBuilt() // 通知主界面更新
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            hide()
        } else {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 强制建造建筑（无视条件）
     */
    private fun forceBuilding(buildingId: String) {
        // This follows the same success and failure handling as buildBuilding but calls
        // forceBuildFacility directly, without the stamina check.
        val result = gameManager.forceBuildFacility(buildingId)

        if (result.success) {
            updateBuildingList()
            onBuildingBuilt() // 通知主界面更新
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            hide()
        } else {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 建筑信息数据类
     */
    data class BuildingInfo(
        val id: String,
        val item: Item,
        val canAfford: Boolean
    )

    /**
     * 建筑适配器
     */
    private class BuildingAdapter(
        private val onBuildClick: (String) -> Unit,
        private val gameManager: GameManager
    ) : RecyclerView.Adapter<BuildingAdapter.BuildingViewHolder>() {

        /**
         * The list is replaced as a whole on each update rather than edited in place.
         */
        private var buildings: List<BuildingInfo> = emptyList()

        fun updateBuildings(newBuildings: List<BuildingInfo>) {
            buildings = newBuildings
            // Every row is rebound, so material counts and button labels reflect the player's
            // current inventory.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_building, parent, false)
            return BuildingViewHolder(view)
        }

        override fun onBindViewHolder(holder: BuildingViewHolder, position: Int) {
            // The adapter passes itself so the holder can use its private getBuildingButtonText.
            holder.bind(buildings[position], onBuildClick, gameManager, this)
        }

        override fun getItemCount(): Int = buildings.size

        class BuildingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvBuildingName: TextView = itemView.findViewById(R.id.tv_building_name)
            private val tvBuildingDescription: TextView = itemView.findViewById(R.id.tv_building_description)
            private val tvBuildingMaterials: TextView = itemView.findViewById(R.id.tv_building_materials)
            private val btnBuild: Button = itemView.findViewById(R.id.btn_build)

            /**
             * The text shown on a row is computed from live player data during binding, while the
             * enabled state comes from the canAfford value captured when the list was built.
             */
            fun bind(buildingInfo: BuildingInfo, onBuildClick: (String) -> Unit, gameManager: GameManager, adapter: BuildingAdapter) {
                val building = buildingInfo.item

                // 设置中文建筑名称
                val chineseName = when (building.id) {
                    "campfire" -> "营火"
                    "simple_shelter" -> "茅草屋"
                    "workbench" -> "工作台"
                    "storage_box" -> "储物箱"
                    "wooden_house" -> "木屋"
                    "advanced_workbench" -> "高级工作台"
                    "furnace" -> "熔炉"
                    "drying_rack" -> "晒晾架"
                    "stone_house" -> "石屋"
                    else -> building.name
                }

                // The nine known ids get fixed Chinese names; any other id falls back to the
                // item's own name.
                tvBuildingName.text = chineseName
                tvBuildingDescription.text = building.description

                // 构建材料信息文本
                val materialText = building.materials.joinToString(", ") { material ->
                    val item = ItemDatabase.getItemById(material.itemId)
                    // When ItemDatabase has no item for a material, the raw item id is shown
                    // instead of a name; each entry reads name, x, quantity, such as Woodx3.
                    val playerCount = gameManager.getCurrentPlayer().getItemCount(material.itemId)
                    val itemName = item?.name ?: material.itemId

                    // 检查玩家是否有该材料
                    if (playerCount >= material.quantity) {
                        "${itemName}x${material.quantity}"
                    } else {
                        "${itemName}x${material.quantity}"
                    }
                }
                tvBuildingMaterials.text = "需要：$materialText"

                // Only materials decide the enabled state, so the button can be enabled while its
                // label reads 体力不足.
                btnBuild.isEnabled = buildingInfo.canAfford

                // 设置按钮文本
                val buttonText = adapter.getBuildingButtonText(building, gameManager.getCurrentPlayer())
                btnBuild.text = buttonText

                btnBuild.setOnClickListener {
                    // The click handler checks canAfford again, so a click is ignored when the
                    // building was not affordable at list time.
                    if (buildingInfo.canAfford) {
                        onBuildClick(building.id)
                    }
                }
            }
        }

        /**
         * 获取建筑按钮文本
         */
        private fun getBuildingButtonText(building: Item, player: Player): String {
            // 检查体力是否足够
            if (!player.canPerformAction(building.staminaCost)) {
                // The label is chosen by priority: stamina first, then materials, then the
                // required facility; a player short on both stamina and materials sees 体力不足.
                return "体力不足"
            }

            // 检查材料是否足够
            for (material in building.materials) {
                if (player.getItemCount(material.itemId) < material.quantity) {
                    return "材料不足"
                }
            }

            // 检查是否有建造条件
            if (building.requiredFacility.isNotEmpty()) {
                val currentLocation = gameManager.getCurrentState().currentLocation
                // When a facility is required, a null current location counts as missing it.
                if (currentLocation == null || !currentLocation.hasFacility(building.requiredFacility)) {
                    return "缺少设施"
                }
            }

            return "建造"
        }
    }


}
