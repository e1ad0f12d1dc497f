/*
 * Lets the player pick items from a previous generation's heritage and hands them to the caller.
 * The grid adapter toggles each slot's selection and reports it through a callback. The dialog
 * mirrors that in its own position set and refreshes the count label and button states.
 * Take-selected maps the positions back to items, take-all passes every item and cancel calls the
 * cancel callback; each one then dismisses the dialog. All setup runs from the constructor.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belreria.generationisle.data.Heritage
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.utils.ItemIconMapper

class HeritageSearchDialog(
    private val context: Context,
    private val heritage: Heritage,
    private val onTakeItems: (List<ItemStack>) -> Unit,
    private val onCancel: () -> Unit
) : Dialog(context) {

    /**
     * Positions chosen in the grid, kept in step with the adapter's selectedPositions through the
     * click callback; mutableSetOf keeps insertion order, so iteration follows the order of
     * picking.
     */
    private val selectedItems = mutableSetOf<Int>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: HeritageItemAdapter
    private lateinit var btnTakeSelected: Button
    private lateinit var btnTakeAll: Button
    private lateinit var btnCancel: Button
    private lateinit var tvHeritageInfo: TextView
    private lateinit var tvSelectedInfo: TextView

    init {
        setupDialog()
    }

    private fun setupDialog() {
        setContentView(R.layout.dialog_heritage_search)
        setTitle("搜索遗物")
        setCancelable(true)
        // Touches outside the dialog don't close it, but back still cancels it; that path
        // dismisses without calling onCancel, which only the cancel button invokes.
        setCanceledOnTouchOutside(false)

        // Clears the default dialog window background, leaving only what the layout draws.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        initViews()
        setupRecyclerView()
        setupButtons()
        updateUI()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.rv_heritage_items)
        btnTakeSelected = findViewById(R.id.btn_take_selected)
        btnTakeAll = findViewById(R.id.btn_take_all)
        btnCancel = findViewById(R.id.btn_cancel)
        tvHeritageInfo = findViewById(R.id.tv_heritage_info)
        tvSelectedInfo = findViewById(R.id.tv_selected_info)
    }

    private fun setupRecyclerView() {
        adapter = HeritageItemAdapter(heritage.items) { position, isSelected ->
            if (isSelected) {
                selectedItems.add(position)
            } else {
                selectedItems.remove(position)
            }
            updateSelectedInfo()
            updateButtons()
        }

        val displayMetrics = context.resources.displayMetrics
        // Aims for about 70 dp per column, clamped to 4–8. A 1080 px screen at density 3.0 is 360
        // dp, and 360/70 = 5.14, so it gets 5 columns. A 1280 dp screen would give 18 but is
        // capped at 8.
        val spanCount = (displayMetrics.widthPixels / displayMetrics.density / 70).toInt().coerceAtLeast(4).coerceAtMost(8)
        
        recyclerView.layoutManager = GridLayoutManager(context, spanCount)
        recyclerView.adapter = adapter
    }

    private fun setupButtons() {
        btnTakeSelected.setOnClickListener {
            // The items come out in the order they were selected, because the set keeps insertion
            // order.
            val itemsToTake = selectedItems.map { heritage.items[it] }
            onTakeItems(itemsToTake)
            dismiss()
        }

        btnTakeAll.setOnClickListener {
            // Passes the whole list whatever is selected; this button is disabled when the
            // heritage has no items.
            onTakeItems(heritage.items)
            dismiss()
        }

        btnCancel.setOnClickListener {
            onCancel()
            dismiss()
        }
    }

    /**
     * Runs once during setup; later changes refresh only the selection label and the buttons.
     */
    private fun updateUI() {
        tvHeritageInfo.text = "第${heritage.generation}代${heritage.playerName}的遗物\n" +
                "死亡时间：第${heritage.deathDay}天\n" +
                "死亡原因：${heritage.deathCause}"

        updateSelectedInfo()
        updateButtons()
    }

    private fun updateSelectedInfo() {
        tvSelectedInfo.text = "已选择：${selectedItems.size} / ${heritage.items.size}"
    }

    private fun updateButtons() {
        // Take-selected needs at least one pick, and take-all needs a non-empty heritage.
        btnTakeSelected.isEnabled = selectedItems.isNotEmpty()
        btnTakeAll.isEnabled = heritage.items.isNotEmpty()
    }

    /**
     * Holds the per-slot selection state; the dialog learns of changes only through onItemClick.
     */
    private class HeritageItemAdapter(
        private val items: List<ItemStack>,
        private val onItemClick: (Int, Boolean) -> Unit
    ) : RecyclerView.Adapter<HeritageItemAdapter.ViewHolder>() {

        private val selectedPositions = mutableSetOf<Int>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_heritage_slot, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemStack = items[position]
            val isSelected = selectedPositions.contains(position)
            
            // isSelected is captured when the slot is bound, and notifyItemChanged rebinds the
            // slot so the next tap sees the toggled value.
            holder.bind(itemStack, isSelected) {
                if (isSelected) {
                    selectedPositions.remove(position)
                    onItemClick(position, false)
                } else {
                    selectedPositions.add(position)
                    onItemClick(position, true)
                }
                notifyItemChanged(position)
            }
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivIcon: ImageView = itemView.findViewById(R.id.tv_item_icon)
            private val tvQuantity: TextView = itemView.findViewById(R.id.tv_item_quantity)
            private val container: FrameLayout = itemView.findViewById(R.id.fl_item_container)

            fun bind(itemStack: ItemStack, isSelected: Boolean, onClick: () -> Unit) {
                val iconResId = ItemIconMapper.getIconResourceByName(itemStack.item.name)
                ivIcon.setImageResource(iconResId)
                
                // A quantity of one or less shows no number; only stacks larger than one show
                // their count.
                tvQuantity.text = if (itemStack.quantity > 1) itemStack.quantity.toString() else ""
                
                container.setBackgroundResource(
                    if (isSelected) {
                        R.drawable.heritage_slot_white_selected
                    } else {
                        R.drawable.heritage_slot_white_background
                    }
                )

                itemView.setOnClickListener {
                    onClick()
                }

                // Returning true consumes the long press, so the tap listener doesn't also toggle
                // the selection.
                itemView.setOnLongClickListener {
                    Toast.makeText(
                        itemView.context,
                        "${itemStack.item.name}\n${itemStack.item.description}",
                        Toast.LENGTH_SHORT
                    ).show()
                    true
                }
            }
        }
    }
}
