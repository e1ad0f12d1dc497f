/*
 * Shows inventory entries as list rows and turns each row's two buttons into action strings for
 * the onItemAction callback. Binding sets the icon, name, count and description, then picks the
 * main button label from equipped state, category and a consumable check. The click listener
 * repeats that decision in the same order to produce "unequip", "equip", "use" or "view", so the
 * label and the action stay matched. The consumable check maps the display name to an item ID,
 * through fixed prefixes, a fixed name table or a scan of ItemDatabase, then reads that item's
 * isConsumable flag. updateItems replaces the contents of the constructor's list in place.
 */
package com.belreria.generationisle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 背包物品适配器
 */
class InventoryAdapter(
    private val items: MutableList<InventoryDialog.InventoryItem>,
    private val onItemAction: (InventoryDialog.InventoryItem, String) -> Unit
) : RecyclerView.Adapter<InventoryAdapter.ViewHolder>() {

    /**
     * Looks up every child view once per inflated row, so binding can reuse these references each
     * time the holder is recycled.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.tv_item_icon)
        val tvName: TextView = view.findViewById(R.id.tv_item_name)
        val tvCount: TextView = view.findViewById(R.id.tv_item_count)
        val tvDescription: TextView = view.findViewById(R.id.tv_item_description)
        val tvStatus: TextView = view.findViewById(R.id.tv_item_status)
        val btnAction: Button = view.findViewById(R.id.btn_item_action)
        val btnDiscard: Button = view.findViewById(R.id.btn_item_discard)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_inventory, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // 设置物品图标
        val iconResource = ItemIconMapper.getIconResourceByName(item.name)
        holder.ivIcon.setImageResource(iconResource)

        holder.tvName.text = item.name
        // The count gets an x prefix; for example, count 3 displays as x3.
        holder.tvCount.text = "x${item.count}"
        holder.tvDescription.text = item.description

        // 设置装备状态
        if (item.isEquipped) {
            holder.tvStatus.text = "装备中"
            holder.tvStatus.visibility = View.VISIBLE
            holder.btnAction.text = "卸下"
        } else {
            // The status label is hidden explicitly because a recycled holder may still show the
            // equipped label from an earlier row.
            holder.tvStatus.visibility = View.GONE
            
            // 检查物品是否为消耗品
            val isConsumable = isItemConsumable(item.name)
            
            // 根据物品类型显示按钮
            when {
                // 工具或武器 - 显示装备按钮
                item.category in listOf("工具", "武器") -> {
                    // The category test runs before the consumable test, so an item in the tool or
                    // weapon category gets the equip label even when ItemDatabase also flags it as
                    // consumable.
                    holder.btnAction.text = "装备"
                }
                // 食物或消耗品 - 显示使用按钮
                item.category in listOf("食物", "消耗品") || isConsumable -> {
                    holder.btnAction.text = "使用"
                }
                // 其他物品 - 显示查看按钮
                else -> {
                    holder.btnAction.text = "查看"
                }
            }
        }

        // 操作按钮点击
        holder.btnAction.setOnClickListener {
            // 确定操作类型
            val actionType = if (item.isEquipped) {
                "unequip"  // 已装备物品
            } else {
                // This is recomputed at click time with the same branch order as the label above,
                // so changing one when block without the other would make a button show one label
                // but send another action.
                val isConsumable = isItemConsumable(item.name)
                
                when {
                    // 工具和武器类 - 可装备
                    item.category in listOf("工具", "武器") -> "equip"
                    
                    // 食物和消耗品 - 可使用
                    item.category in listOf("食物", "消耗品") || isConsumable -> "use"
                    
                    // 其他物品 - 查看
                    else -> "view"
                }
            }
            
            // The adapter does not apply the action itself; it passes the item bound to this row
            // and the chosen action string to the callback.
            onItemAction(item, actionType)
        }

        // 丢弃按钮点击
        holder.btnDiscard.setOnClickListener {
            // Discard is offered on every row, equipped or not, and sends the fixed action
            // "discard".
            onItemAction(item, "discard")
        }
    }

    override fun getItemCount() = items.size

    /**
     * 更新背包物品列表
     */
    fun updateItems(newItems: List<InventoryDialog.InventoryItem>) {
        // Clears and refills the list passed to the constructor, so the caller's list changes too;
        // a full refresh follows because no per-row difference is computed.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
    
    /**
     * 检查物品是否为消耗品
     */
    private fun isItemConsumable(itemName: String): Boolean {
        // 残破的图纸视为可使用
        if (itemName == "残破的图纸") {
            // This name is accepted before any lookup, so it gets the use label and action even if
            // its database entry is not marked consumable.
            return true
        }
        
        // 根据名称查找物品ID，再取对应的Item对象
        val itemId = findItemIdByName(itemName)
        // A null ID means the name matched nothing, so the database is skipped and the result is
        // not consumable.
        val item = if (itemId != null) {
            ItemDatabase.getItemById(itemId)
        } else {
            null
        }
        
        // 如果找到了物品并且是消耗品，则返回true
        if (item != null && item.isConsumable) {
            return true
        }
        
        return false
    }
    
    /**
     * 根据物品名称查找对应的物品ID
     */
    private fun findItemIdByName(itemName: String): String? {
        // 处理带数量的物品名称，如"生肉 x2"或"烤肉 x1"
        // 先检查名称前缀，直接返回ID
        if (itemName.startsWith("生肉")) return "raw_meat"
        // Prefix checks run before the count suffix is stripped, so "生肉 x2" maps straight to
        // raw_meat; any name starting with these characters matches, not only an exact name.
        if (itemName.startsWith("生鱼")) return "raw_fish"
        if (itemName.startsWith("烤肉")) return "cooked_meat"
        if (itemName.startsWith("烤鱼")) return "cooked_fish"
        if (itemName.startsWith("鱼干")) return "dried_fish"
        if (itemName.startsWith("熏肉")) return "dried_meat"
        
        // 去除数量部分，如" x2"或" x1"
        val baseName = itemName.replace(Regex("\\s*x\\d+$"), "").trim()
        
        // 根据基础名称查找物品ID
        return when (baseName) {
            "木头" -> "wood"
            "石头" -> "stone"
            "浆果" -> "berry"
            "兽皮" -> "hide"
            "铁锭" -> "iron_ingot"
            "铁矿石" -> "iron_ore"
            "黏土" -> "clay"
            "硝石" -> "saltpeter"
            "树脂" -> "resin"
            "竹笋" -> "bamboo_shoot"
            "竹子" -> "bamboo"
            "硬木" -> "hardwood"
            "藤蔓" -> "vine"
            "草药" -> "herb"
            "草药汤" -> "herbal_soup"
            "绳索" -> "rope"
            "结实的绳索" -> "strong_rope"
            "稳固的龙骨" -> "sturdy_keel"
            "防水的油布" -> "waterproof_cloth"
            "干净的淡水" -> "clean_water"
            "脏水" -> "dirty_water"
            "绷带" -> "bandage"
            "残破的图纸" -> "torn_blueprint"
            "金属零件" -> "metal_parts"
            else -> {
                // 如果找不到匹配，尝试在ItemDatabase中查找
                val allItems = ItemDatabase.getAllItems()
                // This fallback scans every value in the ItemDatabase map, first by the stripped
                // name and then by the raw name. It yields null if neither matches, and the first
                // match wins when names repeat.
                val item = allItems.values.firstOrNull { 
                    it.name == baseName
                }
                item?.id ?: allItems.values.firstOrNull { 
                    it.name == itemName
                }?.id
            }
        }
    }
}
