/*
 * Shows the storage box and the player's backpack side by side in a dialog, filled from the
 * GameManager's current state. Each list's adapter reports a take or store request with an item
 * stack and quantity. GameManager performs the move, and on success the dialog redraws both lists
 * and calls onStorageChanged. In show(), initViews must run before updateDisplay, because the view
 * fields are lateinit. hide() drops the dialog, so the next show() builds it again from scratch.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.ItemStack

/**
 * 储物箱管理对话框
 */
class StorageBoxDialog(
    private val activity: AppCompatActivity,
    private val onStorageChanged: (() -> Unit)? = null
) {
    
    /**
     * Null until show() and again after hide(); show() and isShowing() read it to keep at most one
     * visible dialog per instance.
     */
    private var dialog: Dialog? = null
    private val gameManager = GameManager.getInstance()
    private val adManager = AdManager.getInstance()
    
    // UI组件
    private lateinit var rvStorageItems: RecyclerView
    private lateinit var rvBackpackItems: RecyclerView
    /**
     * Assigned only in initViews, so calling refreshDisplay before the first show() would touch
     * unset lateinit fields.
     */
    private lateinit var tvStorageCapacity: TextView
    private lateinit var tvBackpackCapacity: TextView
    private lateinit var tvEmptyStorage: TextView
    private lateinit var tvEmptyBackpack: TextView

    // 适配器
    private var storageAdapter: StorageItemAdapter? = null
    private var backpackAdapter: StorageItemAdapter? = null
    
    fun show() {
        // A second show() while visible does nothing, so the open dialog keeps its state.
        if (dialog?.isShowing == true) return
        
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_storage_box, null)
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(view)

            // 设置对话框大小为屏幕的90%宽度，80%高度
            window?.let { window ->
                val displayMetrics = activity.resources.displayMetrics
                // For example, a 1080x2340 screen gives a 972x1872 window.
                val width = (displayMetrics.widthPixels * 0.9).toInt()
                val height = (displayMetrics.heightPixels * 0.8).toInt()
                window.setLayout(width, height)
                window.setGravity(Gravity.CENTER)
            }
            setCancelable(true)
        }
        
        // initViews, setupListeners, updateDisplay, then show: the fields and adapters must exist
        // before updateDisplay fills them.
        initViews(view)
        // Lookups go through the dialog, which has just been assigned and holds the inflated view.
        setupListeners()
        updateDisplay()
        
        dialog?.show()
    }
    
    fun hide() {
        dialog?.dismiss()
        // Clearing the reference lets the next show() pass its guard and inflate a fresh layout.
        dialog = null
    }
    
    fun isShowing(): Boolean = dialog?.isShowing == true
    
    private fun initViews(view: View) {
        rvStorageItems = view.findViewById(R.id.rv_storage_items)
        rvBackpackItems = view.findViewById(R.id.rv_backpack_items)
        tvStorageCapacity = view.findViewById(R.id.tv_storage_capacity)
        tvBackpackCapacity = view.findViewById(R.id.tv_backpack_capacity)
        tvEmptyStorage = view.findViewById(R.id.tv_empty_storage)
        tvEmptyBackpack = view.findViewById(R.id.tv_empty_backpack)
        
        // 设置RecyclerView
        rvStorageItems.layoutManager = LinearLayoutManager(activity)
        rvBackpackItems.layoutManager = LinearLayoutManager(activity)
        
        // 初始化适配器
        storageAdapter = StorageItemAdapter(isStorageMode = true) { item, quantity ->
            handleTakeFromStorage(item, quantity)
        }
        
        // The storage list turns its action into a take and the backpack list into a store, each
        // with the quantity the adapter chose.
        backpackAdapter = StorageItemAdapter(isStorageMode = false) { item, quantity ->
            handleStoreToStorage(item, quantity)
        }
        
        rvStorageItems.adapter = storageAdapter
        rvBackpackItems.adapter = backpackAdapter
    }

    private fun setupListeners() {
        dialog?.findViewById<Button>(R.id.btn_close_storage)?.setOnClickListener {
            hide()
        }

        // 扩容按钮：点击其所在的LinearLayout
        dialog?.findViewById<TextView>(R.id.btn_expand_storage)?.parent?.let { parent ->
            if (parent is LinearLayout) {
                // The listener goes on the expand label's parent only when that parent is a
                // LinearLayout; otherwise the button does nothing.
                parent.setOnClickListener {
                    // 设置当前Activity用于广告播放
                    adManager.setCurrentActivity(activity)
                    // Nothing is redrawn here, so a capacity change appears only after
                    // refreshDisplay or the next move.
                    adManager.watchStorageBoxExpansionAd()
                }
            }
        }
    }

    /**
     * Public entry point so outside code can redraw after state changes made elsewhere.
     */
    fun refreshDisplay() {
        updateDisplay()
    }
    
    private fun updateDisplay() {
        val gameState = gameManager.getCurrentState()
        val player = gameState.player
        
        // 更新储物箱显示
        val storageItems = gameState.storageBox
        // Counts stacks, not item quantities: three stacks of ten show as 3/capacity.
        tvStorageCapacity.text = "${storageItems.size}/${gameState.storageBoxCapacity}"
        storageAdapter?.updateItems(storageItems)

        // 控制储物箱空状态显示
        val isStorageEmpty = storageItems.isEmpty()
        // An empty list hides its RecyclerView and shows the placeholder text instead, and the
        // reverse when it has items.
        rvStorageItems.visibility = if (isStorageEmpty) View.GONE else View.VISIBLE
        tvEmptyStorage.visibility = if (isStorageEmpty) View.VISIBLE else View.GONE

        // 更新背包显示
        val backpackItems = player.backpack
        tvBackpackCapacity.text = "${backpackItems.size}/${player.backpackCapacity}"
        backpackAdapter?.updateItems(backpackItems)

        // 控制背包空状态显示
        val isBackpackEmpty = backpackItems.isEmpty()
        rvBackpackItems.visibility = if (isBackpackEmpty) View.GONE else View.VISIBLE
        tvEmptyBackpack.visibility = if (isBackpackEmpty) View.VISIBLE else View.GONE
    }
    
    private fun handleTakeFromStorage(itemStack: ItemStack, quantity: Int) {
        // Only the item id and quantity are passed, so GameManager decides which stored stack to
        // draw from.
        val result = gameManager.takeFromStorageBox(itemStack.item.id, quantity)
        if (result.type == ActionResultType.SUCCESS) {
            showToast("从储物箱拿取了 ${itemStack.item.name} x$quantity")
            // Redrawing before the callback means listeners see the dialog already showing the new
            // counts.
            updateDisplay()
            onStorageChanged?.invoke()
        } else {
            // On failure nothing is redrawn; only the result's message is shown.
            showToast(result.message)
        }
    }

    private fun handleStoreToStorage(itemStack: ItemStack, quantity: Int) {
        val result = gameManager.storeToStorageBox(itemStack.item.id, quantity)
        if (result.type == ActionResultType.SUCCESS) {
            showToast("存储了 ${itemStack.item.name} x$quantity 到储物箱")
            updateDisplay()
            onStorageChanged?.invoke()
        } else {
            showToast(result.message)
        }
    }
    
    /**
     * Messages appear only when the host is a GameMainActivity; any other activity gets no
     * feedback.
     */
    private fun showToast(message: String) {
        when (activity) {
            is GameMainActivity -> {
                activity.runOnUiThread {
                    // 通过反射取得GameMainActivity的私有customToastManager
                    val customToastManager = activity::class.java.getDeclaredField("customToastManager").let {
                        // The field is private, so access is enabled before it is read from the
                        // activity instance.
                        it.isAccessible = true
                        it.get(activity)
                    } as CustomToastManager
                    customToastManager.showToast(message)
                }
            }
        }
    }
}
