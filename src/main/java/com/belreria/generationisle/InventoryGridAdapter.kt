/*
 * Presents a fixed number of inventory slots as a grid, where some slots hold an ItemStack and the
 * rest are empty, and tracks one selected slot. The backing list is kept exactly maxCapacity long
 * and padded with nulls, so getItemCount can return the capacity and every position has an entry.
 * updateCapacity resizes that list, and updateItems fills it from the front. A slot click first
 * reports the position and stack to onSlotClick, then toggles the selection, and setSelectedSlot
 * refreshes only the old and new rows.
 */
package com.belreria.generationisle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 背包网格适配器
 */
class InventoryGridAdapter(
    private var maxCapacity: Int,
    private val onSlotClick: (position: Int, itemStack: ItemStack?) -> Unit
) : RecyclerView.Adapter<InventoryGridAdapter.SlotViewHolder>() {

    /**
     * A null entry stands for an empty slot, and each index equals its slot position.
     */
    private var items = mutableListOf<ItemStack?>()
    /**
     * The value -1 means no slot is selected.
     */
    private var selectedSlot = -1

    init {
        // Runs once, so the list is padded to the constructor's capacity before the first bind.
        updateCapacity(maxCapacity)
    }

    /**
     * 更新背包容量
     */
    fun updateCapacity(newCapacity: Int) {
        maxCapacity = newCapacity
        // 确保物品列表容量与最大容量匹配
        while (items.size < maxCapacity) {
            items.add(null)
        }
        // Shrinking removes slots from the end along with any stacks they held; for example, going
        // from 20 to 16 drops slots 16 to 19.
        while (items.size > maxCapacity) {
            items.removeLastOrNull()
        }
        notifyDataSetChanged()
    }

    /**
     * 更新物品列表
     */
    fun updateItems(newItems: List<ItemStack>) {
        // 清空现有物品
        for (i in items.indices) {
            // Clearing first means slots past the end of newItems become empty instead of keeping
            // their old stacks.
            items[i] = null
        }
        
        // 填充新物品
        for (i in newItems.indices) {
            // Stacks beyond capacity are dropped; for example, 25 stacks in 20 slots show only the
            // first 20.
            if (i < maxCapacity) {
                items[i] = newItems[i]
            }
        }
        notifyDataSetChanged()
    }

    /**
     * 设置选中的槽位
     */
    fun setSelectedSlot(position: Int) {
        val previousSelected = selectedSlot
        selectedSlot = position
        
        // 刷新之前选中的槽位和新选中的槽位
        if (previousSelected != -1) {
            // Only the two affected rows are rebound, which redraws their backgrounds without
            // refreshing the whole grid.
            notifyItemChanged(previousSelected)
        }
        if (selectedSlot != -1) {
            notifyItemChanged(selectedSlot)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_inventory_slot, parent, false)
        return SlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        val itemStack = items[position]
        val isSelected = position == selectedSlot
        
        holder.bind(itemStack, isSelected) {
            // 处理点击事件
            onSlotClick(position, itemStack)
            // 更新选中状态
            setSelectedSlot(if (isSelected) -1 else position)
        }
    }

    override fun getItemCount(): Int = maxCapacity

    /**
     * 槽位视图持有者
     */
    class SlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivItemIcon: ImageView = itemView.findViewById(R.id.iv_item_icon)
        private val tvItemQuantity: TextView = itemView.findViewById(R.id.tv_item_quantity)
        private val tvEquippedStatus: TextView = itemView.findViewById(R.id.tv_equipped_status)
        private val tvEmptySlot: TextView = itemView.findViewById(R.id.tv_empty_slot)

        fun bind(itemStack: ItemStack?, isSelected: Boolean, onClick: () -> Unit) {
            if (itemStack != null) {
                // 显示物品
                val iconResource = ItemIconMapper.getIconResourceByName(itemStack.item.name)
                ivItemIcon.setImageResource(iconResource)
                ivItemIcon.visibility = View.VISIBLE
                
                // 显示数量
                if (itemStack.quantity > 1) {
                    tvItemQuantity.text = itemStack.quantity.toString()
                    tvItemQuantity.visibility = View.VISIBLE
                } else {
                    tvItemQuantity.visibility = View.GONE
                }
                
                // 显示装备状态
                if (itemStack.isEquipped) {
                    tvEquippedStatus.visibility = View.VISIBLE
                } else {
                    tvEquippedStatus.visibility = View.GONE
                }
                
                // 隐藏空槽位文本
                tvEmptySlot.visibility = View.GONE
            } else {
                // 显示空槽位
                ivItemIcon.visibility = View.GONE
                tvItemQuantity.visibility = View.GONE
                tvEquippedStatus.visibility = View.GONE
                // Each branch sets all four views because holders are recycled between filled and
                // empty slots.
                tvEmptySlot.visibility = View.VISIBLE
            }
            
            // 设置选中状态
            itemView.setBackgroundResource(
                if (isSelected) R.drawable.parchment_slot_selected
                else R.drawable.parchment_slot_background
            )
            
            // 设置点击监听器
            itemView.setOnClickListener {
                // The listener is replaced on every bind, so a click always uses the position and
                // stack from the latest bind.
                onClick()
            }
        }
    }
}
