package com.belreria.generationisle

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 储物箱物品适配器
 * 支持长按进行连续拿取/存储功能
 */
class StorageItemAdapter(
    private val isStorageMode: Boolean,
    private val onItemAction: (ItemStack, Int) -> Unit
) : RecyclerView.Adapter<StorageItemAdapter.ViewHolder>() {

    /**
     * Replaced wholesale by updateItems, which then redraws every row.
     */
    private var items = listOf<ItemStack>()

    /**
     * One flag for the adapter, not one per binding: a move redraws the rows, which replaces the
     * held button's touch listener, and the release must still stop the running sequence.
     */
    private var isLongPressing = false

    /** Set once a hold starts moving, so the click that its release still gives moves nothing more. */
    private var movedByHold = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.tv_storage_item_icon)
        val tvName: TextView = view.findViewById(R.id.tv_storage_item_name)
        val tvDescription: TextView = view.findViewById(R.id.tv_storage_item_description)
        val tvCount: TextView = view.findViewById(R.id.tv_storage_item_count)
        val btnAction: Button = view.findViewById(R.id.btn_storage_action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_storage, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemStack = items[position]
        val item = itemStack.item

        // 设置图标
        val iconRes = ItemIconMapper.getIconResourceByName(item.name)
        holder.ivIcon.setImageResource(iconRes)

        holder.tvName.text = item.name
        holder.tvDescription.text = item.description
        // 数量显示
        holder.tvCount.text = "x${itemStack.quantity}"

        if (isStorageMode) {
            // 储物箱模式：显示"拿取"按钮
            holder.btnAction.text = "拿取"
            // A plain tap always moves exactly one unit.
            holder.btnAction.setOnClickListener {
                if (!movedByHold) onItemAction(itemStack, 1)
            }

            // 设置长按功能
            setupLongPressAction(holder.btnAction, itemStack) { stack, quantity ->
                onItemAction(stack, quantity)
            }
        } else {
            // 背包模式：显示"存储"按钮
            holder.btnAction.text = "存储"
            holder.btnAction.setOnClickListener {
                if (!movedByHold) onItemAction(itemStack, 1) // 单击存储1个
            }

            // 设置长按功能
            setupLongPressAction(holder.btnAction, itemStack) { stack, quantity ->
                onItemAction(stack, quantity)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    // Stable ids (the item and which of its stacks) let a refresh rebind each row in place; otherwise
    // every row view is removed and re-added, which cancels a finger still holding a button after its
    // first move. A row whose stack is used up goes, and its held button with it.
    init { setHasStableIds(true) }

    override fun getItemId(position: Int): Long = items[position].let { stack ->
        stack.item.id.hashCode().toLong() shl 32 or items.take(position).count { it.item.id == stack.item.id }.toLong()
    }

    fun updateItems(newItems: List<ItemStack>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * 设置长按连续操作功能
     */
    private fun setupLongPressAction(
        button: Button,
        itemStack: ItemStack,
        onItemAction: (ItemStack, Int) -> Unit
    ) {
        // Each bind creates a new handler and start runnable, and setOnTouchListener replaces the
        // listener from the previous bind.
        var longPressRunnable: Runnable? = null
        val handler = Handler(Looper.getMainLooper())

        button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isLongPressing = true
                    movedByHold = false
                    longPressRunnable = Runnable {
                        if (isLongPressing) {
                            movedByHold = true
                            startContinuousAction(itemStack, onItemAction, handler) { isLongPressing }
                        }
                    }
                    // 500ms后开始长按
                    handler.postDelayed(longPressRunnable!!, 500)
                    // Returning false leaves the button's own press and click handling in place as
                    // well.
                    false // 允许点击事件继续传播
                }
                // Clearing the flag cancels a start that is still pending and stops a running
                // sequence at its next tick, because the runnable checks the flag first.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isLongPressing = false
                    longPressRunnable?.let { handler.removeCallbacks(it) }
                    false // 允许点击事件继续传播
                }
                else -> false
            }
        }
    }

    /**
     * 开始连续操作
     */
    private fun startContinuousAction(
        itemStack: ItemStack,
        onItemAction: (ItemStack, Int) -> Unit,
        handler: Handler,
        isLongPressing: () -> Boolean
    ) {
        val continuousRunnable = object : Runnable {
            // Each tick shortens the delay by 10 ms to a floor of 50 ms and raises the batch by
            // one to a cap of 10. Batches go 1, 2, ... 10, then stay at 10. Delays go 190, 180,
            // ... and reach 50 after fifteen ticks.
            private var interval = 200L
            private var quantity = 1

            override fun run() {
                // The count is read from the list as last updated, since each move changes it.
                val available = items.filter { it.item.id == itemStack.item.id && !it.isEquipped }.sumOf { it.quantity }
                if (isLongPressing() && available > 0) {
                    // 确保不超过剩余数量
                    val actualQuantity = minOf(quantity, available)
                    onItemAction(itemStack, actualQuantity)

                    // 逐渐加快速度并增加数量
                    interval = maxOf(50L, interval - 10)
                    quantity = minOf(10, quantity + 1)

                    handler.postDelayed(this, interval)
                }
            }
        }

        // The first batch runs at once, right after the 500 ms hold, with no extra delay.
        handler.post(continuousRunnable)
    }
}
