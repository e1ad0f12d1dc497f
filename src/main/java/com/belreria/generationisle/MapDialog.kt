/*
 * Shows a map dialog for travelling between seven fixed places on the island, reading and changing
 * game state through the GameManager instance. show builds the dialog, binds the views, attaches
 * click handlers and fills each place button from the current state, in that order, because the
 * listeners and the display code use the lateinit views that initViews sets. A button click goes
 * to handleLocationClick, which checks stamina, asks GameManager to move and, on success, tells
 * the host activity, calls the optional onLocationChanged callback and closes the dialog. hide
 * dismisses and drops the dialog, so the next show builds a fresh one.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.Location

/**
 * 地图弹窗（迷你地图）
 * 显示游戏世界地图和玩家当前位置
 */
class MapDialog(
    private val activity: AppCompatActivity,
    private val onLocationChanged: (() -> Unit)? = null
) {

    /**
     * Holds the dialog only while it is open; hide resets it to null, and show checks it so a
     * second copy is not opened.
     */
    private var dialog: Dialog? = null
    /**
     * State is read from this instance on every refresh and click rather than cached, so buttons
     * and checks use the latest stamina and position.
     */
    private val gameManager = GameManager.getInstance()

    // UI组件
    private lateinit var tvCurrentLocation: TextView
    /**
     * Shows the player's stamina as current over effective maximum, set in updateMapDisplay.
     */
    private lateinit var tvMoveCost: TextView
    /**
     * Each place button is tied to a fixed string key in setupListeners and updateMapDisplay, and
     * those keys are looked up in the map from getVisibleLocations.
     */
    private lateinit var btnLocationBeach: Button
    private lateinit var btnLocationJungle: Button
    private lateinit var btnLocationCave: Button
    private lateinit var btnLocationBamboo: Button
    private lateinit var btnLocationSwamp: Button
    private lateinit var btnLocationRiver: Button
    private lateinit var btnLocationPeak: Button

    /**
     * 显示地图弹窗
     */
    fun show() {
        // Returns early while a dialog is showing, so repeated taps do not stack dialogs.
        if (dialog?.isShowing == true) return

        // 使用简单的自定义View作为对话框内容
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_map, null)

        // 创建 Dialog 并应用自定义样式
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(dialogView)

            // 设置对话框窗口属性
            window?.apply {
                // Sizes the window to 80% of screen width and 70% of height; on a 1080 by 2400
                // pixel screen that is 864 by 1680.
                setLayout(
                    (activity.resources.displayMetrics.widthPixels * 0.8).toInt(),
                    (activity.resources.displayMetrics.heightPixels * 0.7).toInt()
                )
                setGravity(Gravity.CENTER)
            }

            // The back key can close the dialog without calling hide; the field then keeps the
            // closed dialog, but isShowing is false, so show still builds a new one.
            setCancelable(true)
        }

        // These must run after setContentView and before the dialog is shown, since the listeners
        // and the display rely on the lateinit views bound here.
        initViews(dialogView)
        setupListeners()
        updateMapDisplay()

        dialog?.show()
    }

    /**
     * 隐藏地图弹窗
     */
    fun hide() {
        // With no dialog open this does nothing, since both steps allow null.
        dialog?.dismiss()
        dialog = null
    }

    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        // Rebinds every field to the newly inflated layout, so buttons from an earlier dialog are
        // replaced on each show.
        tvCurrentLocation = view.findViewById(R.id.tv_current_location)
        tvMoveCost = view.findViewById(R.id.tv_move_cost)
        btnLocationBeach = view.findViewById(R.id.btn_location_beach)
        btnLocationJungle = view.findViewById(R.id.btn_location_jungle)
        btnLocationCave = view.findViewById(R.id.btn_location_cave)
        btnLocationBamboo = view.findViewById(R.id.btn_location_bamboo)
        btnLocationSwamp = view.findViewById(R.id.btn_location_swamp)
        btnLocationRiver = view.findViewById(R.id.btn_location_river)
        btnLocationPeak = view.findViewById(R.id.btn_location_peak)
    }

    /**
     * 设置监听器
     */
    private fun setupListeners() {
        // The close button is found through the dialog rather than kept in a field; if it is not
        // found, the safe call attaches no listener.
        dialog?.findViewById<Button>(R.id.btn_close_map)?.setOnClickListener {
            hide()
        }

        // Each key given here must equal the key used for the same button in updateMapDisplay.
        btnLocationBeach.setOnClickListener { handleLocationClick("beach") }
        btnLocationJungle.setOnClickListener { handleLocationClick("jungle") }
        btnLocationCave.setOnClickListener { handleLocationClick("cave") }
        btnLocationBamboo.setOnClickListener { handleLocationClick("bamboo") }
        btnLocationSwamp.setOnClickListener { handleLocationClick("swamp") }
        btnLocationRiver.setOnClickListener { handleLocationClick("river") }
        btnLocationPeak.setOnClickListener { handleLocationClick("peak") }
    }

    /**
     * 更新地图显示
     */
    private fun updateMapDisplay() {
        // Two notions of current place are used: state.currentLocation, a Location object, gives
        // the name and connections, while player.currentLocation is the key string compared with
        // button keys.
        val state = gameManager.getCurrentState()
        val player = state.player
        val currentLocation = state.currentLocation

        // 更新当前位置（显示名称）
        val currentLocationName = currentLocation?.name ?: "未知"
        tvCurrentLocation.text = "当前: $currentLocationName"

        // 更新体力消耗提示
        tvMoveCost.text = "⚡ 当前体力: ${player.stamina}/${player.effectiveMaxStamina}"

        // 获取可见的地点
        val visibleLocations = gameManager.getVisibleLocations()

        // 更新各地点按钮状态
        updateLocationButton(btnLocationBeach, "beach", visibleLocations, player.currentLocation)
        updateLocationButton(btnLocationJungle, "jungle", visibleLocations, player.currentLocation)
        updateLocationButton(btnLocationCave, "cave", visibleLocations, player.currentLocation)
        updateLocationButton(btnLocationBamboo, "bamboo", visibleLocations, player.currentLocation)
        updateLocationButton(btnLocationSwamp, "swamp", visibleLocations, player.currentLocation)
        updateLocationButton(btnLocationRiver, "river", visibleLocations, player.currentLocation)
        updateLocationButton(btnLocationPeak, "peak", visibleLocations, player.currentLocation)
    }

    /**
     * 更新单个地点按钮
     */
    private fun updateLocationButton(button: Button, locationKey: String, visibleLocations: Map<String, Location>, currentLocationKey: String) {
        // A missing key means the place is not visible yet.
        val location = visibleLocations[locationKey]
        val state = gameManager.getCurrentState()
        val player = state.player
        val currentLocation = state.currentLocation

        // GONE rather than INVISIBLE, so a hidden place takes no layout space.
        if (location == null) {
            // 地点不可见
            button.visibility = View.GONE
            return
        }

        button.visibility = View.VISIBLE

        // 检查是否可以前往（在连通位置列表中）
        val canTravel = currentLocation?.connectedLocations?.contains(locationKey) == true

        // Branches are tried in order: current place, unexplored, unconnected, low stamina, else
        // travel allowed. An explored, connected place with 8 stamina falls to the low-stamina
        // branch and is shown disabled in the negative colour.
        if (locationKey == currentLocationKey) {
            // 当前位置
            button.setBackgroundResource(R.drawable.action_button_background)
            button.setTextColor(activity.getColor(R.color.hud_status_positive))
            button.isEnabled = false
            button.text = "${location.icon}\n${location.name}\n(当前位置)"
        } else if (!location.isExplored) {
            // 未探索
            if (canTravel && player.stamina >= 10) {
                // An unexplored place is enabled by the same rule as an explored one: connected
                // and at least 10 stamina.
                button.setBackgroundResource(R.drawable.action_button_background)
                button.setTextColor(activity.getColor(R.color.action_button_text))
                button.isEnabled = true
            } else {
                button.setBackgroundResource(R.drawable.bottom_bar_button_background)
                button.setTextColor(activity.getColor(R.color.hud_text_secondary))
                button.isEnabled = false
            }
            // The name stays hidden for an unexplored place whether or not it is enabled.
            button.text = "${location.icon}\n？"
        } else if (!canTravel) {
            // 已探索但不可达（不相连）
            button.setBackgroundResource(R.drawable.bottom_bar_button_background)
            button.setTextColor(activity.getColor(R.color.hud_text_secondary))
            button.isEnabled = false
            button.text = "${location.icon}\n${location.name}"
        } else if (player.stamina < 10) {
            // 可达但体力不足
            button.setBackgroundResource(R.drawable.bottom_bar_button_background)
            button.setTextColor(activity.getColor(R.color.hud_status_negative))
            button.isEnabled = false
            button.text = "${location.icon}\n${location.name}\n(体力不足)"
        } else {
            // 可达且体力足够
            button.setBackgroundResource(R.drawable.action_button_background)
            button.setTextColor(activity.getColor(R.color.action_button_text))
            button.isEnabled = true
            button.text = "${location.icon}\n${location.name}"
        }
    }

    /**
     * 处理地点点击
     */
    private fun handleLocationClick(locationKey: String) {
        // Checks use fresh state at click time, since stamina may have changed after the buttons
        // were drawn.
        val player = gameManager.getCurrentState().player

        // Repeats the disabled state of the current-place button.
        if (locationKey == player.currentLocation) {
            // 已经在当前位置
            showToast("你已经在这里了")
            return
        }

        // 体力不足时阻止移动
        if (player.stamina < 10) {
            // Uses the same 10-stamina threshold as the button states; it closes the map and
            // reports through the activity instead of a toast.
            hide()
            activity.runOnUiThread {
                (activity as? GameMainActivity)?.showEventMessage("体力不足，无法移动。请通过休息来恢复体力。")
            }
            return
        }

        // The result type returned here picks the branch below.
        val result = gameManager.moveToLocation(locationKey)

        when (result.type) {
            // Both outcomes refresh, report result.message, notify the caller and then close;
            // onLocationChanged runs before hide.
            ActionResultType.SUCCESS,
            ActionResultType.RANDOM_EVENT -> {
                // 移动成功或触发随机事件
                updateMapDisplay()
                // 显示提示信息
                activity.runOnUiThread {
                    (activity as? GameMainActivity)?.showEventMessage(result.message)
                }
                onLocationChanged?.invoke() // 通知位置已变化
                hide()
            }
            // Failure keeps the dialog open and only shows the message, so another place can be
            // picked.
            ActionResultType.FAILURE -> {
                // 移动失败
                showToast(result.message)
            }
            // Handled like the stamina check at the top of this method.
            ActionResultType.INSUFFICIENT_STAMINA -> {
                // 体力不足时阻止移动
                hide()
                activity.runOnUiThread {
                    (activity as? GameMainActivity)?.showEventMessage("体力不足，无法移动。请通过休息来恢复体力。")
                }
            }
            // Like FAILURE, the dialog stays open.
            ActionResultType.MISSING_TOOL -> {
                // 工具缺失
                showToast(result.message)
            }
        }
    }

    /**
     * 显示Toast
     */
    private fun showToast(message: String) {
        (activity as? GameMainActivity)?.let {
            // Reads the activity's private customToastManager field by reflection; the field name
            // is a string, so it must match the activity's declaration. A host that is not a
            // GameMainActivity shows nothing.
            activity.runOnUiThread {
                val customToastManager = it.javaClass.getDeclaredField("customToastManager").apply {
                    isAccessible = true
                }.get(it)
                (customToastManager as CustomToastManager).showToast(message)
            }
        }
    }
}
