/*
 * Shows a modal dialog that lists craftable items for the current game state and crafts them on
 * request. show builds the dialog and then runs initViews, setupListeners and
 * updateCraftingDisplay in that order: the views and adapter must exist before the display fills
 * them, and the close-button lookup needs the dialog already assigned. Crafting goes through
 * GameManager.craftItem. The result message is shown as a toast, and on success the list refreshes
 * and onItemCrafted runs. hide dismisses the dialog and clears it, so the next show builds a fresh
 * one.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.ItemCategory

/**
 * 制作界面对话框
 */
class CraftingDialog(
    private val activity: AppCompatActivity,
    private val onItemCrafted: (() -> Unit)? = null
) {
    
    private val gameManager = GameManager.getInstance()
    private var dialog: Dialog? = null
    
    // UI组件
    private lateinit var tvCurrentFacility: TextView
    private lateinit var rvCraftingItems: RecyclerView
    private lateinit var tvNoCraftableItems: TextView
    
    // 适配器
    private var craftingAdapter: CraftingAdapter? = null
    
    fun show() {
        // Calling show while the dialog is visible does nothing, so only one instance is open.
        if (dialog?.isShowing == true) return
        
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_crafting, null)
        
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(dialogView)
            
            // 设置窗口大小为屏幕的85%x75%
            window?.let { window ->
                val displayMetrics = activity.resources.displayMetrics
                // For example, a 1080×2400 px screen gives a 918×1800 px window.
                val width = (displayMetrics.widthPixels * 0.85).toInt()
                val height = (displayMetrics.heightPixels * 0.75).toInt()
                window.setLayout(width, height)
                window.setGravity(Gravity.CENTER)
            }
            
            setCancelable(true)
        }
        
        initViews(dialogView)
        setupListeners()
        updateCraftingDisplay()
        
        dialog?.show()
    }
    
    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
    
    private fun initViews(view: View) {
        tvCurrentFacility = view.findViewById(R.id.tv_current_facility)
        rvCraftingItems = view.findViewById(R.id.rv_crafting_items)
        tvNoCraftableItems = view.findViewById(R.id.tv_no_craftable_items)
        
        // 设置RecyclerView
        rvCraftingItems.layoutManager = LinearLayoutManager(activity)
        // The adapter starts empty, and updateCraftingDisplay fills it right after.
        craftingAdapter = CraftingAdapter(emptyList()) { itemId ->
            handleCraftItem(itemId)
        }
        rvCraftingItems.adapter = craftingAdapter
    }
    
    private fun setupListeners() {
        dialog?.findViewById<Button>(R.id.btn_close_crafting)?.setOnClickListener {
            hide()
        }
    }
    
    private fun updateCraftingDisplay() {
        // A null location leaves the facility list empty, so the label shows "无设施".
        val currentLocation = gameManager.getCurrentState().currentLocation
        
        // 显示当前设施
        val facilities = currentLocation?.builtFacilities ?: emptyList()
        tvCurrentFacility.text = if (facilities.isNotEmpty()) {
            facilities.joinToString(", ")
        } else {
            "无设施"
        }
        
        // 获取可制作物品
        val craftableItems = gameManager.getCraftableItems("all")
        
        // 排除设施类别的物品
        val filteredItems = craftableItems.filter { item ->
            item.category != ItemCategory.FACILITY
        }
        
        // 显示或隐藏无可制作物品的提示
        val hasItems = filteredItems.isNotEmpty()
        // Exactly one of the list or the empty message is visible.
        rvCraftingItems.visibility = if (hasItems) View.VISIBLE else View.GONE
        tvNoCraftableItems.visibility = if (hasItems) View.GONE else View.VISIBLE
        
        // 更新适配器
        craftingAdapter?.updateItems(filteredItems)
    }
    
    private fun handleCraftItem(itemId: String) {
        // The result's message is shown whether crafting succeeds or fails.
        val result = gameManager.craftItem(itemId)
        showToast(result.message)
        
        // On failure the list is left unchanged.
        if (result.success) {
            updateCraftingDisplay()
            onItemCrafted?.invoke()
        }
    }
    
    private fun showToast(message: String) {
        // The toast appears only when the host is GameMainActivity; for any other activity no
        // message is shown.
        if (activity is GameMainActivity) {
            activity.runOnUiThread {
                // Reads the activity's customToastManager field through reflection, on the UI
                // thread.
                val customToastManager = activity.javaClass.getDeclaredField("customToastManager").apply {
                    isAccessible = true
                }.get(activity) as CustomToastManager
                customToastManager.showToast(message)
            }
        }
    }
}
