/*
 * Lists craftable items as slots in a RecyclerView and tracks at most one selected item by id. The
 * caller pushes data through updateItems. onBindViewHolder compares each slot's item id with
 * selectedItemId and gives the holder a click lambda, and the holder draws the icon, name,
 * craftable status and selection. Every list or selection change rebinds all slots through
 * notifyDataSetChanged.
 */
package com.belreria.generationisle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.utils.ItemIconMapper

class CraftingGridAdapter(
    private val onItemClick: (Item) -> Unit
) : RecyclerView.Adapter<CraftingGridAdapter.CraftingSlotViewHolder>() {

    private var items = listOf<CraftingItem>()
    private var selectedItemId: String? = null

    /**
     * canCraft only changes the indicator and the opacity; uncraftable slots can still be clicked.
     */
    data class CraftingItem(
        val item: Item,
        val canCraft: Boolean
    )

    /**
     * Replaces the whole list and rebinds every slot; selectedItemId is kept even when no new item
     * has that id.
     */
    fun updateItems(newItems: List<CraftingItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Null clears the highlight; rebinding every slot redraws both the old and the new selection.
     */
    fun setSelectedItem(itemId: String?) {
        selectedItemId = itemId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CraftingSlotViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_crafting_slot, parent, false)
        return CraftingSlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: CraftingSlotViewHolder, position: Int) {
        val craftingItem = items[position]
        val isSelected = craftingItem.item.id == selectedItemId
        
        // isSelected is captured at bind time but stays current, because each selection change
        // rebinds all slots. Tapping the selected slot clears the selection, tapping another slot
        // moves it there, and onItemClick runs before either change.
        holder.bind(craftingItem, isSelected) {
            onItemClick(craftingItem.item)
            setSelectedItem(if (isSelected) null else craftingItem.item.id)
        }
    }

    override fun getItemCount(): Int = items.size

    class CraftingSlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivItemIcon: ImageView = itemView.findViewById(R.id.iv_item_icon)
        private val tvItemName: TextView = itemView.findViewById(R.id.tv_item_name)
        private val vCraftableIndicator: View = itemView.findViewById(R.id.v_craftable_indicator)
        private val vNotCraftableIndicator: View = itemView.findViewById(R.id.v_not_craftable_indicator)

        /**
         * Sets every view it touches, since holders are reused and an earlier item's state would
         * otherwise remain.
         */
        fun bind(craftingItem: CraftingItem, isSelected: Boolean, onClick: () -> Unit) {
            val item = craftingItem.item

            // Set item icon
            val iconRes = ItemIconMapper.getIconResourceByName(item.name)
            // The icon is looked up by the item's name, not its id.
            ivItemIcon.setImageResource(iconRes)

            // Set item name
            tvItemName.text = item.name

            // Show craftable status
            if (craftingItem.canCraft) {
                vCraftableIndicator.visibility = View.VISIBLE
                vNotCraftableIndicator.visibility = View.GONE
            } else {
                vCraftableIndicator.visibility = View.GONE
                vNotCraftableIndicator.visibility = View.VISIBLE
            }

            // Set selection state
            val backgroundRes = if (isSelected) {
                R.drawable.parchment_slot_selected
            } else {
                R.drawable.parchment_slot_background
            }
            // The alpha below dims uncraftable slots to 60% whether or not they are selected.
            itemView.setBackgroundResource(backgroundRes)

            // Set alpha based on craftable status
            itemView.alpha = if (craftingItem.canCraft) 1.0f else 0.6f

            // Set click listener
            itemView.setOnClickListener { onClick() }
        }
    }
}
