/*
 * Flattens a list of crafting categories into one RecyclerView list of header rows and item rows,
 * where item rows appear only under expanded categories. updateAdapterItems rebuilds the flat
 * adapterItems list from categories. toggleCategory and updateCategories change that state, then
 * rebuild and call notifyDataSetChanged, so adapter positions always index adapterItems. Item rows
 * read the current player from GameManager at bind time to show owned versus required material
 * counts and to enable the craft button, and a tap on that button passes the item id to
 * onCraftItem. Tapping a header row flips its expansion.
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

/**
 * 制作分类适配器
 */
class CraftingCategoryAdapter(
    private var categories: List<CraftingCategory>,
    private val onCraftItem: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder; any other value makes
     * onCreateViewHolder throw IllegalArgumentException.
     */
    companion object {
        private const val VIEW_TYPE_CATEGORY = 0
        private const val VIEW_TYPE_ITEM = 1
    }
    
    /**
     * One row of the flattened list: header rows set category and categoryIndex, while item rows
     * set only item and leave categoryIndex at -1.
     */
    private data class AdapterItem(
        val type: Int,
        val category: CraftingCategory? = null,
        val item: Item? = null,
        val categoryIndex: Int = -1
    )
    
    /**
     * Positions index into this list, so it must be rebuilt whenever categories or their
     * isExpanded flags change, before the adapter is notified.
     */
    private val adapterItems = mutableListOf<AdapterItem>()
    
    init {
        /**
         * Builds the first rows so getItemCount is correct before the first layout pass.
         */
        updateAdapterItems()
    }
    
    /**
     * Example: category A (expanded, 2 items) followed by B (collapsed, 3 items) gives rows [A,
     * a1, a2, B], so the count is 4.
     */
    private fun updateAdapterItems() {
        adapterItems.clear()
        
        categories.forEachIndexed { categoryIndex, category ->
            // 添加分类标题
            adapterItems.add(AdapterItem(VIEW_TYPE_CATEGORY, category = category, categoryIndex = categoryIndex))
            
            // 如果分类展开，添加其中的物品
            if (category.isExpanded) {
                category.items.forEach { item ->
                    adapterItems.add(AdapterItem(VIEW_TYPE_ITEM, item = item))
                }
            }
        }
    }
    
    override fun getItemViewType(position: Int): Int {
        return adapterItems[position].type
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_CATEGORY -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_crafting_category, parent, false)
                CategoryViewHolder(view)
            }
            VIEW_TYPE_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_crafting, parent, false)
                ItemViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val adapterItem = adapterItems[position]
        
        when (holder) {
            is CategoryViewHolder -> {
                // Rows of the header type are always built with a category, so this assertion
                // holds for them.
                val category = adapterItem.category!!
                holder.tvCategoryName.text = category.name
                // The arrow reflects the current flag, and the rebind after a toggle redraws it.
                holder.tvExpandIcon.text = if (category.isExpanded) "▼" else "▶"
                
                holder.itemView.setOnClickListener {
                    // categoryIndex is the category's position in categories as it stood when the
                    // rows were built.
                    toggleCategory(adapterItem.categoryIndex)
                }
            }
            is ItemViewHolder -> {
                val item = adapterItem.item!!
                // The player is fetched on every bind, so counts follow the inventory whenever the
                // row is rebound.
                val gameManager = GameManager.getInstance()
                val player = gameManager.getCurrentPlayer()
            
            with(holder) {
                tvIcon.text = item.icon
                tvName.text = item.name
                tvDescription.text = item.description
                tvStaminaCost.text = "⚡ 消耗体力: ${item.staminaCost}"
                
                // 清空并重新添加材料需求
                llMaterials.removeAllViews()
                // Materials whose id ItemDatabase cannot resolve are skipped and get no row.
                item.materials.forEach { materialReq ->
                    val material = ItemDatabase.getItemById(materialReq.itemId)
                    if (material != null) {
                        val owned = player.getItemCount(materialReq.itemId)
                        val materialRequirement = CraftingAdapter.MaterialRequirement(
                            icon = material.icon,
                            name = material.name,
                            required = materialReq.quantity,
                            owned = owned
                        )
                        
                        val materialView = createMaterialView(itemView.context, materialRequirement)
                        llMaterials.addView(materialView)
                    }
                }
                
                // 更新制作按钮状态
                val canCraft = gameManager.canCraftItem(item.id)
                // A disabled button is also dimmed to half opacity.
                btnCraft.isEnabled = canCraft
                btnCraft.alpha = if (canCraft) 1.0f else 0.5f
                
                // canCraft is captured at bind time, so a click only crafts if the item was
                // craftable at the last bind. The value refreshes only when this row is rebound.
                btnCraft.setOnClickListener {
                    if (canCraft) {
                        onCraftItem(item.id)
                    }
                }
            }
            }
        }
    }
    
    override fun getItemCount(): Int = adapterItems.size
    
    private fun toggleCategory(categoryIndex: Int) {
        // An out-of-range index is ignored, including the -1 that item rows carry.
        if (categoryIndex >= 0 && categoryIndex < categories.size) {
            categories[categoryIndex].isExpanded = !categories[categoryIndex].isExpanded
            updateAdapterItems()
            // A full refresh is used because expanding or collapsing inserts or removes rows and
            // shifts every position after the header.
            notifyDataSetChanged()
        }
    }
    
    /**
     * The count reads "owned/required", for example 3/5 in the negative colour, or 5/5 in the
     * positive colour because owned >= required.
     */
    private fun createMaterialView(context: Context, material: CraftingAdapter.MaterialRequirement): View {
        val materialView = LayoutInflater.from(context).inflate(R.layout.item_material_requirement, null)
        
        materialView.findViewById<TextView>(R.id.tv_material_icon).text = material.icon
        materialView.findViewById<TextView>(R.id.tv_material_name).text = material.name
        materialView.findViewById<TextView>(R.id.tv_material_count).apply {
            text = "${material.owned}/${material.required}"
            val countColor = if (material.owned >= material.required) {
                context.getColor(R.color.hud_status_positive)
            } else {
                context.getColor(R.color.hud_status_negative)
            }
            setTextColor(countColor)
        }
        
        return materialView
    }
    
    /**
     * Expansion state comes from the isExpanded flags on the new category objects.
     */
    fun updateCategories(newCategories: List<CraftingCategory>) {
        categories = newCategories
        updateAdapterItems()
        notifyDataSetChanged()
    }
    
    /**
     * Holds the name and arrow views of a header row.
     */
    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCategoryName: TextView = view.findViewById(R.id.tv_category_name)
        val tvExpandIcon: TextView = view.findViewById(R.id.tv_expand_icon)
    }
    
    /**
     * Looks up the views of a craftable-item row once per created holder.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIcon: TextView = view.findViewById(R.id.tv_craft_item_icon)
        val tvName: TextView = view.findViewById(R.id.tv_craft_item_name)
        val tvDescription: TextView = view.findViewById(R.id.tv_craft_item_description)
        val tvStaminaCost: TextView = view.findViewById(R.id.tv_craft_stamina_cost)
        val btnCraft: Button = view.findViewById(R.id.btn_craft_item)
        val llMaterials: LinearLayout = view.findViewById(R.id.ll_craft_materials)
    }
}
