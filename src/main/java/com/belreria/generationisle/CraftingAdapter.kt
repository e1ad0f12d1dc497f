/*
 * Binds a list of craftable items to RecyclerView rows, each showing icon, name, description,
 * stamina cost, an optional facility requirement, one owned/needed row per material and a craft
 * button. Each bind reads the player's inventory and craftability from the GameManager singleton,
 * so a row reflects state as of its last bind. updateItems swaps the list and rebinds every row.
 * Taps are passed on as item ids to the onCraftItem callback that the owner supplies.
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
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemDatabase

class CraftingAdapter(
    private var items: List<Item>,
    private val onCraftItem: (String) -> Unit
) : RecyclerView.Adapter<CraftingAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIcon: TextView = view.findViewById(R.id.tv_craft_item_icon)
        val tvName: TextView = view.findViewById(R.id.tv_craft_item_name)
        val tvDescription: TextView = view.findViewById(R.id.tv_craft_item_description)
        val tvStaminaCost: TextView = view.findViewById(R.id.tv_craft_stamina_cost)
        val btnCraft: Button = view.findViewById(R.id.btn_craft_item)
        val llMaterials: LinearLayout = view.findViewById(R.id.ll_craft_materials)
        val tvFacilityRequirement: TextView = view.findViewById(R.id.tv_craft_facility_requirement)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_crafting, parent, false)
        return ViewHolder(view)
    }

    /**
     * Runs on every bind, recycled holders included, so each view field is set again here rather
     * than kept from a previous item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val gameManager = GameManager.getInstance()
        val currentPlayer = gameManager.getCurrentPlayer()
        
        holder.tvIcon.text = item.icon
        holder.tvName.text = item.name
        holder.tvDescription.text = item.description
        holder.tvStaminaCost.text = "⚡ 消耗体力: ${item.staminaCost}"
        
        // 显示设施要求
        if (item.requiredFacility.isNotEmpty()) {
            val facilityName = ItemDatabase.getFacilityDisplayName(item.requiredFacility)
            holder.tvFacilityRequirement.text = "需要设施: $facilityName"
            holder.tvFacilityRequirement.visibility = View.VISIBLE
        } else {
            holder.tvFacilityRequirement.visibility = View.GONE
        }
        
        // 显示材料需求
        holder.llMaterials.removeAllViews()
        // Material rows were cleared just above, so a recycled holder keeps no rows from its
        // previous item; a material whose id ItemDatabase cannot resolve gets no row.
        item.materials.forEach { material ->
            val materialItem = ItemDatabase.getItemById(material.itemId)
            if (materialItem != null) {
                val ownedQuantity = currentPlayer.getItemCount(material.itemId)
                val materialReq = MaterialRequirement(
                    materialItem.icon,
                    materialItem.name,
                    material.quantity,
                    ownedQuantity
                )
                val materialView = createMaterialView(holder.itemView.context, materialReq)
                holder.llMaterials.addView(materialView)
            }
        }
        
        // 检查是否可以制作
        val canCraft = gameManager.canCraftItem(item.id)
        
        // canCraft is fixed at bind time and the listener below checks that captured value, so a
        // row stays in this state until it is rebound.
        holder.btnCraft.isEnabled = canCraft
        holder.btnCraft.alpha = if (canCraft) 1.0f else 0.5f
        
        // 设置制作按钮
        holder.btnCraft.setOnClickListener {
            if (canCraft) {
                onCraftItem(item.id)
            }
        }
    }

    override fun getItemCount() = items.size

    fun updateItems(newItems: List<Item>) {
        items = newItems
        // Signals a full data change, so every visible row rebinds and queries the inventory
        // again.
        notifyDataSetChanged()
    }
    
    private fun createMaterialView(context: Context, material: MaterialRequirement): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_material_requirement, null)
        
        val tvIcon: TextView = view.findViewById(R.id.tv_material_icon)
        val tvName: TextView = view.findViewById(R.id.tv_material_name)
        val tvCount: TextView = view.findViewById(R.id.tv_material_count)
        
        tvIcon.text = material.icon
        tvName.text = material.name
        
        // 显示 "拥有/需要" 格式
        tvCount.text = "${material.owned}/${material.required}"
        
        // 根据是否足够设置颜色
        val color = if (material.owned >= material.required) {
            context.getColor(R.color.hud_status_positive)
        } else {
            context.getColor(R.color.hud_status_negative)
        }
        tvCount.setTextColor(color)
        
        return view
    }
    
    /**
     * Display values for one material row: owned comes from the player's inventory, required from
     * the recipe.
     */
    data class MaterialRequirement(
        val icon: String,
        val name: String,
        val required: Int,
        val owned: Int
    )
}
