/*
 * Lists the materials something needs, pairing each requirement with how many the player holds.
 * updateMaterials takes the requirements and a map from item id to held count, precomputes each
 * row's count and enough flag, then redraws the whole list. Each row looks up its item in
 * ItemDatabase for name and icon and colours the count green when enough is held, red otherwise.
 */
package com.belreria.generationisle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.MaterialRequirement
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 材料需求适配器
 * 用于显示所需的材料列表
 */
class MaterialRequirementAdapter : RecyclerView.Adapter<MaterialRequirementAdapter.MaterialViewHolder>() {

    /**
     * Starts empty, so no rows show until updateMaterials runs; each update replaces it entirely.
     */
    private var materials = listOf<MaterialRequirementDisplay>()

    /**
     * Computed per row so bind needs no access to the player's items.
     */
    data class MaterialRequirementDisplay(
        val requirement: MaterialRequirement,
        val currentCount: Int,
        val hasEnough: Boolean
    )

    /**
     * 更新材料列表
     */
    fun updateMaterials(requirements: List<MaterialRequirement>, playerItems: Map<String, Int>) {
        materials = requirements.map { requirement ->
            val currentCount = playerItems[requirement.itemId] ?: 0
            MaterialRequirementDisplay(
                requirement = requirement,
                currentCount = currentCount,
                hasEnough = currentCount >= requirement.quantity
            )
        }
        // Redraws every row rather than diffing old and new lists.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaterialViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_material_requirement_new, parent, false)
        return MaterialViewHolder(view)
    }

    override fun onBindViewHolder(holder: MaterialViewHolder, position: Int) {
        holder.bind(materials[position])
    }

    override fun getItemCount(): Int = materials.size

    class MaterialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivMaterialIcon: ImageView = itemView.findViewById(R.id.iv_material_icon)
        private val tvMaterialName: TextView = itemView.findViewById(R.id.tv_material_name)
        private val tvMaterialCount: TextView = itemView.findViewById(R.id.tv_material_count)

        fun bind(materialDisplay: MaterialRequirementDisplay) {
            val requirement = materialDisplay.requirement

            // 从数据库获取物品信息
            val itemData = ItemDatabase.getItemById(requirement.itemId)

            // Icon, name and count are set only when the item id exists in the database.
            if (itemData != null) {
                // 设置图标
                val iconRes = ItemIconMapper.getIconResourceByName(itemData.name)
                ivMaterialIcon.setImageResource(iconRes)

                // 设置名称
                tvMaterialName.text = itemData.name

                // 设置数量，颜色根据是否足够变化
                tvMaterialCount.text = "${materialDisplay.currentCount}/${requirement.quantity}"

                // Both branches set a colour, which a recycled row needs so it does not keep its
                // old colour.
                if (materialDisplay.hasEnough) {
                    tvMaterialCount.setTextColor(itemView.context.getColor(android.R.color.holo_green_light))
                } else {
                    tvMaterialCount.setTextColor(itemView.context.getColor(android.R.color.holo_red_light))
                }
            }
        }
    }
}
