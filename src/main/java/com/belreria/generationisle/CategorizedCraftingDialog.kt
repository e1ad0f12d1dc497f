/*
 * Shows a large modal dialog listing crafting recipes, grouped by the facilities built at the
 * player's current location. show inflates the layout, sizes the window, binds the views, wires
 * the close button and fills the list, in that order, because the fill writes to views bound just
 * before it. A craft goes through GameManager, then the list is rebuilt from fresh state and
 * onItemCrafted fires. hide dismisses the dialog and drops it, so the next show builds a new one.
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

class CategorizedCraftingDialog(
    private val activity: AppCompatActivity,
    private val onItemCrafted: (() -> Unit)? = null
) {
    
    private val gameManager = GameManager.getInstance()
    /**
     * Null when no dialog exists; show builds a new one whenever it is null, and hide resets it to
     * null after dismissing.
     */
    private var dialog: Dialog? = null
    
    /**
     * Bound in initViews, which show calls before updateCraftingDisplay; reading them earlier
     * throws for an uninitialized lateinit.
     */
    private lateinit var rvCraftingCategories: RecyclerView
    private lateinit var tvNoFacilities: TextView
    
    private var categoryAdapter: CraftingCategoryAdapter? = null
    
    fun show() {
        // A second show while the dialog is visible is ignored, so no second dialog stacks on top.
        if (dialog?.isShowing == true) return
        
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_categorized_crafting, null)
        
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(view)
            
            window?.apply {
                val displayMetrics = activity.resources.displayMetrics
                // The window takes 90% of screen width and 80% of screen height, e.g. a 1080x2400
                // display gives 972x1920 pixels.
                val width = (displayMetrics.widthPixels * 0.9).toInt()
                val height = (displayMetrics.heightPixels * 0.8).toInt()
                setLayout(width, height)
                setGravity(Gravity.CENTER)
            }
            
            setCancelable(true)
        }
        
        initViews(view)
        setupListeners()
        updateCraftingDisplay()
        
        dialog?.show()
    }
    
    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
    
    private fun initViews(view: View) {
        rvCraftingCategories = view.findViewById(R.id.rv_crafting_categories)
        tvNoFacilities = view.findViewById(R.id.tv_no_facilities)
        
        // 设置RecyclerView
        rvCraftingCategories.layoutManager = LinearLayoutManager(activity)
        // The adapter starts empty; updateCraftingDisplay supplies the categories, and each craft
        // tap comes back to handleCraftItem with the item id.
        categoryAdapter = CraftingCategoryAdapter(
            emptyList(),
            onCraftItem = { itemId -> handleCraftItem(itemId) }
        )
        rvCraftingCategories.adapter = categoryAdapter
    }
    
    private fun setupListeners() {
        dialog?.findViewById<Button>(R.id.btn_close_crafting)?.setOnClickListener {
            hide()
        }
    }
    
    private fun updateCraftingDisplay() {
        val currentLocation = gameManager.getCurrentState().currentLocation
        // A null location counts as no facilities, so every category check fails and the
        // empty-state text shows.
        val builtFacilities = currentLocation?.builtFacilities ?: emptyList()
        
        val categories = mutableListOf<CraftingCategory>()
        
        // 工作台类别
        if (builtFacilities.contains("workbench")) {
            val workbenchItems = gameManager.getCraftableItems("workbench")
            // A facility that is built but yields no recipes adds no category, so no empty section
            // appears.
            if (workbenchItems.isNotEmpty()) {
                categories.add(
                    CraftingCategory(
                        "🔨 工作台",
                        workbenchItems,
                        true
                    )
                )
            }
        }
        
        // 高级工作台类别
        if (builtFacilities.contains("advanced_workbench")) {
            val advancedWorkbenchItems = gameManager.getCraftableItems("advanced_workbench")
            if (advancedWorkbenchItems.isNotEmpty()) {
                categories.add(
                    CraftingCategory(
                        "⚒️ 高级工作台",
                        advancedWorkbenchItems,
                        true
                    )
                )
            }
        }
        
        // 熔炉类别
        if (builtFacilities.contains("furnace")) {
            // Unlike the two workbench lists, furnace results drop items whose category is
            // FACILITY; the drying rack branch does the same.
            val furnaceItems = gameManager.getCraftableItems("furnace").filter {
                it.category != ItemCategory.FACILITY
            }
            if (furnaceItems.isNotEmpty()) {
                categories.add(
                    CraftingCategory(
                        "🔥 熔炉",
                        furnaceItems,
                        true
                    )
                )
            }
        }
        
        // 晾晒架类别
        if (builtFacilities.contains("drying_rack")) {
            val dryingRackItems = gameManager.getCraftableItems("drying_rack").filter {
                it.category != ItemCategory.FACILITY
            }
            if (dryingRackItems.isNotEmpty()) {
                categories.add(
                    CraftingCategory(
                        "🪤 晾晒架",
                        dryingRackItems,
                        true
                    )
                )
            }
        }
        
        // The no-facilities text replaces the list when no category qualified, e.g. a location
        // whose only facility is a drying rack with only FACILITY recipes.
        if (categories.isEmpty()) {
            rvCraftingCategories.visibility = View.GONE
            tvNoFacilities.visibility = View.VISIBLE
        } else {
            rvCraftingCategories.visibility = View.VISIBLE
            tvNoFacilities.visibility = View.GONE
        }
        categoryAdapter?.updateCategories(categories)
    }
    
    private fun handleCraftItem(itemId: String) {
        // Both outcomes show the message from craftItem; only success rebuilds the categories, so
        // counts reflect the new inventory, and then notifies the caller.
        val result = gameManager.craftItem(itemId)
        if (result.success) {
            showToast(result.message)
            updateCraftingDisplay()
            onItemCrafted?.invoke()
        } else {
            showToast(result.message)
        }
    }
    
    private fun showToast(message: String) {
        // Messages appear only when the host is GameMainActivity, whose customToastManager field
        // is read by reflection on the UI thread; for any other activity the message is dropped.
        if (activity is GameMainActivity) {
            activity.runOnUiThread {
                val toastManagerField = activity.javaClass.getDeclaredField("customToastManager")
                toastManagerField.isAccessible = true
                val customToastManager = toastManagerField.get(activity) as CustomToastManager
                customToastManager.showToast(message)
            }
        }
    }
}
