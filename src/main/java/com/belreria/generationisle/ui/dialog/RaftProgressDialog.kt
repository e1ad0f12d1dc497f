/*
 * Shows the raft-building progress in a dialog and lets the player hand backpack materials over to
 * the raft. show() builds a fresh dialog and wires its views in setupViews, then fills the summary
 * text and the five-row resource list from GameManager state. A row's submit button calls back
 * into submitResource, which asks GameManager to take the items and, on success, redraws both
 * parts and calls onResourcesSubmitted. In each row a tap submits one item, while holding for 500
 * ms starts a repeating runnable that submits growing amounts at a quickening pace until the
 * finger lifts or the backpack runs out.
 */
package com.belreria.generationisle.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.GameManager
import com.belreria.generationisle.R
import com.belreria.generationisle.data.Item
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.utils.ItemIconMapper

/**
 * 木筏建造进度显示弹框
 */
class RaftProgressDialog(
    private val context: Context,
    private val onResourcesSubmitted: () -> Unit
) {

    /**
     * Holds the dialog last built by show(); hide() sets it back to null.
     */
    private var dialog: Dialog? = null
    /**
     * The lateinit views are looked up again in setupViews on every show(), so they point into the
     * newest dialog; neither update method may run before setupViews has.
     */
    private lateinit var tvProgressInfo: TextView
    private lateinit var tvProgressPercentage: TextView
    private lateinit var progressBarTotal: ProgressBar
    private lateinit var rvResources: RecyclerView
    private lateinit var resourceAdapter: ResourceAdapter
    private lateinit var btnLeaveIsland: Button
    
    /**
     * Read once at construction; the rows' repeating submit fetches the instance again on its own.
     */
    private val gameManager = GameManager.getInstance()

    fun show() {
        // Dismissing the previous dialog first means calling show() twice doesn't leave two
        // dialogs stacked.
        dialog?.dismiss()
        
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_raft_progress, null)
        
        // Width is 90% of the screen width, e.g. 972 px on a 1080 px screen, and the height
        // follows the content.
        dialog = Dialog(context).apply {
            setContentView(dialogView)
            setCancelable(true)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            
            // 设置对话框大小
            window?.setLayout(
                (context.resources.displayMetrics.widthPixels * 0.9).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        
        // setupViews has to come first: both update methods write to the lateinit views and the
        // adapter it assigns.
        setupViews(dialogView)
        updateProgressInfo()
        updateResourceList()
        
        dialog?.show()
    }

    /**
     * Also used by the close button.
     */
    fun hide() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * A new adapter is made on each call, bound to submitResource, so every row's submit goes
     * through the stock check and the refresh there.
     */
    private fun setupViews(dialogView: View) {
        tvProgressInfo = dialogView.findViewById(R.id.tv_progress_info)
        tvProgressPercentage = dialogView.findViewById(R.id.tv_progress_percentage)
        progressBarTotal = dialogView.findViewById(R.id.progress_bar_total)
        rvResources = dialogView.findViewById(R.id.rv_resources)
        val btnClose = dialogView.findViewById<Button>(R.id.btn_close)
        btnLeaveIsland = dialogView.findViewById(R.id.btn_leave_island)
        
        // 设置RecyclerView
        resourceAdapter = ResourceAdapter { resourceId, amount ->
            submitResource(resourceId, amount)
        }
        
        // Vertical list with a divider drawn between rows.
        rvResources.apply {
            adapter = resourceAdapter
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        
        btnClose.setOnClickListener {
            hide()
        }
        
        btnLeaveIsland.setOnClickListener {
            leaveIsland()
        }
    }

    /**
     * Runs after show() and after each successful submit, reading the raft progress fresh each
     * time.
     */
    private fun updateProgressInfo() {
        val raftProgress = gameManager.getCurrentState().raftProgress
        
        // 计算总进度
        // Whole-percent total over all five counts, each up to its target, truncated rather than
        // rounded: 90 of 181 gives 49.7, shown as 49%.
        val totalProgress = (raftProgress.progressPercentage * 100).toInt()
        
        // 更新总体进度条
        progressBarTotal.progress = totalProgress
        tvProgressPercentage.text = "$totalProgress%"
        
        // 更新详细进度信息
        val progressText = """
            🪵 硬木: ${raftProgress.hardwood}/100 ${getProgressEmoji(raftProgress.hardwood, 100)}
            🪢 结实的绳索: ${raftProgress.strongRope}/50 ${getProgressEmoji(raftProgress.strongRope, 50)}
            🛡️ 防水的油布: ${raftProgress.waterproofCloth}/10 ${getProgressEmoji(raftProgress.waterproofCloth, 10)}
            ⚙️ 金属零件: ${raftProgress.metalParts}/20 ${getProgressEmoji(raftProgress.metalParts, 20)}
            ⚓ 稳固的龙骨: ${raftProgress.sturdyKeel}/1 ${getProgressEmoji(raftProgress.sturdyKeel, 1)}
        """.trimIndent()
        
        // Each line shows count/target and a colour mark from getProgressEmoji; the targets 100,
        // 50, 10, 20 and 1 are written here as literals.
        tvProgressInfo.text = progressText
        
        // 检查是否可以离开孤岛
        if (raftProgress.isComplete) {
            // The congratulation toast appears on every refresh while the raft is complete, so
            // also each time the dialog is reopened.
            btnLeaveIsland.visibility = View.VISIBLE
            Toast.makeText(context, "恭喜！木筏建造完成，你成功逃离了这座岛屿！", Toast.LENGTH_LONG).show()
        } else {
            // GONE rather than INVISIBLE, so the button takes no space until the raft is done.
            btnLeaveIsland.visibility = View.GONE
        }
    }

    private fun leaveIsland() {
        // 设置游戏完成状态; the game screen, observing the state, opens the ending and closes itself.
        gameManager.setGameCompleted()
    }

    /**
     * Rows always come in this fixed order of five materials, which the adapter's position-based
     * ids rely on; each row pairs the current backpack count with the amount already submitted.
     */
    private fun updateResourceList() {
        val player = gameManager.getCurrentPlayer()
        val resources = listOf(
            ItemDatabase.HARDWOOD,
            ItemDatabase.STRONG_ROPE,
            ItemDatabase.WATERPROOF_CLOTH,
            ItemDatabase.METAL_PARTS,
            ItemDatabase.STURDY_KEEL
        ).map { item ->
            ResourceInfo(
                item = item,
                owned = player.getItemCount(item.id),
                submitted = getCurrentSubmittedAmount(item.id)
            )
        }
        
        resourceAdapter.updateResources(resources)
    }

    /**
     * Maps an item id string to its counter on the raft progress; an id outside these five strings
     * gives 0.
     */
    private fun getCurrentSubmittedAmount(itemId: String): Int {
        val raftProgress = gameManager.getCurrentState().raftProgress
        return when (itemId) {
            "hardwood" -> raftProgress.hardwood
            "strong_rope" -> raftProgress.strongRope
            "waterproof_cloth" -> raftProgress.waterproofCloth
            "metal_parts" -> raftProgress.metalParts
            "sturdy_keel" -> raftProgress.sturdyKeel
            else -> 0
        }
    }

    /**
     * Buckets current/required as a truncated percentage: 30 of 50 is 60, yellow; 0 of 1 is red
     * and 1 of 1 is the check mark. Counts past the target still give the check mark.
     */
    private fun getProgressEmoji(current: Int, required: Int): String {
        val percentage = (current.toFloat() / required * 100).toInt()
        return when {
            percentage >= 100 -> "✅"
            percentage >= 75 -> "🟢"
            percentage >= 50 -> "🟡"
            percentage >= 25 -> "🟠"
            else -> "🔴"
        }
    }

    /**
     * Called by the adapter with quantity 1 for a tap, and with up to 10 per tick during a held
     * press.
     */
    private fun submitResource(itemId: String, quantity: Int) {
        val player = gameManager.getCurrentPlayer()
        val availableQuantity = player.getItemCount(itemId)
        
        // Checked against the backpack before asking GameManager, so short stock shows a toast and
        // nothing is submitted.
        if (availableQuantity < quantity) {
            Toast.makeText(context, "背包中${ItemDatabase.getItemById(itemId)?.name}数量不足", Toast.LENGTH_SHORT).show()
            return
        }
        
        // On success the message is shown, both parts are redrawn from the new state, and then the
        // owner is told; the redraw rebinds every row while the button may still be held.
        val result = gameManager.submitRaftResource(itemId, quantity)
        if (result.success) {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            updateProgressInfo()
            updateResourceList()
            onResourcesSubmitted()
        } else {
            // On failure only GameManager's message is shown and nothing is redrawn.
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A snapshot of one row taken when the list is built; it changes only on the next
     * updateResourceList.
     */
    data class ResourceInfo(
        val item: Item,
        val owned: Int,
        val submitted: Int
    )

    /**
     * The row list is replaced wholesale on each refresh; a held submit keeps running across such
     * refreshes because its state lives in the holder.
     */
    private class ResourceAdapter(
        private val onSubmitClick: (String, Int) -> Unit
    ) : RecyclerView.Adapter<ResourceAdapter.ResourceViewHolder>() {
        
        private var resources: List<ResourceInfo> = emptyList()

        // Stable ids let a refresh rebind each row in place; otherwise every row view is removed
        // and re-added, which cancels a finger still holding a submit button after its first submit.
        init { setHasStableIds(true) }

        /**
         * The id is just the position, which stays tied to one material because the list is always
         * built in the same order.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        fun updateResources(newResources: List<ResourceInfo>) {
            resources = newResources
            // Every row is rebound, even those whose counts didn't change.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResourceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_raft_resource, parent, false)
            return ResourceViewHolder(view)
        }

        override fun onBindViewHolder(holder: ResourceViewHolder, position: Int) {
            val resource = resources[position]
            holder.bind(resource, onSubmitClick)
        }

        override fun getItemCount(): Int = resources.size

        /**
         * Binds one row and owns the timers for its hold-to-submit.
         */
        class ResourceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivIcon: ImageView = itemView.findViewById(R.id.iv_resource_icon)
            private val tvName: TextView = itemView.findViewById(R.id.tv_resource_name)
            private val tvSubmitted: TextView = itemView.findViewById(R.id.tv_submitted_amount)
            private val tvOwned: TextView = itemView.findViewById(R.id.tv_owned_amount)
            private val btnSubmit: Button = itemView.findViewById(R.id.btn_submit)
            // The handler uses the main looper, so the repeated callbacks run on the UI thread
            // where the views and the submit callback are used. It and the repeating runnable
            // belong to the holder: every submit rebinds the row and installs a new touch listener,
            // and the release must still reach the runnable started under the old one.
            private val handler = Handler(Looper.getMainLooper())
            /**
             * Set to the repeating submit once a hold passes 500 ms and cleared on each new press;
             * while it is non-null the click listener skips its single submit.
             */
            private var runnable: Runnable? = null

            /**
             * Each call replaces both listeners on the button, so they capture this bind's
             * ResourceInfo.
             */
            fun bind(resourceInfo: ResourceInfo, onSubmitClick: (String, Int) -> Unit) {
                val item = resourceInfo.item
                
                // 使用ItemIconMapper获取对应的图标资源ID
                val iconResId = ItemIconMapper.getIconResource(item.id)
                ivIcon.setImageResource(iconResId)
                
                tvName.text = item.name
                tvSubmitted.text = "已提交: ${resourceInfo.submitted}"
                tvOwned.text = "拥有: ${resourceInfo.owned}"
                
                // 设置按钮状态
                btnSubmit.isEnabled = resourceInfo.owned > 0
                
                // 设置单击事件，每次提交1个
                btnSubmit.setOnClickListener {
                    // A release after a held press has already submitted; it adds no single item.
                    if (runnable == null && resourceInfo.owned > 0) {
                        onSubmitClick(item.id, 1)
                    }
                }
                
                // 设置长按事件用于批量提交
                setupLongPressSubmit(btnSubmit, item.id, resourceInfo, onSubmitClick)
            }
            
            /**
             * isPressed is local to this listener, so a rebind during a hold starts a new flag at
             * false; the lift then reaches the new listener, which still cancels the shared
             * runnable.
             */
            private fun setupLongPressSubmit(button: Button, itemId: String, resourceInfo: ResourceInfo, onSubmitClick: (String, Int) -> Unit) {
                var isPressed = false
                
                button.setOnTouchListener { _, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (resourceInfo.owned > 0) {
                                isPressed = true
                                // Clearing it here lets the click that follows a short tap
                                // through.
                                runnable = null
                                
                                // 延迟启动长按功能
                                handler.postDelayed({
                                    // Lifting within 500 ms clears isPressed, so the delayed start
                                    // then does nothing.
                                    if (isPressed) {
                                        runnable = startContinuousSubmit(itemId, resourceInfo, onSubmitClick, handler)
                                    }
                                }, 500L)
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            isPressed = false
                            // Removes the pending repeat; the field is kept so the click that
                            // follows this release is ignored.
                            runnable?.let { handler.removeCallbacks(it) }
                        }
                    }
                    // Returning false leaves the click listener active, so a short tap still
                    // submits one item through the click path; the release of a held press doesn't.
                    false // 返回false让正常的点击事件也能处理
                }
            }

            /**
             * Builds the repeating submit and posts its first run at once, so the first item goes
             * out as soon as the 500 ms hold ends.
             */
            private fun startContinuousSubmit(itemId: String, resourceInfo: ResourceInfo, onSubmitClick: (String, Int) -> Unit, handler: Handler): Runnable {
                // Both counters are captured by the runnable and change on each tick.
                var interval = 200L
                var submitAmount = 1
                
                return object : Runnable {
                    override fun run() {
                        // The backpack is read on each tick: the row's count is from when it was drawn.
                        val owned = GameManager.getInstance().getCurrentPlayer().getItemCount(itemId)
                        // When the backpack is empty the runnable doesn't repost itself, so the
                        // hold submits nothing more.
                        if (owned > 0) {
                            // 每次提交的数量逐步增加，最多10个
                            val amount = minOf(submitAmount, owned)
                            // The amount is capped by what is owned: at step 5 with 3 left it
                            // submits 3, and the next tick finds 0 and stops.
                            onSubmitClick(itemId, amount)
                            
                            // 逐渐加快提交速度
                            interval = maxOf(50L, interval - 10L)
                            submitAmount = minOf(10, submitAmount + 1)
                            
                            // Trace: tick 1 submits 1 then waits 190 ms, tick 2 submits 2 then
                            // waits 180 ms, tick 10 reaches 10 per tick, and after tick 15 the
                            // wait stays at 50 ms.
                            handler.postDelayed(this, interval)
                        }
                    }
                }.also { handler.post(it) }
            }
        }
    }
}
