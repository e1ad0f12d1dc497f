/*
 * Shows a flat, mixed list of category headers, buildable structures and craftable items in one
 * RecyclerView for IntegratedCraftingDialog. The caller hands a ready-made list to updateContent.
 * getItemViewType maps each entry kind to an int, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder passes the entry to the matching holder. At bind time, the building and
 * crafting holders read the current player from GameManager, list each material with
 * owned/required counts, and ask the dialog for the button label. That label decides whether a
 * click calls onItemAction with the id and a building flag or asks the dialog to show a failure
 * message.
 */
package com.belreria.generationisle

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 整合内容适配器，支持分类标题、建造物品和制造物品
 */
class IntegratedContentAdapter(
    private val onItemAction: (String, Boolean) -> Unit, // (itemId, isBuilding)
    private val dialog: IntegratedCraftingDialog
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * View type codes only need to be distinct. getItemViewType produces them and
     * onCreateViewHolder switches on them.
     */
    companion object {
        private const val VIEW_TYPE_CATEGORY = 0
        private const val VIEW_TYPE_BUILDING = 1
        private const val VIEW_TYPE_CRAFTING = 2
    }
    
    /**
     * Starts empty, so getItemCount is 0 until the first updateContent call. The list is replaced
     * as a whole, never edited in place.
     */
    private var contentItems = listOf<ContentItem>()
    
    /**
     * The when has no else branch, so it covers every ContentItem kind; a new kind must be added
     * here and in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (contentItems[position]) {
            is ContentItem.CategoryHeader -> VIEW_TYPE_CATEGORY
            is ContentItem.BuildingItem -> VIEW_TYPE_BUILDING
            is ContentItem.CraftingItem -> VIEW_TYPE_CRAFTING
        }
    }
    
    /**
     * Building and crafting rows inflate the same item_crafting layout but keep separate view
     * types. A shared type would let RecyclerView hand a BuildingViewHolder to a crafting row, and
     * the cast in onBindViewHolder would then throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_CATEGORY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_crafting_category, parent, false)
                CategoryViewHolder(view)
            }
            VIEW_TYPE_BUILDING -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_crafting, parent, false)
                BuildingViewHolder(view)
            }
            VIEW_TYPE_CRAFTING -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_crafting, parent, false)
                CraftingViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
    
    /**
     * The holder's class comes from the item's type at the same position, so each cast matches its
     * entry. A holder that fits none of the branches is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = contentItems[position]
        
        when (holder) {
            is CategoryViewHolder -> {
                holder.bind(item as ContentItem.CategoryHeader)
            }
            is BuildingViewHolder -> {
                holder.bind(item as ContentItem.BuildingItem, onItemAction, dialog)
            }
            is CraftingViewHolder -> {
                holder.bind(item as ContentItem.CraftingItem, onItemAction, dialog)
            }
        }
    }
    
    override fun getItemCount(): Int = contentItems.size
    
    /**
     * No diffing is done: notifyDataSetChanged rebinds every visible row. This also refreshes
     * material counts and button labels, since those are read from the player only during binding.
     */
    fun updateContent(newItems: List<ContentItem>) {
        contentItems = newItems
        notifyDataSetChanged()
    }

    // 分类标题 ViewHolder
    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvCategoryName: TextView = view.findViewById(R.id.tv_category_name)
        private val tvExpandIcon: TextView = view.findViewById(R.id.tv_expand_icon)
        
        /**
         * An expanded header shows ▼ and a collapsed one shows ▶, taken directly from the header's
         * isExpanded flag.
         */
        fun bind(item: ContentItem.CategoryHeader) {
            tvCategoryName.text = item.name
            tvExpandIcon.text = if (item.isExpanded) "▼" else "▶"
        }
    }

    // 建造物品 ViewHolder
    class BuildingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvIcon: TextView = view.findViewById(R.id.tv_craft_item_icon)
        private val tvName: TextView = view.findViewById(R.id.tv_craft_item_name)
        private val tvDescription: TextView = view.findViewById(R.id.tv_craft_item_description)
        private val tvStaminaCost: TextView = view.findViewById(R.id.tv_craft_stamina_cost)
        private val btnBuild: Button = view.findViewById(R.id.btn_craft_item)
        private val llMaterials: LinearLayout = view.findViewById(R.id.ll_craft_materials)
        private val tvFacilityRequirement: TextView = view.findViewById(R.id.tv_craft_facility_requirement)

        fun bind(
            item: ContentItem.BuildingItem,
            onItemAction: (String, Boolean) -> Unit,
            dialog: IntegratedCraftingDialog
        ) {
            val building = item.item
            // The player is looked up on each bind. Counts and the button reflect inventory at
            // that moment and stay as they are until the row is rebound.
            val player = GameManager.getInstance().getCurrentPlayer()
            
            // 设置基本信息
            val iconResource = ItemIconMapper.getIconResourceByName(
                when (building.id) {
                    "campfire" -> "营火"
                    "workbench" -> "工作台"
                    "advanced_workbench" -> "高级工作台"
                    "furnace" -> "熔炉"
                    "drying_rack" -> "晾晒架"
                    "storage_box" -> "储物箱"
                    "simple_shelter" -> "茅草屋"
                    "wooden_house" -> "木屋"
                    "stone_house" -> "石屋"
                    else -> building.name
                }
            )
            tvIcon.setBackgroundResource(iconResource)
            // The name comes from the same nine-id table used for the icon lookup just above, for
            // example "furnace" gives "熔炉". Any other id falls back to building.name, which is
            // also what the icon lookup receives.
            tvName.text = when (building.id) {
                "campfire" -> "营火"
                "workbench" -> "工作台"
                "advanced_workbench" -> "高级工作台"
                "furnace" -> "熔炉"
                "drying_rack" -> "晾晒架"
                "storage_box" -> "储物箱"
                "simple_shelter" -> "茅草屋"
                "wooden_house" -> "木屋"
                "stone_house" -> "石屋"
                else -> building.name
            }
            tvDescription.text = building.description
            tvStaminaCost.text = "⚡ 消耗体力: ${building.staminaCost}"
            
            // 显示建造要求信息
            if (building.requiredFacility.isNotEmpty()) {
                // Only three facility ids get a display name; any other value is shown as the raw
                // string.
                val facilityName = when (building.requiredFacility) {
                    "workbench" -> "工作台"
                    "campfire" -> "营火"
                    "advanced_workbench" -> "高级工作台"
                    else -> building.requiredFacility
                }
                tvFacilityRequirement.text = "需要设施: $facilityName"
                tvFacilityRequirement.visibility = View.VISIBLE
            } else {
                // The row must be hidden explicitly: a recycled holder could still show the
                // previous building's requirement.
                tvFacilityRequirement.visibility = View.GONE
            }
            
            // 设置材料信息
            llMaterials.removeAllViews()
            
            // The container was cleared just above because holders are reused. Materials whose id
            // is missing from ItemDatabase are skipped without notice, so the row can list fewer
            // materials than the recipe holds.
            for (requirement in building.materials) {
                val materialItem = ItemDatabase.getItemById(requirement.itemId)
                if (materialItem != null) {
                    val playerCount = player.getItemCount(requirement.itemId)
                    // Arguments are positional: icon, display name, required quantity, then the
                    // player's owned count.
                    val materialReq = CraftingAdapter.MaterialRequirement(
                        materialItem.icon,
                        materialItem.name,
                        requirement.quantity,
                        playerCount
                    )
                    
                    val materialView = createMaterialView(itemView.context, materialReq)
                    llMaterials.addView(materialView)
                }
            }
            
            // 设置按钮
            btnBuild.isEnabled = true
            // The button stays enabled whatever the label, so blocked clicks still reach the
            // listener below. The label comes from the dialog.
            val buttonText = dialog.getBuildingButtonText(building, player)
            btnBuild.text = buttonText
            
            // Buildability is inferred only from the label: exactly "建造" counts as buildable. Any
            // other label dims the button to 0.7 alpha and makes a click show the dialog's failure
            // message.
            val canBuild = buttonText == "建造"
            btnBuild.alpha = if (canBuild) 1.0f else 0.7f
            
            // The listener captures canBuild from this bind. Each rebind replaces it, so an old
            // row state never triggers an action.
            btnBuild.setOnClickListener {
                if (canBuild) {
                    onItemAction(building.id, true)
                } else {
                    dialog.showBuildingFailureMessage(building)
                }
            }
        }

        /**
         * Inflating with a null parent means the root's layout_ attributes are dropped and the
         * container's defaults apply. The icon is looked up by material name, not by the icon
         * field.
         */
        private fun createMaterialView(context: Context, material: CraftingAdapter.MaterialRequirement): View {
            val materialView = LayoutInflater.from(context)
                .inflate(R.layout.item_material_requirement, null)
            
            val tvMaterialIcon = materialView.findViewById<TextView>(R.id.tv_material_icon)
            val tvName = materialView.findViewById<TextView>(R.id.tv_material_name)
            val tvCount = materialView.findViewById<TextView>(R.id.tv_material_count)
            
            val iconResource = ItemIconMapper.getIconResourceByName(material.name)
            tvMaterialIcon.setBackgroundResource(iconResource)
            tvName.text = material.name
            tvCount.text = "${material.owned}/${material.required}"
            
            // Owned at or above required is positive, for example 5/5 or 6/5. Owning 2 of 5 shows
            // "2/5" in the negative color.
            val color = if (material.owned >= material.required) {
                context.getColor(R.color.hud_status_positive)
            } else {
                context.getColor(R.color.hud_status_negative)
            }
            tvCount.setTextColor(color)
            
            return materialView
        }
    }

    // 制造物品 ViewHolder
    class CraftingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvIcon: TextView = view.findViewById(R.id.tv_craft_item_icon)
        private val tvName: TextView = view.findViewById(R.id.tv_craft_item_name)
        private val tvDescription: TextView = view.findViewById(R.id.tv_craft_item_description)
        private val tvStaminaCost: TextView = view.findViewById(R.id.tv_craft_stamina_cost)
        private val btnCraft: Button = view.findViewById(R.id.btn_craft_item)
        private val llMaterials: LinearLayout = view.findViewById(R.id.ll_craft_materials)

        fun bind(
            item: ContentItem.CraftingItem,
            onItemAction: (String, Boolean) -> Unit,
            dialog: IntegratedCraftingDialog
        ) {
            val crafting = item.item
            // As with buildings, player counts and the button label are snapshots taken when this
            // row is bound.
            val player = GameManager.getInstance().getCurrentPlayer()
            
            // 设置基本信息
            val iconResource = ItemIconMapper.getIconResourceByName(crafting.name)
            tvIcon.setBackgroundResource(iconResource)
            tvName.text = crafting.name
            tvDescription.text = crafting.description
            tvStaminaCost.text = "⚡ 消耗体力: ${crafting.staminaCost}"
            
            // 设置材料信息
            llMaterials.removeAllViews()
            
            // The container was cleared just above for reuse. Unknown material ids are skipped, as
            // for buildings.
            for (requirement in crafting.materials) {
                val materialItem = ItemDatabase.getItemById(requirement.itemId)
                if (materialItem != null) {
                    val playerCount = player.getItemCount(requirement.itemId)
                    val materialReq = CraftingAdapter.MaterialRequirement(
                        materialItem.icon,
                        materialItem.name,
                        requirement.quantity,
                        playerCount
                    )
                    
                    val materialView = createMaterialView(itemView.context, materialReq)
                    llMaterials.addView(materialView)
                }
            }
            
            // 设置按钮
            btnCraft.isEnabled = true
            // The button stays enabled; its label comes from the dialog.
            val buttonText = dialog.getCraftingButtonText(crafting, player)
            btnCraft.text = buttonText
            
            // Only a label of exactly "制造" counts as craftable. Anything else dims the button and
            // routes clicks to the failure message.
            val canCraft = buttonText == "制造"
            btnCraft.alpha = if (canCraft) 1.0f else 0.7f
            
            btnCraft.setOnClickListener {
                if (canCraft) {
                    // false tells onItemAction the id is a crafting item rather than a building.
                    onItemAction(crafting.id, false)
                } else {
                    dialog.showCraftingFailureMessage(crafting)
                }
            }
        }

        /**
         * Same row construction as the building holder's helper: a null parent drops the root's
         * layout_ attributes, and the count is colored by owned versus required.
         */
        private fun createMaterialView(context: Context, material: CraftingAdapter.MaterialRequirement): View {
            val materialView = LayoutInflater.from(context)
                .inflate(R.layout.item_material_requirement, null)
            
            val tvMaterialIcon = materialView.findViewById<TextView>(R.id.tv_material_icon)
            val tvName = materialView.findViewById<TextView>(R.id.tv_material_name)
            val tvCount = materialView.findViewById<TextView>(R.id.tv_material_count)
            
            val iconResource = ItemIconMapper.getIconResourceByName(material.name)
            tvMaterialIcon.setBackgroundResource(iconResource)
            tvName.text = material.name
            tvCount.text = "${material.owned}/${material.required}"
            
            val color = if (material.owned >= material.required) {
                context.getColor(R.color.hud_status_positive)
            } else {
                context.getColor(R.color.hud_status_negative)
            }
            tvCount.setTextColor(color)
            
            return materialView
        }
    }
}
