/*
 * Runs the main play screen of an island survival game. It lets play start only once the privacy
 * policy is accepted, then starts or loads a game through the GameManager singleton and redraws
 * the HUD, story text, action buttons, scene background and building layers from that manager's
 * current state. Taps on the fixed action buttons, the generated location buttons and the bottom
 * bar go through performAction and executeAction; handleActionResult shows each ActionResult,
 * refreshes the screen and checks for death. A coroutine collecting GameManager.gameState updates
 * the HUD on each emitted state and opens the ending screen once the game is completed. Lifecycle
 * callbacks pause and resume music, balance the AudioManager reference count, and save on pause,
 * stop, configuration change and state saving.
 */
package com.belreria.generationisle

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.belreria.generationisle.data.ActionResult
import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.LocationAction
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.ui.dialog.RaftProgressDialog
import com.belreria.generationisle.utils.DeviceCompatibilityUtils
import kotlinx.coroutines.launch

/**
 * 游戏主界面Activity
 */
class GameMainActivity : AppCompatActivity() {

    companion object {
        /**
         * Log tag for the device compatibility messages written in onCreate.
         */
        private const val TAG = "GameMainActivity"
    }

    // 游戏管理器
    private lateinit var gameManager: GameManager

    // 音频管理器
    private lateinit var audioManager: AudioManager

    // 隐私政策管理器
    private lateinit var privacyPolicyManager: PrivacyPolicyManager

    // 动画管理器
    private lateinit var animationManager: AnimationManager

    // 粒子特效管理器
    private lateinit var particleEffectManager: ParticleEffectManager

    // UI管理系统
    private lateinit var uiManager: UIManager
    /**
     * Every toast on this screen goes through this manager, either directly or through showToast
     * and showToastDelayed.
     */
    private lateinit var customToastManager: CustomToastManager
    /**
     * Receives popups from two paths: the GameManager callbacks set in initializeManagers and the
     * pending event and status checks in observeGameState.
     */
    private lateinit var statusPopupManager: StatusPopupManager

    // HUD相关UI组件
    private var statusTooltip: TextView? = null


    // 对话框
    private lateinit var inventoryDialog: NewInventoryDialog
    private lateinit var craftingDialog: NewCraftingDialog
    private lateinit var settingsDialog: SettingsDialog
    private lateinit var storageBoxDialog: StorageBoxDialog

    // 地图和基建相关对话框
    private lateinit var mapDialog: MapDialog
    private lateinit var buildingDialog: BuildingDialog
    private lateinit var integratedCraftingDialog: IntegratedCraftingDialog
    private lateinit var categorizedCraftingDialog: CategorizedCraftingDialog
    /**
     * Opened only by the check_raft action in executeAction; its callback refreshes the HUD and
     * the action list, so the raft button can change.
     */
    private lateinit var raftProgressDialog: RaftProgressDialog

    // 广告管理器
    private lateinit var adManager: AdManager

    // UI元素
    private lateinit var ivSceneBackground: ImageView
    /**
     * Shared by the scene transition and the sleep animation. Each one sets its own color and
     * starts alpha at 0 before fading, so neither relies on what the other left behind.
     */
    private lateinit var ivSceneOverlay: ImageView
    private lateinit var ivBuildingLayer1: ImageView  // 建筑图层1（烤肉架、熔炉）
    private lateinit var ivBuildingLayer2: ImageView  // 建筑图层2（储物箱、工作台）
    private lateinit var ivBuildingLayer3: ImageView  // 建筑图层3（住所）
    /**
     * Bottom bar entries; setupListeners opens the inventory, crafting and settings dialogs from
     * them.
     */
    private lateinit var llInventory: LinearLayout
    private lateinit var llCrafting: LinearLayout
    private lateinit var llSettings: LinearLayout
    private lateinit var btnDailyBlessingAd: ImageView
    private lateinit var btnResourceBonusAd: ImageView
    private lateinit var btnSupplyDropAd: ImageView
    /**
     * Two fixed buttons bound in setupListeners to search_driftwood and move_to_jungle, apart from
     * the location buttons that UIManager builds.
     */
    private lateinit var btnAction1: Button
    private lateinit var btnAction2: Button

    // 当前背景资源ID
    private var currentBackgroundResourceId: Int = -1

    /**
     * The order matters: the layout must exist before initViews, the views and managers before the
     * listeners and the game data, and the game data before the state observer starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 首先检查隐私政策状态
        privacyPolicyManager = PrivacyPolicyManager.getInstance(this)
        // privacyPolicyManager is assigned before this check, because onResume uses it even when
        // onCreate returns early. Every other lateinit field stays unset on that path, which is
        // why the later lifecycle methods test isInitialized.
        if (!privacyPolicyManager.isPrivacyPolicyAccepted()) {
            // 如果未接受隐私政策，跳转到隐私政策界面
            navigateToPrivacyPolicy()
            return
        }

        // 检查设备兼容性
        try {
            // The result is only logged; the game keeps running on any outcome, and a thrown
            // exception is logged and ignored as well.
            val compatibilityResult = DeviceCompatibilityUtils.checkDeviceCompatibility(this)
            if (!compatibilityResult.isCompatible) {
                Log.w(TAG, "Device compatibility issues detected: ${compatibilityResult.issues}")
                // 显示兼容性警告但不阻止游戏运行
                if (compatibilityResult.warnings.isNotEmpty()) {
                    Log.w(TAG, "Device warnings: ${compatibilityResult.warnings}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check device compatibility", e)
        }

        // Must come before initViews, which looks up every view in this layout.
        setContentView(R.layout.activity_game_main)

        // 设置状态栏和导航栏沉浸式
        setupStatusBar()

        // Fills the view fields that the managers, the listeners and the background logic read.
        initViews()
        // GameManager has to be reset and given its save manager here before initializeGameData
        // starts or loads a game.
        initializeManagers()
        // The listeners only call into managers and dialogs when tapped, but the dialogs they open
        // were built in the step above.
        setupListeners()
        // A screen the system recreates goes on with the game it saved on the way out; a new game
        // here would delete that save before onRestoreInstanceState could load it.
        if (savedInstanceState != null) intent.putExtra("load_save", true)
        // Reads the load_save extra, which the line above may have just set.
        initializeGameData()

        // 观察游戏状态变化: only once this screen's game is set up, so a finished game left in the
        // GameManager from before is never taken for this one.
        observeGameState()

        // 启动背景音乐
        startBackgroundMusic()

    }

    /**
     * 设置状态栏和导航栏
     */
    private fun setupStatusBar() {
        // 设置状态栏透明
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // 适配不同Android版本的状态栏处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用新的API
            window.setDecorFitsSystemWindows(false)
            // insetsController can be null here, so hiding the navigation bar is skipped when no
            // controller is available.
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsetsCompat.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9-10 处理刘海屏和隐藏导航条
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Android 9 and 10 also let content draw into the display cutout area; the flags below
            // then hide the navigation bar with sticky immersive mode.
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        } else {
            // Android 8及以下版本的兼容处理
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }

        // 确保内容延伸到状态栏区域
        window.decorView.requestLayout()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        // 场景相关UI
        ivSceneBackground = findViewById(R.id.iv_scene_background)
        // Overlay that dims or blacks out the scene during transitions; it starts hidden and is
        // shown only while fading.
        ivSceneOverlay = findViewById(R.id.iv_scene_overlay)

        // 设置背景图片的ScaleType为CENTER_CROP
        ivSceneBackground.scaleType = ImageView.ScaleType.CENTER_CROP
        // Both images crop to fill, so backgrounds of different aspect ratios cover the screen
        // without letterboxing.
        ivSceneOverlay.scaleType = ImageView.ScaleType.CENTER_CROP

        // 设置默认背景图片
        ivSceneBackground.setImageResource(R.drawable.bg_beach_day)
        // Kept in step with the image set on the line above, so a later request for the beach day
        // background is skipped by changeScene.
        currentBackgroundResourceId = R.drawable.bg_beach_day

        // 建筑图层相关UI
        ivBuildingLayer1 = findViewById(R.id.iv_building_layer1)
        // Three stacked ImageViews filled by updateBuildingLayers; each can show one building
        // image or a composite of several.
        ivBuildingLayer2 = findViewById(R.id.iv_building_layer2)
        ivBuildingLayer3 = findViewById(R.id.iv_building_layer3)

        // 底部导航栏
        llInventory = findViewById(R.id.ll_inventory)
        // Entries of the bottom navigation bar.
        llCrafting = findViewById(R.id.ll_crafting)
        llSettings = findViewById(R.id.ll_settings)

        // 行动按钮
        btnAction1 = findViewById(R.id.btn_action_1)
        // Action buttons bound in setupListeners to fixed action ids.
        btnAction2 = findViewById(R.id.btn_action_2)

        // 广告按钮
        btnDailyBlessingAd = findViewById(R.id.btn_daily_blessing_ad)
        btnResourceBonusAd = findViewById(R.id.btn_resource_bonus_ad)
        // Ad buttons whose enabled state, alpha and visibility updateAdButtonsState rewrites on
        // each HUD refresh.
        btnSupplyDropAd = findViewById(R.id.btn_supply_drop_ad)
    }

    /**
     * 初始化管理器
     */
    private fun initializeManagers() {
        // 初始化游戏管理器
        gameManager = GameManager.getInstance()

        // 确保GameManager状态正确重置（防止单例状态残留）
        gameManager.resetForNewSession()

        // 初始化存档管理器
        gameManager.initializeSaveManager(this)

        // 初始化广告管理器
        adManager = AdManager.getInstance()
        // The AdManager gets the GameManager so ad rewards can change game state;
        // onAdRewardReceived and claimSupplyDrop are the entry points it can call back into.
        adManager.initialize(this, gameManager)

        // 初始化动画管理器
        animationManager = AnimationManager(this)

        // 初始化粒子特效管理器（使用主布局作为容器）
        particleEffectManager = ParticleEffectManager(this, findViewById(R.id.main))

        // 初始化UI管理系统
        uiManager = UIManager(this)
        // UIManager owns the story text, HUD and action button views, so it has to find its views
        // before any HUD or story update.
        uiManager.initializeViews()

        customToastManager = CustomToastManager(this)
        // Both popup paths (the GameManager callbacks below and the pending fields read in
        // observeGameState) end in this StatusPopupManager.
        statusPopupManager = StatusPopupManager(this)

        // 初始化音频管理器并增加引用计数
        audioManager = AudioManager.getInstance(this)
        // Paired with removeReference in onDestroy, so each created screen holds exactly one
        // reference while it exists.
        audioManager.addReference()

        // 设置状态弹窗回调
        gameManager.onStatusPopupTriggered = { status ->
            statusPopupManager.showStatusPopup(status)
        }

        // 设置事件弹窗回调
        gameManager.onEventPopupTriggered = { eventType ->
            statusPopupManager.showEventPopup(eventType)
        }

        // 初始化对话框
        inventoryDialog = NewInventoryDialog(this)
        // Inventory changes such as eating or drinking alter the vital stats, so only the HUD is
        // redrawn.
        inventoryDialog.onInventoryChanged = {
            updateHUDFromGameState(gameManager.getCurrentState())
        }

        // The dialog opened by the bottom bar crafting entry.
        craftingDialog = NewCraftingDialog(this)
        // Besides the HUD, the action list is rebuilt because crafting can unlock the check_raft
        // action; story text is skipped so the current message stays.
        craftingDialog.onCraftingChanged = {
            updateHUDFromGameState(gameManager.getCurrentState())
            // 检查木筏制作状态变化，更新检查木筏按钮
            updateLocationActions(skipStoryTextUpdate = true)
        }

        // 初始化分类制作对话框
        categorizedCraftingDialog = CategorizedCraftingDialog(this) {
            // Refreshes only the HUD after crafting from this dialog.
            updateHUDFromGameState(gameManager.getCurrentState())
        }

        // 初始化集成的制作对话框（包含图纸功能）
        integratedCraftingDialog = IntegratedCraftingDialog(this, particleEffectManager) {
            // Gets the particle manager so crafting here can play effects; its callback refreshes
            // the HUD and the action list.
            updateHUDFromGameState(gameManager.getCurrentState())
            // skipStoryTextUpdate keeps the story text as it is; without it, closing the dialog
            // would replace it with the location description.
            updateLocationActions(skipStoryTextUpdate = true)
        }

        // 初始化地图对话框
        mapDialog = MapDialog(this) {
            // The map can change the current location, so the HUD and the action list are both
            // rebuilt.
            updateHUDFromGameState(gameManager.getCurrentState())
            // The background and the building layers also follow the new location, since
            // updateLocationActions refreshes them.
            updateLocationActions(skipStoryTextUpdate = true)
        }

        // 初始化建造对话框
        buildingDialog = BuildingDialog(this) {
            // Building adds facilities, which changes the available actions and, in the cave, the
            // building layers drawn by updateLocationActions.
            updateHUDFromGameState(gameManager.getCurrentState())
            // Story text is left alone so a build message is not overwritten.
            updateLocationActions(skipStoryTextUpdate = true)
        }

        // 初始化储物箱对话框
        storageBoxDialog = StorageBoxDialog(this) {
            // Moving items into or out of storage only affects the HUD, so the action list is not
            // rebuilt.
            updateHUDFromGameState(gameManager.getCurrentState())
        }

        // 初始化木筏检查对话框
        raftProgressDialog = RaftProgressDialog(this) {
            // Raft work can change resources and actions, so both are refreshed.
            updateHUDFromGameState(gameManager.getCurrentState())
            // Skips the story text so it still shows the last message.
            updateLocationActions(skipStoryTextUpdate = true)
        }

        // Gets the GameManager directly, unlike the other dialogs, which are given only callbacks.
        settingsDialog = SettingsDialog(this, gameManager)
    }

    /**
     * 设置监听器
     */
    private fun setupListeners() {
        // 行动按钮
        btnAction1.setOnClickListener {
            // Each tap plays the click sound before the action runs.
            audioManager.playClickSound()
            // Goes through performAction like any generated button, so the rest warning and
            // executeAction dispatch apply to it as well.
            performAction("search_driftwood")
        }

        btnAction2.setOnClickListener {
            audioManager.playClickSound()
            // The move_to_ prefix sends this through the movement branch of executeAction with
            // location id jungle.
            performAction("move_to_jungle")
        }

        // 底部导航栏按钮
        llInventory.setOnClickListener {
            audioManager.playClickSound()
            // Uses the original inventory dialog; ad rewards for bag space refresh it through
            // onAdRewardReceived when it is open.
            inventoryDialog.show()
        }

        llCrafting.setOnClickListener {
            audioManager.playClickSound()
            // 使用原制作界面
            craftingDialog.show()
        }

        llSettings.setOnClickListener {
            audioManager.playClickSound()
            settingsDialog.show()
        }

        // 广告按钮
        btnDailyBlessingAd.setOnClickListener {
            audioManager.playClickSound()
            // Each ad button first sets this screen as the AdManager's current activity, then
            // starts its ad.
            watchDailyBlessingAd()
        }

        btnResourceBonusAd.setOnClickListener {
            audioManager.playClickSound()
            watchResourceBonusAd()
        }

        btnSupplyDropAd.setOnClickListener {
            audioManager.playClickSound()
            watchSupplyDropAd()
        }

        // 设置状态图标点击监听器
        setupStatusClickListener()
    }

    /**
     * 初始化游戏数据
     */
    private fun initializeGameData() {
        // 检查是否有存档数据需要加载
        val loadSave = intent.getBooleanExtra("load_save", false)
        // Decides whether the opening text is the continue message or the intro story.
        var isLoadedGame = false

        // A failed load falls back to a new game, so the screen always has a game to draw.
        if (loadSave) {
            // 尝试加载存档
            if (gameManager.loadGame()) {
                // Set only on a successful load; the failure branch below starts fresh and keeps
                // the intro text.
                isLoadedGame = true
            } else {
                // 加载失败，开始新游戏
                gameManager.startNewGame()
            }
        } else {
            // 开始新游戏
            gameManager.startNewGame()
        }

        // 更新UI显示
        val gameState = gameManager.getCurrentState()
        // Draws the HUD at once rather than waiting for the first value from the state flow, which
        // observeGameState only starts collecting later in onCreate.
        updateHUDFromGameState(gameState)

        // 显示初始故事文本
        if (isLoadedGame) {
            // A loaded game with no current location falls back to the beach text, and the
            // description uses the repeat visit wording, not the first time text.
            val currentLocationId = gameState.currentLocation?.id ?: "beach"
            val locationText = getLocationDescription(currentLocationId, false)
            uiManager.updateStoryText("游戏继续...\n\n$locationText")
        } else {
            // Same text as the beach first time description in getLocationDescription.
            uiManager.updateStoryText("你流落到了荒岛，发誓一定要逃离这里。即使自己逃离不了，也要自己的子孙逃离！可是你是一个男人，又何来子孙呢？")
        }

        // 更新位置行动
        updateLocationActions(skipStoryTextUpdate = true) // 跳过文本更新，因为已经设置了

        // 检查事件消息
        checkEventMessage()

    }

    /**
     * 创建一个非常明显的测试宝箱
     */
    private fun createVeryVisibleTestSupplyBox() {
        try {
            val rootLayout = findViewById<ConstraintLayout>(R.id.main) ?: return

            // 创建一个非常大、高z-index的蓝色宝箱
            val testBox = TextView(this)
            testBox.text = "🎁"
            testBox.textSize = 40f
            testBox.gravity = Gravity.CENTER
            testBox.setBackgroundColor(0xFF0000FF.toInt()) // 蓝色背景

            val layoutParams = ConstraintLayout.LayoutParams(
                dpToPx(150), // 非常大的尺寸
                dpToPx(150)
            )

            // 放在屏幕正中央
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID

            testBox.layoutParams = layoutParams
            testBox.elevation = 100f // 非常高的z-index
            testBox.isClickable = true

            testBox.setOnClickListener {
                uiManager.updateStoryText("测试宝箱被点击！这是一个调试用的宝箱图标。")
                rootLayout.removeView(testBox)
            }

            rootLayout.addView(testBox)

        } catch (e: Exception) {
            // 静默处理异常
        }
    }

    /**
     * 检查并显示事件消息
     */
    private fun checkEventMessage() {
        // A pending event message replaces the opening text that initializeGameData has just set.
        val eventMessage = gameManager.getLastEventMessage()
        // An empty message means no event, so the opening text stays.
        if (eventMessage.isNotEmpty()) {
            uiManager.updateStoryText(eventMessage)
            // 清除事件消息，避免重复显示
            gameManager.clearEventMessage()
        }
    }

    /**
     * 更新天降宝箱显示状态
     */
    internal fun updateSupplyDropDisplay() {
        // 更新广告按钮状态
        updateAdButtonsState()
    }

    /**
     * 创建天降宝箱测试图标
     */
    private fun createSupplyDropTestIcon() {
        val rootLayout = findViewById<ConstraintLayout>(R.id.main)

        // 创建大而醒目的测试图标 (S)
        val iconText = TextView(this).apply {
            text = "S"
            textSize = 24f
            setTextColor(0xFFFFFFFF.toInt()) // 白色文字
            gravity = Gravity.CENTER
            setBackgroundColor(0xFFFF6600.toInt()) // 橙色背景

            val layoutParams = ConstraintLayout.LayoutParams(
                dpToPx(120),
                dpToPx(120)
            )

            // 设置位置：右侧上方
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topMargin = dpToPx(250) // 避开HUD
            layoutParams.marginEnd = dpToPx(30) // 从右边缩进30dp

            this.layoutParams = layoutParams
            elevation = 55f // 非常高的z轴位置
            isClickable = true

            // 点击事件
            setOnClickListener {
                uiManager.updateStoryText("天降宝箱特殊测试图标S被点击！说明宝箱事件已触发！")
                claimSupplyDrop()
            }
        }

        rootLayout.addView(iconText)
        testIcons.add(iconText)
    }

    /**
     * 领取天降宝箱
     */
    internal fun claimSupplyDrop() {
        // GameManager decides the rewards; this method only shows the result and refreshes the
        // display.
        val result = gameManager.claimSupplyDrop()
        uiManager.updateStoryText(result.message)

        // The toast appears only when something was granted; the story text always shows the
        // result message, even when the drop gives nothing.
        if (result.rewards.isNotEmpty()) {
            val itemsText = result.rewards.joinToString(", ") { "${it.item.name}x${it.quantity}" }
            showToastDelayed("获得了: $itemsText", 100L)
        }

        // 更新显示状态
        updateSupplyDropDisplay()

        // 更新HUD
        updateHUDFromGameState(gameManager.getCurrentState())
    }

    /**
     * dp转px
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // 存储测试图标的列表，用于清理
    private val testIcons = mutableListOf<TextView>()

    /**
     * 创建简单的测试图标
     */
    private fun createSimpleTestIcons() {
        try {
            val rootLayout = findViewById<ConstraintLayout>(R.id.main) ?: return

            // 清理之前创建的图标
            testIcons.forEach { icon ->
                rootLayout.removeView(icon)
            }
            testIcons.clear()

            // 图标1：右上角
            val icon1 = TextView(this).apply {
                text = "1"
                textSize = 20f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                setBackgroundColor(0xFFFF0000.toInt()) // 红色背景

                val layoutParams = ConstraintLayout.LayoutParams(
                    dpToPx(80),
                    dpToPx(80)
                )

                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.topMargin = dpToPx(50)
                layoutParams.marginEnd = dpToPx(50)

                this.layoutParams = layoutParams
                elevation = 50f

                isClickable = true
                setOnClickListener {
                    uiManager.updateStoryText("测试图标 1 被点击！位置: 右上角")
                }
            }

            // 图标2：屏幕中央
            val icon2 = TextView(this).apply {
                text = "2"
                textSize = 20f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                setBackgroundColor(0xFF00FF00.toInt()) // 绿色背景

                val layoutParams = ConstraintLayout.LayoutParams(
                    dpToPx(80),
                    dpToPx(80)
                )

                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID

                this.layoutParams = layoutParams
                elevation = 50f

                isClickable = true
                setOnClickListener {
                    uiManager.updateStoryText("测试图标 2 被点击！位置: 屏幕中心")
                }
            }

            // 图标3：左下角
            val icon3 = TextView(this).apply {
                text = "3"
                textSize = 20f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                setBackgroundColor(0xFF0000FF.toInt()) // 蓝色背景

                val layoutParams = ConstraintLayout.LayoutParams(
                    dpToPx(80),
                    dpToPx(80)
                )

                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.bottomMargin = dpToPx(100)
                layoutParams.marginStart = dpToPx(50)

                this.layoutParams = layoutParams
                elevation = 50f

                isClickable = true
                setOnClickListener {
                    uiManager.updateStoryText("测试图标 3 被点击！位置: 左下角")
                }
            }

            rootLayout.addView(icon1)
            rootLayout.addView(icon2)
            rootLayout.addView(icon3)

            // 添加到清理列表
            testIcons.add(icon1)
            testIcons.add(icon2)
            testIcons.add(icon3)

        } catch (e: Exception) {
            // 静默处理异常
        }
    }

    /**
     * 根据位置和昼夜状态获取背景图资源ID
     */
    private fun getBackgroundResourceId(locationId: String, isNightTime: Boolean = false): Int {
        // Cave ignores the night flag and chooses by facility instead; peak shares the mountain
        // art; any unknown id, including an empty one, falls back to beach day.
        return when (locationId) {
            "bamboo" -> if (isNightTime) R.drawable.bg_bamboo_night else R.drawable.bg_bamboo_day
            "jungle" -> if (isNightTime) R.drawable.bg_jungle_night else R.drawable.bg_jungle_day
            "mountain", "peak" -> if (isNightTime) R.drawable.bg_mountain_night else R.drawable.bg_mountain_day
            "cave" -> getCaveBackgroundResourceId()
            "beach" -> if (isNightTime) R.drawable.bg_beach_night else R.drawable.bg_beach_day
            "river" -> if (isNightTime) R.drawable.bg_river_night else R.drawable.bg_river_day
            "swamp" -> if (isNightTime) R.drawable.bg_swamp_night else R.drawable.bg_swamp_day
            else -> R.drawable.bg_beach_day // 默认沙滩
        }
    }

    /**
     * 根据洞穴建筑状态获取对应的背景图资源ID
     */
    private fun getCaveBackgroundResourceId(): Int {
        // Reads the current location from GameManager rather than from a parameter, so it always
        // matches the live state.
        val currentLocation = gameManager.getCurrentState().currentLocation
        // A null location or a missing campfire both give the empty cave art.
        return if (currentLocation?.hasFacility("campfire") == true) {
            R.drawable.cave_campfire // 带篝火的洞穴背景
        } else {
            R.drawable.cave_empty // 空洞穴背景
        }
    }

    /**
     * 切换场景背景
     */
    private fun changeScene(sceneResourceId: Int) {
        // Guards against calls made before initViews has run.
        if (!::ivSceneBackground.isInitialized) return

        // 避免重复设置相同的场景
        if (currentBackgroundResourceId == sceneResourceId) return

        // Any failure while switching is swallowed, so the old background stays.
        try {
            // 直接使用软场景切换，确保CENTER_CROP效果立即应用
            performSoftSceneTransition(sceneResourceId)

            ivSceneBackground.drawable

        } catch (e: Exception) {
            // 静默处理异常
        }
    }

    /**
     * 执行软场景过渡
     */
    private fun performSoftSceneTransition(newSceneResourceId: Int) {
        // Without an overlay the image swaps at once and the current id is updated right away.
        if (!::ivSceneOverlay.isInitialized) {
            // 如果没有遮罩层，直接切换
            ivSceneBackground.setImageResource(newSceneResourceId)
            // 确保CENTER_CROP设置生效
            ivSceneBackground.scaleType = ImageView.ScaleType.CENTER_CROP
            currentBackgroundResourceId = newSceneResourceId
            return
        }

        // 设置遮罩层为半透明深灰色
        ivSceneOverlay.setBackgroundColor(Color.argb(180, 50, 50, 50))
        // Alpha starts at 0 so fadeIn brings the dark layer from clear to covering, hiding the
        // moment the image swaps.
        ivSceneOverlay.alpha = 0f
        ivSceneOverlay.visibility = View.VISIBLE

        // 第一阶段：遮罩层渐入
        animationManager.fadeIn(ivSceneOverlay, AnimationManager.DURATION_SHORT) {
            // 遮罩层完全显示后，更换背景图片（使用CENTER_CROP）
            ivSceneBackground.setImageResource(newSceneResourceId)
            ivSceneBackground.scaleType = ImageView.ScaleType.CENTER_CROP
            currentBackgroundResourceId = newSceneResourceId

            // 第二阶段：遮罩层渐出
            animationManager.fadeOut(ivSceneOverlay, AnimationManager.DURATION_SHORT) {
                ivSceneOverlay.visibility = View.GONE
            }
        }
    }

    /**
     * 更新建筑图层（根据位置和建筑状态）
     */
    private fun updateBuildingLayers() {
        // With no current location all layers keep whatever they last showed; the hide below runs
        // only when a location exists.
        val currentLocation = gameManager.getCurrentState().currentLocation ?: return

        // 先隐藏所有建筑图层
        hideBuildingLayers()

        // Layer1：烤肉架(drying_rack)和熔炉(furnace)，同屏显示
        val layer1Buildings = mutableListOf<String>()
        // Layer 1 can hold both the drying rack and the furnace; with both present,
        // showBuildingLayer draws them as one composite.
        if (currentLocation.hasFacility("drying_rack")) {
            layer1Buildings.add("drying_rack")
        }
        if (currentLocation.hasFacility("furnace")) {
            layer1Buildings.add("furnace")
        }

        // Layer2：储物箱和工作台（高级工作台优先）
        val layer2Buildings = mutableListOf<String>()
        // Layer 2 can show the storage box together with one workbench.
        if (currentLocation.hasFacility("storage_box")) {
            layer2Buildings.add("storage_box")
        }
        // Only one workbench is shown: the advanced one wins when both exist.
        if (currentLocation.hasFacility("advanced_workbench")) {
            layer2Buildings.add("advanced_workbench")
        } else if (currentLocation.hasFacility("workbench")) {
            layer2Buildings.add("workbench")
        }

        // Layer3：住所，只显示石屋、木屋、简易庇护所中最高级的一种
        val layer3Buildings = mutableListOf<String>()
        // Only the highest dwelling is drawn: stone house, then wooden house, then simple shelter.
        // A cave with all three shows only the stone house.
        if (currentLocation.hasFacility("stone_house")) {
            layer3Buildings.add("stone_house")
        } else if (currentLocation.hasFacility("wooden_house")) {
            layer3Buildings.add("wooden_house")
        } else if (currentLocation.hasFacility("simple_shelter")) {
            layer3Buildings.add("simple_shelter")
        }

        // 显示分层建筑
        showBuildingLayer(ivBuildingLayer1, layer1Buildings)  // Layer1
        // Each layer gets its own list, so an empty list hides just that layer.
        showBuildingLayer(ivBuildingLayer2, layer2Buildings)  // Layer2
        showBuildingLayer(ivBuildingLayer3, layer3Buildings)  // Layer3
    }

    /**
     * 显示建筑图层
     */
    private fun showBuildingLayer(layerImageView: ImageView, buildings: List<String>) {
        // An empty list hides the layer, which hideBuildingLayers has already done, so the layer
        // stays hidden.
        if (buildings.isEmpty()) {
            layerImageView.visibility = View.GONE
            return
        }

        // 如果只有一个建筑，直接显示原图
        if (buildings.size == 1) {
            // A single building uses its drawable directly, with no bitmap to build.
            val buildingResId = getBuildingDrawableId(buildings.first())
            // 0 is the id getBuildingDrawableId returns for an unknown building; such a layer is
            // hidden rather than drawn blank.
            if (buildingResId != 0) {
                layerImageView.setImageResource(buildingResId)
                layerImageView.visibility = View.VISIBLE
                layerImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                layerImageView.visibility = View.GONE
            }
            return
        }

        // 多个建筑时，创建合成图片
        val compositeBitmap = createCompositeBuildingImage(buildings)
        // null means building the composite threw; the fallback then shows only the first
        // building.
        if (compositeBitmap != null) {
            layerImageView.setImageBitmap(compositeBitmap)
            layerImageView.visibility = View.VISIBLE
            layerImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            // 合成失败时显示第一个建筑
            val buildingResId = getBuildingDrawableId(buildings.first())
            // Same handling of an unknown id as in the single building case.
            if (buildingResId != 0) {
                layerImageView.setImageResource(buildingResId)
                layerImageView.visibility = View.VISIBLE
                layerImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                layerImageView.visibility = View.GONE
            }
        }
    }

    /**
     * 创建合成的建筑图片，用于在同一图层中显示多个建筑
     */
    private fun createCompositeBuildingImage(buildings: List<String>): Bitmap? {
        // Any exception during drawing turns into null, which showBuildingLayer handles with its
        // fallback.
        return try {
            // 创建一个1153x2048的bitmap
            val baseWidth = 1153
            // Every building image is stretched to this one fixed size, so layers drawn on top of
            // each other line up.
            val baseHeight = 2048
            // ARGB_8888 keeps an alpha channel, so the parts of the bitmap no building covers stay
            // transparent.
            val compositeBitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(compositeBitmap)

            // 主建筑完全不透明，其余按顺序递减
            val alphas = listOf(255, 180)

            // 按顺序绘制每个建筑（第一个在底部）
            buildings.forEachIndexed { index, building ->
                val resId = getBuildingDrawableId(building)
                if (resId != 0) {
                    // mutate makes the alpha set below apply only to this drawable instance and
                    // not to other drawables loaded from the same resource.
                    val drawable = resources.getDrawable(resId, null).mutate()
                    // 设置透明度：第一个完全不透明，后续递减
                    val alpha = if (index < alphas.size) alphas[index] else 120
                    // The first building draws at 255, the second at 180 and any later one at 120.
                    // With drying_rack then furnace, the furnace is drawn over the rack at 180 out
                    // of 255.
                    drawable.alpha = alpha
                    // Drawn over the full canvas, in list order, so later buildings sit on top of
                    // earlier ones.
                    drawable.setBounds(0, 0, baseWidth, baseHeight)
                    drawable.draw(canvas)
                }
            }

            // Built fresh on each call; the ImageView holds it until the next update replaces it.
            compositeBitmap
        } catch (e: Exception) {
            // On failure the caller shows the first building alone.
            null
        }
    }

    /**
     * 隐藏建筑图层
     */
    private fun hideBuildingLayers() {
        // Clears all three layers before updateBuildingLayers redraws them, and is the only call
        // made outside the cave.
        ivBuildingLayer1.visibility = View.GONE
        ivBuildingLayer2.visibility = View.GONE
        ivBuildingLayer3.visibility = View.GONE
    }

    /**
     * 获取建筑对应的图片资源ID
     */
    private fun getBuildingDrawableId(buildingId: String): Int {
        // Unknown ids give 0, which callers treat as no image; simple_shelter uses the thatched
        // house art.
        return when (buildingId) {
            "storage_box" -> R.drawable.building_storage_box
            "furnace" -> R.drawable.building_furnace
            "stone_house" -> R.drawable.building_stone_house
            "drying_rack" -> R.drawable.building_drying_rack
            "workbench" -> R.drawable.building_workbench
            "simple_shelter" -> R.drawable.building_thatched_house
            "wooden_house" -> R.drawable.building_wooden_house
            "advanced_workbench" -> R.drawable.building_advanced_workbench
            else -> 0
        }
    }

    /**
     * 获取地点描述
     */
    private fun getLocationDescription(locationId: String, isFirstTime: Boolean = false): String {
        // Returns the first visit text or the repeat visit text for each known place; any other
        // id, including peak, gets the unknown place text.
        return when (locationId) {
            "bamboo" -> {
                if (isFirstTime) "高耸的竹林在微风中轻摆，发出清脆的响声。这里的竹子看起来非常适合制作工具。"
                else "你走进竹林，竹叶在头顶轻柔地摇摆着。"
            }
            "jungle" -> {
                if (isFirstTime) "你踏入了茂密的丛林，阳光透过树叶洒下斑驳的光影。这里充满了未知的资源和潜在的危险。"
                else "你再次进入丛林深处。熟悉的鸟鸣声和树叶沙沙声环绕着你。"
            }
            "mountain" -> {
                if (isFirstTime) "你攀登到了山顶，视野豁然开朗。从这里可以俯瞰整座岛屿的全貌。"
                else "你再次登上山顶，广阔的视野让你对岛屿的地形有了更深的了解。"
            }
            "cave" -> {
                if (isFirstTime) "你发现了一个神秘的洞穴，洞口黑暗深邃。里面似乎隐藏着什么秘密。你觉得这里适合建立庇护所，点击下方建造按钮即可建造。"
                else "你再次来到洞穴入口，黑暗的深处依然充满神秘感。"
            }
            "beach" -> {
                if (isFirstTime) "你流落到了荒岛，发誓一定要逃离这里。即使自己逃离不了，也要自己的子孙逃离！可是你是一个男人，又何来子孙呢？"
                else "你回到了海滩，海浪依然在岸边轻柔地拍打着。"
            }
            "river" -> {
                if (isFirstTime) "清澈的河水在你面前缓缓流淌，河岸两侧生长着茂盛的植被。这里应该能找到淡水资源。"
                else "你来到河边，潺潺的流水声让人心情平静。"
            }
            "swamp" -> {
                if (isFirstTime) "你小心翼翼地踏入沼泽地带，脚下的泥土湿润而松软。空气中弥漫着潮湿的气息。"
                else "你再次来到沼泽边缘。湿润的空气和远处的蛙鸣声提醒你要小心行走。"
            }
            else -> "你来到了一个未知的地方。"
        }
    }



    /**
     * 执行行动
     */
    private fun performAction(actionId: String) {
        // 为野外休息添加特殊提示
        if (actionId == "rest_outdoors") {
            // Only rest_outdoors can be stopped for the warning; every other action runs at once.
            val gameState = gameManager.getCurrentState()
            // The choice is stored in the game state by setDontShowOutdoorRestWarning, so it
            // follows the game's own save.
            val dontShowWarning = gameState.dontShowOutdoorRestWarning

            // When the warning shows, the action runs only if the player confirms it in the
            // dialog.
            if (!dontShowWarning) {
                showOutdoorRestWarning(actionId)
                return
            }
        }

        // The warning was either turned off or does not apply, so the action runs directly.
        executeAction(actionId)
    }

    /**
     * 处理角色死亡
     */
    fun handlePlayerDeath(deathResult: DeathResult) {
        // isGameOver chooses the final dialog; otherwise the line goes on and the player chooses
        // how to pass to the next generation.
        if (deathResult.isGameOver) {
            showGameOverDialog(deathResult)
        } else {
            showInheritanceDialog(deathResult)
        }
    }

    /**
     * 显示事件消息
     */
    fun showEventMessage(message: String) {
        uiManager.updateStoryText(message)
    }

    /**
     * 显示游戏结束对话框
     */
    private fun showGameOverDialog(deathResult: DeathResult) {
        // Not cancelable, so the dialog can close only through one of its buttons.
        val builder = AlertDialog.Builder(this)
            .setTitle("血脉断绝")
            .setMessage(deathResult.deathMessage)
            .setCancelable(false)

        // The revive button appears only when the death result allows a revive ad; the ad outcome
        // is handled by AdManager.
        if (deathResult.canUseReviveAd) {
            builder.setPositiveButton("观看广告复活") { _, _ ->
                adManager.setCurrentActivity(this)
                adManager.watchReviveAd()
            }
        }

        builder.setNegativeButton("重新开始") { _, _ ->
            // 返回StartGameActivity进行新的创建流程
            val intent = Intent(this, StartGameActivity::class.java)
            // CLEAR_TOP with NEW_TASK starts the creation flow as a new task and finish then
            // closes this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        builder.setNeutralButton("退出游戏") { _, _ ->
            finish()
        }

        builder.show()
    }

    /**
     * 显示传承对话框
     */
    private fun showInheritanceDialog(deathResult: DeathResult) {
        // The message adds the default rule that half of the relics are lost at random, and the ad
        // to keep them all.
        val builder = AlertDialog.Builder(this)
            .setTitle("传承")
            .setMessage(deathResult.deathMessage + "\n\n默认情况下，遗物会随机丢失一半。观看广告可以保留所有遗物。")
            .setCancelable(false)

        builder.setPositiveButton("观看广告保留全部遗物") { dialog, _ ->
            dialog.dismiss()
            // Registers this screen with the AdManager before the heritage preservation ad, as
            // every ad call here does.
            adManager.setCurrentActivity(this)
            adManager.watchHeritagePreservationAd()
        }

        // Goes on without an ad through startNextGeneration.
        builder.setNegativeButton("开始下一代") { dialog, _ ->
            dialog.dismiss()
            startNextGeneration()
        }

        // The neutral button offers a revive ad when one is allowed, and otherwise an exit that
        // closes this screen.
        if (deathResult.canUseReviveAd) {
            builder.setNeutralButton("观看广告复活") { dialog, _ ->
                adManager.setCurrentActivity(this)
                adManager.watchReviveAd()
                dialog.dismiss()
            }
        } else {
            builder.setNeutralButton("退出游戏") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
        }

        builder.show()
    }

    /**
     * 开始下一代
     */
    fun startNextGeneration() {
        // GameManager builds the next generation; only its message and the action list are
        // refreshed here.
        val result = gameManager.startNextGeneration()
        uiManager.updateStoryText(result.message)
        // Skips the story text so the generation message above stays visible.
        updateLocationActions(skipStoryTextUpdate = true)
    }

    /**
     * 广告奖励回调
     */
    fun onAdRewardReceived(adType: String) {
        // Only the two expansion rewards have handling here; any other adType string does nothing.
        when (adType) {
            "背包扩容" -> {
                // After a bag expansion, the inventory dialog is redrawn only when it is open, so
                // a closed one does no work.
                showToastDelayed("背包扩容成功！容量增加5格", 100L)
                updateHUDFromGameState(gameManager.getCurrentState())
                // 刷新背包显示
                if (inventoryDialog.isShowing()) {
                    // Shows the new capacity while the dialog is still on screen.
                    inventoryDialog.refreshDisplay()
                }
            }
            "储物箱扩容" -> {
                showToastDelayed("储物箱扩容成功！容量增加10格", 100L)
                updateHUDFromGameState(gameManager.getCurrentState())
                // 刷新储物箱显示
                if (storageBoxDialog.isShowing()) {
                    storageBoxDialog.refreshDisplay()
                }
            }
        }
    }

    /**
     * 显示遗物搜索对话框
     */
    private fun showHeritageSearchDialog(actionId: String) {
        // 从actionId中提取遗物索引
        if (!actionId.startsWith("search_heritage_")) {
            // Only ids with the search_heritage_ prefix are accepted; each failure below shows a
            // toast and opens no dialog.
            showToastDelayed("无效的遗物搜索行动", 100L)
            return
        }

        // For search_heritage_2 the remaining string is 2, which becomes index 2.
        val indexStr = actionId.removePrefix("search_heritage_")
        // A suffix that is not a number gives null and the invalid index toast.
        val heritageIndex = indexStr.toIntOrNull()
        if (heritageIndex == null) {
            showToastDelayed("无效的遗物索引", 100L)
            return
        }

        // 获取当前位置的遗物列表
        val currentState = gameManager.getCurrentState()
        val currentLocation = currentState.currentLocation
        if (currentLocation == null) {
            showToastDelayed("无法确定当前位置", 100L)
            return
        }

        val heritages = gameManager.getHeritagesAtLocation(currentLocation.id)
        // The index is checked against the relic list at the current location, so an index into a
        // shorter list shows not found.
        if (heritageIndex < 0 || heritageIndex >= heritages.size) {
            showToastDelayed("未找到指定的遗物", 100L)
            return
        }

        val heritage = heritages[heritageIndex]
        // The dialog only gathers the choice; taking items happens in handleHeritageItemsTaken
        // with the same index.
        val searchDialog = HeritageSearchDialog(
            context = this,
            heritage = heritage,
            onTakeItems = { selectedItems ->
                // 处理选中的物品
                handleHeritageItemsTaken(heritageIndex, selectedItems)
            },
            onCancel = {
                // 取消搜索，无需处理
            }
        )

        // Cancel does nothing, so the relic stays as it was.
        searchDialog.show()
    }

    /**
     * 处理遗物拿取物品的结果
     */
    private fun handleHeritageItemsTaken(heritageIndex: Int, selectedItems: List<ItemStack>) {
        // An empty choice is handled here as a failure result; GameManager is not called.
        val result = if (selectedItems.isEmpty()) {
            // 没有选择任何物品，视为失败
            ActionResult(
                type = ActionResultType.FAILURE,
                message = "没有选择任何物品"
            )
        } else {
            val currentState = gameManager.getCurrentState()
            val currentLocation = currentState.currentLocation
            // The list is read again, so it matches the state at the moment items are taken; a
            // null location looks up an empty id.
            val heritages = gameManager.getHeritagesAtLocation(currentLocation?.id ?: "")
            val heritage = heritages.getOrNull(heritageIndex)

            // Choosing as many items as the relic holds counts as taking everything. With 4 items,
            // picking 4 calls searchHeritage and picking 2 calls searchHeritageSelective.
            if (heritage != null && selectedItems.size == heritage.items.size) {
                // 拿取全部物品
                gameManager.searchHeritage(heritageIndex)
            } else {
                // 部分物品，选择性拿取
                gameManager.searchHeritageSelective(heritageIndex, selectedItems)
            }
        }

        // 显示结果
        uiManager.updateStoryText(result.message)

        if (result.rewards.isNotEmpty()) {
            val itemsText = result.rewards.joinToString(", ") { "${it.item.name}x${it.quantity}" }
            showToastDelayed("获得了: $itemsText", 100L)
        }

        // 更新位置行动（遗物状态可能已改变）
        // Story text is skipped so the search result shown above stays.
        updateLocationActions(skipStoryTextUpdate = true)
    }

    /**
     * 显示野外休息警告
     */
    private fun showOutdoorRestWarning(actionId: String) {
        layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, null)

        // 进行自定义布局
        val checkBox = CheckBox(this).apply {
            // The checkbox only matters when the player confirms.
            text = "不再提醒"
            textSize = 16f
            setPadding(20, 20, 20, 20)
        }

        // Vertical layout: warning text above the checkbox.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 20)

            addView(TextView(this@GameMainActivity).apply {
                text = "野外休息不安全！\n\n在野外休息可能遭遇野兽袭击，建议尽快找到合适地点建立庇护所。"
                textSize = 16f
                setPadding(0, 0, 0, 30)
            })

            addView(checkBox)
        }

        // Cancel dismisses without running the action or saving the choice.
        val builder = AlertDialog.Builder(this)
            .setTitle("安全提示")
            .setView(layout)
            .setPositiveButton("继续休息") { _, _ ->
                // 保存"不再提醒"偏好
                if (checkBox.isChecked) {
                    // Saved only when checked and confirmed, so a later rest_outdoors skips this
                    // dialog.
                    gameManager.setDontShowOutdoorRestWarning(true)
                }
                // Runs the rest through executeAction, which sends it to the sleep animation.
                executeAction(actionId)
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }

        builder.show()
    }

    /**
     * 执行实际的行动
     */
    private fun executeAction(actionId: String) {
        // Dispatch order: storage box, raft, rest, relic search, movement, then any other location
        // action.
        if (actionId == "open_storage_box") {
            // 打开储物箱
            storageBoxDialog.show()
            return
        }

        // Opens the raft dialog; GameManager is not called here.
        if (actionId == "check_raft") {
            // 检查木筏建造进度
            raftProgressDialog.show()
            return
        }

        // 检查是否是休息行动（需要触发日期流逝和动画）
        if (actionId == "rest_in_shelter" || actionId == "rest_outdoors") {
            // 播放睡觉动画，然后执行行动
            playSleepAnimationWithAction(actionId)
            // Rest runs inside playSleepAnimationWithAction, which calls handleActionResult later,
            // so the rewards, supply drop and background steps below are skipped for it.
            return
        }

        // 检查是否是遗物搜索行动
        if (actionId.startsWith("search_heritage_")) {
            // Opens the relic dialog; the result is handled there, not below.
            showHeritageSearchDialog(actionId)
            return
        }

        // For move_to_river the location id is river.
        val result = if (actionId.startsWith("move_to_")) {
            // 移动到其他区域 - 移动逻辑已经在GameManager中处理
            val locationId = actionId.removePrefix("move_to_")

            // 检查是否是第一次探索该地点
            val targetLocation = gameManager.getCurrentState().locations[locationId]
            // Read before moveToLocation, so it reflects the place before this visit; a location
            // missing from the map counts as not first time.
            val isFirstTime = targetLocation?.isExplored == false

            // GameManager changes the location; a failed move leaves the current location as it
            // was.
            val moveResult = gameManager.moveToLocation(locationId)

            // 如果是首次成功移动到洞穴
            if (moveResult.type == ActionResultType.SUCCESS && isFirstTime && locationId == "cave") {
                // 显示自定义提示
                customToastManager.showToastDelayed("你觉得这里适合建立庇护所，点击下方建造按钮即可建造。", 500L, 3000L)
            }

            // 移动成功时，立即刷新位置行动
            if (moveResult.type == ActionResultType.SUCCESS || moveResult.type == ActionResultType.RANDOM_EVENT) {
                // This rebuild runs before handleActionResult, which does the same again after the
                // result shows.
                updateLocationActions(skipStoryTextUpdate = true) // 跳过文本更新，避免覆盖随机事件
            }

            // Both branches give an ActionResult, shown by the same handler.
            moveResult
        } else {
            // 执行位置行动 - 休息逻辑已经在GameManager中处理
            gameManager.performLocationAction(actionId)
        }

        // Shows the message, refreshes the UI and checks for death before the rewards are shown.
        handleActionResult(result)

        // 处理奖励显示
        if (result.rewards.isNotEmpty()) {
            // Rewards are listed as name x quantity, for example 2 of an item show as itemx2.
            val itemsText = result.rewards.joinToString(", ") { "${it.item.name}x${it.quantity}" }
            showToastDelayed("获得了: $itemsText", 100L)

            // 显示粒子特效
            result.rewards.forEachIndexed { index, rewardItem ->
                val itemName = "${rewardItem.item.name}x${rewardItem.quantity}"
                // Each effect starts 300 ms after the one before; 3 rewards start at 0, 300 and
                // 600 ms.
                val delay = index * 300L // 每个特效间隔300ms
                // Effects are anchored to the event display view.
                particleEffectManager.showItemGainEffect(findViewById<View>(R.id.ll_event_display), itemName, delay)
            }
        }

        // The supply drop button is refreshed after each non rest action.
        updateSupplyDropDisplay()

        // 按当前地点和昼夜设置场景背景图
        SceneBackgroundUpdater.updateBackground(gameManager, ivSceneBackground)
    }

    /**
     * 更新位置行动
     */
    private fun updateLocationActions(skipStoryTextUpdate: Boolean = false) {
        // With no current location the whole method does nothing, so buttons, background and
        // layers keep their last state.
        val currentState = gameManager.getCurrentState()

        val currentLocation = currentState.currentLocation
        if (currentLocation != null) {
            // 获取当前地点的可用行动
            val availableActions = currentLocation.getAvailableActions(currentState.player).toMutableList()

            // 如果是沙滩地点，未解锁木筏制作时移除检查木筏行动
            if (currentLocation.id == "beach") {
                // check_raft is removed at the beach until raft building is unlocked, so the
                // button shows only after unlocking.
                val raftActionIndex = availableActions.indexOfFirst { it.id == "check_raft" }
                // indexOfFirst gives -1 when the action is absent, and removal is then skipped.
                if (raftActionIndex != -1 && !currentState.isRaftBuildingUnlocked) {
                    availableActions.removeAt(raftActionIndex)
                }
            }

            // 如果是丛林地点，修改设置陷阱行动为检查陷阱
            if (currentLocation.id == "jungle") {
                // The trap action keeps its id and only gets a new name and description, so
                // performAction still receives trap_action.
                val trapActionIndex = availableActions.indexOfFirst { it.id == "trap_action" }
                if (trapActionIndex != -1) {
                    val currentDay = currentState.player.dayCount
                    val trapSetDay = currentState.trapSetDay
                    val trapLocationId = currentState.trapLocationId

                    // -1 for trapSetDay means no trap. A trap set at another location also shows
                    // as set trap in the jungle.
                    val updatedTrapAction = if (trapSetDay != -1 && trapLocationId == "jungle") {
                        // Example: trap set on day 3. On day 3 the button reads check trap with
                        // the catch text, and on day 4 or later it reads check with harvest and
                        // reset.
                        if (currentDay == trapSetDay) {
                            // 放陷阱当日
                            availableActions[trapActionIndex].copy(
                                name = "检查陷阱",
                                description = "检查陷阱是否捕获了动物"
                            )
                        } else {
                            // 已经放了陷阱，第二天或更晚，检查陷阱并收获
                            availableActions[trapActionIndex].copy(
                                name = "检查陷阱",
                                description = "检查陷阱收获并重置陷阱"
                            )
                        }
                    } else {
                        // 没有放陷阱，显示设置陷阱
                        availableActions[trapActionIndex].copy(
                            name = "设置陷阱",
                            description = "设置陷阱捕获动物 (次日回收)"
                        )
                    }
                    // The copy replaces the original in the same slot, so the button order stays.
                    availableActions[trapActionIndex] = updatedTrapAction
                }
            }

            // 获取探索相关的行动
            val heritageActions = gameManager.getHeritageSearchActions(currentLocation.id)
            // Movement actions come after the location and relic actions, so button order follows
            // the merge below: location actions, relics, movement, storage box.
            val movementActions = gameManager.getMovementActions(currentLocation.id)

            // 添加储物箱行动（仅在洞穴中）
            val storageBoxActions = mutableListOf<LocationAction>()
            // The storage box button appears only in the cave and only once a storage_box facility
            // exists there.
            if (currentLocation.id == "cave" && currentLocation.hasFacility("storage_box")) {
                storageBoxActions.add(
                    LocationAction(
                        "open_storage_box",
                        "储物箱",
                        "打开储物箱界面",
                        0
                    )
                )
            }

            // 合并所有行动
            val allActions = availableActions + heritageActions + movementActions + storageBoxActions

            // 创建新的ActionButton列表
            val newActionButtons = allActions.map { action ->
                UIManager.ActionButton(
                    text = action.name,
                    onClick = {
                        performAction(action.id)
                    }
                )
            }

            // 使用新列表更新UI
            uiManager.updateActionButtons(newActionButtons)

            // 更新背景图片
            val isNightTime = currentState.isNightTime
            // Chosen from the location and the night flag; in the cave the campfire decides
            // instead.
            val newBackgroundResourceId = getBackgroundResourceId(currentLocation.id, isNightTime)

            // changeScene only starts a transition and updates the tracked id when its fade
            // finishes, so the id is also set right away here; a second refresh during the fade is
            // then skipped instead of starting another transition.
            if (currentBackgroundResourceId != newBackgroundResourceId) {
                changeScene(newBackgroundResourceId)
                currentBackgroundResourceId = newBackgroundResourceId
            }

            // 更新建筑图层（仅在洞穴显示建筑）
            if (currentLocation.id == "cave") {
                // Buildings are drawn only in the cave; every other place hides all three layers.
                updateBuildingLayers()
            } else {
                hideBuildingLayers()
            }

            // 更新故事文本描述（除非明确跳过）
            if (!skipStoryTextUpdate) {
                // Callers that have just shown a result pass true to keep it; only default calls
                // show the repeat visit description.
                val locationDescription = getLocationDescription(currentLocation.id, false)
                uiManager.updateStoryText(locationDescription)
            }
        }
    }

    /**
     * 观察游戏状态变化
     */
    private fun observeGameState() {
        // Tied to the lifecycle scope, so collecting stops when the screen is destroyed.
        lifecycleScope.launch {
            // Each emitted state updates the HUD first, before any completion or popup check.
            gameManager.gameState.collect { gameState ->
                updateHUDFromGameState(gameState)

                // 检查游戏完成状态
                if (gameState.isGameCompleted && gameState.currentState == GameState.COMPLETED) {
                    // Both the completed flag and the COMPLETED state are required before leaving
                    // for the ending screen.
                    handleGameCompleted()
                    // Leaves only the handling of this value; the popup checks are skipped for the
                    // completed state.
                    return@collect
                }

                // 检查事件弹窗
                val eventType = gameState.pendingEvent
                // A pending event is shown and then cleared through GameManager.
                if (eventType != null) {
                    statusPopupManager.showEventPopup(eventType)
                    // Clearing changes the state, which can make the flow emit again; that value
                    // has no pending event, so the popup is not repeated.
                    gameManager.clearPendingEvent()
                }

                // 检查状态弹窗
                val statusType = gameState.pendingStatus
                // A pending status shows its popup; this block makes no clearing call.
                if (statusType != null) {
                    statusPopupManager.showStatusPopup(statusType)
                }
            }
        }
    }

    /**
     * 处理游戏完成
     */
    internal fun handleGameCompleted() {
        // 跳转到游戏结束界面
        val intent = Intent(this, GameEndingActivity::class.java)
        // Passes the player's generation for the ending screen to show.
        intent.putExtra("generation", gameManager.getCurrentState().player.generation)
        // CLEAR_TOP with NEW_TASK and finish close this screen, so back does not return to a
        // finished game.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * 显示自定义Toast通知
     */
    private fun showToast(message: String) {
        // Shows at once through the custom toast manager.
        customToastManager.showToast(message)
    }

    /**
     * 延迟显示自定义Toast消息，确保UI准备完成
     */
    fun showToastDelayed(message: String, delayMs: Long) {
        // Public, so dialogs and managers that hold this activity can show delayed toasts; most
        // calls here use a 100 ms delay.
        customToastManager.showToastDelayed(message, delayMs)
    }

    /**
     * 导航到隐私政策界面
     */
    private fun navigateToPrivacyPolicy() {
        // finish closes the game screen, so the policy screen replaces it.
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()

        // 检查隐私政策状态
        if (!privacyPolicyManager.isPrivacyPolicyAccepted()) {
            // Checked on every resume as well, so a policy accepted state that no longer holds
            // sends the player back to the policy screen.
            navigateToPrivacyPolicy()
            return
        }

        // 确保背景音乐在Activity恢复时能够播放
        if (::audioManager.isInitialized) {
            // 检查背景音乐是否已经在播放
            if (!audioManager.isBackgroundMusicPlaying()) {
                // Starts the looping track when nothing is playing, or resumes the paused track
                // otherwise.
                audioManager.ensureBackgroundMusicPlaying(R.raw.background_music, true)
            } else {
                audioManager.resumeBackgroundMusic()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // 当Activity暂停时，暂停背景音乐以节省资源
        if (::audioManager.isInitialized) {
            // Music pauses whenever the screen leaves the foreground; onResume starts it again.
            audioManager.pauseBackgroundMusic()
        }

        // 游戏暂停时自动保存
        if (::gameManager.isInitialized && gameManager.isInitialized()) {
            // Saves only when the field is set and GameManager reports itself initialized, which
            // skips the early return path of onCreate.
            gameManager.triggerManualSave()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 减少AudioManager的引用计数
        if (::audioManager.isInitialized) {
            // Releases the reference taken in initializeManagers; skipped when onCreate returned
            // before creating the audio manager.
            audioManager.removeReference()
        }
    }

    /**
     * 启动背景音乐
     */
    private fun startBackgroundMusic() {
        // Guarded like the other lifecycle methods, though onCreate calls it only after the
        // managers exist.
        if (::audioManager.isInitialized) {
            // 使用智能的背景音乐播放方法，避免重复播放
            audioManager.ensureBackgroundMusicPlaying(R.raw.background_music, true)
        }
    }

    /**
     * 播放睡觉动画并执行休息行动
     */
    private fun playSleepAnimationWithAction(actionId: String) {
        // Without the overlay the rest runs at once with no animation.
        if (!::ivSceneOverlay.isInitialized) {
            // 如果没有遮罩层，直接执行行动
            val result = gameManager.performLocationAction(actionId)
            handleActionResult(result)
            return
        }

        // 第一步：设置遮罩层为黑色，初始透明
        ivSceneOverlay.setBackgroundColor(Color.BLACK)
        // Starts fully clear so the black overlay can fade the screen to black.
        ivSceneOverlay.alpha = 0f
        ivSceneOverlay.visibility = View.VISIBLE

        // 第二步：淡入动画 - 屏幕渐黑
        animationManager.fadeIn(ivSceneOverlay, AnimationManager.DURATION_SHORT) {
            // 第三步：执行行动
            val result = gameManager.performLocationAction(actionId)

            // 延迟一秒显示结果
            ivSceneOverlay.postDelayed({
                // The result shows one second after the screen turns black, while it is still
                // dark.
                handleActionResult(result)

                // 第四步：渐出动画 - 屏幕恢复
                animationManager.fadeOut(ivSceneOverlay, AnimationManager.DURATION_LONG) {
                    // The overlay fades out with the long duration and is then hidden so it no
                    // longer covers the scene.
                    ivSceneOverlay.visibility = View.GONE
                }
            }, 1000L)
        }
    }

    /**
     * 处理行动结果
     */
    private fun handleActionResult(result: ActionResult) {
        // 显示结果消息
        when (result.type) {
            // Success and random events write to the story text; other result types use toasts.
            ActionResultType.SUCCESS,
            ActionResultType.RANDOM_EVENT -> {
                uiManager.updateStoryText(result.message)
            }
            // Failure and missing tool show GameManager's own message; insufficient stamina uses a
            // fixed text.
            ActionResultType.FAILURE -> {
                showToastDelayed(result.message, 100L)
            }
            // The message from the result is not used for this type.
            ActionResultType.INSUFFICIENT_STAMINA -> {
                showToastDelayed("体力不足，无法执行此行动", 100L)
            }
            ActionResultType.MISSING_TOOL -> {
                showToastDelayed(result.message, 100L)
            }
        }

        // 更新UI
        runOnUiThread {
            // The HUD is always redrawn, even after failure, since a failed action can still
            // change stats.
            updateHUDFromGameState(gameManager.getCurrentState())

            // 成功或随机事件时更新位置行动，其他情况只刷新HUD
            if (result.type == ActionResultType.SUCCESS ||
                result.type == ActionResultType.RANDOM_EVENT) {
                updateLocationActions(skipStoryTextUpdate = true) // 跳过文本更新，避免覆盖随机事件
            }

            // The action list is rebuilt only on success or a random event; every result also
            // refreshes the supply drop button and the background.
            updateSupplyDropDisplay()

            // 确保背景图正确显示
            SceneBackgroundUpdater.updateBackground(gameManager, ivSceneBackground)
        }

        // 检查死亡状态
        val deathResult = gameManager.checkPlayerDeath()
        // Death is checked after every action result; a non-null result opens the game over or
        // inheritance dialog.
        if (deathResult != null) {
            handlePlayerDeath(deathResult)
        }
    }

    /**
     * 窗口焦点变化处理
     * 确保状态栏和导航栏隐藏状态正确
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // On gaining focus, immersive mode is applied again, since the system bars may reappear
        // while a dialog or other window had focus.
        super.onWindowFocusChanged(hasFocus)
        // Only focus gain reapplies; losing focus does nothing.
        if (hasFocus) {
            // 重新应用沉浸式设置
            window.decorView.postDelayed({
                // Delayed 100 ms so it runs after the system finishes its own bar changes.
                setupStatusBar()
            }, 100) // 延迟100ms确保系统UI稳定
        }
    }

    // ==================== 生命周期保护方法 ====================

    /**
     * 保存Activity状态
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The bundle stores only flags; the game itself is saved through GameManager.
        super.onSaveInstanceState(outState)
        // onCreate returns before the managers are set when the privacy policy is not accepted.
        if (!::gameManager.isInitialized) return

        // 触发手动保存
        gameManager.triggerManualSave()

        // 保存关键状态信息
        outState.putBoolean("game_initialized", gameManager.isInitialized())
        // A positive timestamp is what onRestoreInstanceState requires before loading again.
        outState.putLong("save_timestamp", System.currentTimeMillis())
    }

    /**
     * 恢复Activity状态
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // By this point onCreate has already loaded the saved game and drawn it. A successful load
        // here reads the same save again, but only when the bundle says the game was initialized
        // and the timestamp is positive.
        super.onRestoreInstanceState(savedInstanceState)

        // A missing key gives false, so a bundle written before the managers existed never
        // triggers a load.
        val wasInitialized = savedInstanceState.getBoolean("game_initialized", false)
        val saveTimestamp = savedInstanceState.getLong("save_timestamp", 0L)

        // Both keys written in onSaveInstanceState must be present and valid.
        if (wasInitialized && saveTimestamp > 0L) {
            // 如果有存档，尝试加载
            if (gameManager.hasSaveGame()) {
                // Loads only when a save exists; a failed load leaves the game that onCreate
                // loaded.
                if (gameManager.loadGame()) {
                    // Only the HUD is redrawn after this load; the action list and story text stay
                    // as onCreate set them.
                    updateUIFromGameState()
                }
            }
        }
    }

    /**
     * Activity停止时的处理
     */
    override fun onStop() {
        // Saves again once the screen is fully hidden, in addition to the save in onPause.
        super.onStop()

        // 当Activity完全不可见时，进行最终保存
        if (::gameManager.isInitialized && gameManager.isInitialized()) {
            // Same guard as in onPause.
            gameManager.triggerManualSave()
        }
    }

    /**
     * 处理配置变化（如屏幕旋转）
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Called only for configuration changes this activity handles itself instead of being
        // recreated.
        super.onConfigurationChanged(newConfig)
        // Returns when onCreate ended early for the privacy policy.
        if (!::gameManager.isInitialized) return

        // 配置变化时保存游戏
        if (gameManager.isInitialized()) {
            // Saves before the layout is adjusted to the new configuration.
            gameManager.triggerManualSave()
        }

        // 重新设置状态栏适配新的屏幕方向
        setupStatusBar()

        // 更新UI以适应新的配置
        updateUIFromGameState()
    }

    /**
     * 从游戏状态更新UI
     */
    private fun updateUIFromGameState() {
        // Redraws only the HUD from the current state.
        updateHUDFromGameState(gameManager.getCurrentState())
    }

    /**
     * 更新HUD显示
     */
    fun updateHUDFromGameState(gameState: GameState) {
        // Public so dialogs and managers can redraw the HUD from any state they hold.
        val player = gameState.player
        // The night flag only affects the weather icon outside the cave.
        val isNight = gameState.isNightTime
        // Weather icon order: drought first, then the cave, which shows the weather even at night,
        // then the moon at night, then the weather. Night in the cave without drought shows the
        // weather icon.
        val currentLocation = gameState.currentLocation

        // 确定要显示的天气图标
        val weatherIcon = when {
            // 检查是否处于干旱状态
            player.hasStatus(PlayerStatus.DROUGHT_AFFECTED) -> gameState.getDroughtIcon()
            // 在洞穴中显示天气图标，不显示月亮
            currentLocation?.id == "cave" -> gameState.getWeatherIcon()
            // 其他地点根据昼夜返回图标
            isNight -> "🌙"
            else -> gameState.getWeatherIcon()
        }

        // 更新HUD
        uiManager.updateHUD(
            characterName = player.name,
            generation = player.generation,
            health = player.health,
            hunger = player.hunger,
            thirst = player.thirst,
            stamina = player.stamina,
            status = player.getDetailedStatusDescription(),
            dayCount = player.dayCount,
            weather = weatherIcon
        )

        // 更新广告按钮状态
        updateAdButtonsState()
    }

    /**
     * 更新广告按钮状态
     */
    private fun updateAdButtonsState() {
        // 每日祝福广告按钮
        val canWatchDailyBlessing = adManager.canWatchDailyBlessingAd()
        // While on cooldown the button stays visible but is disabled and drawn at 30% opacity.
        btnDailyBlessingAd.isEnabled = canWatchDailyBlessing
        // 1.0 shows the button fully when it can be used.
        btnDailyBlessingAd.alpha = if (canWatchDailyBlessing) 1.0f else 0.3f // 半透明显示CD状态

        // 资源丰收祝福广告按钮
        val canWatchResourceBonus = adManager.canWatchResourceBonusAd()
        // Same cooldown handling as the daily blessing button.
        btnResourceBonusAd.isEnabled = canWatchResourceBonus
        btnResourceBonusAd.alpha = if (canWatchResourceBonus) 1.0f else 0.3f // 半透明显示CD状态

        // 天降宝箱广告按钮（根据是否有天降宝箱事件激活）
        val hasSupplyDrop = adManager.canWatchSupplyDropAd()
        // The supply drop button is hidden when no drop is available, unlike the other two, which
        // only dim.
        btnSupplyDropAd.visibility = if (hasSupplyDrop) View.VISIBLE else View.GONE
        // While hidden, the 0.3 alpha has no visible effect.
        btnSupplyDropAd.alpha = if (hasSupplyDrop) 1.0f else 0.3f
    }

    /**
     * 观看每日祝福广告
     */
    private fun watchDailyBlessingAd() {
        // Each watch method registers this activity with the AdManager before starting its ad.
        adManager.setCurrentActivity(this)
        adManager.watchDailyBlessingAd()
    }

    /**
     * 观看资源丰收祝福广告
     */
    private fun watchResourceBonusAd() {
        adManager.setCurrentActivity(this)
        adManager.watchResourceBonusAd()
    }

    /**
     * 观看天降宝箱广告
     */
    private fun watchSupplyDropAd() {
        adManager.setCurrentActivity(this)
        adManager.watchSupplyDropAd()
    }

    /**
     * 设置状态图标点击监听器
     */
    private fun setupStatusClickListener() {
        // The status text view shown in the HUD.
        val tvCharacterStatus = findViewById<TextView>(R.id.tv_character_status)
        // The tap toggles the tooltip: a second tap hides it.
        tvCharacterStatus.setOnClickListener {
            // 隐藏现有的tooltip
            if (statusTooltip != null) {
                hideStatusTooltip()
                return@setOnClickListener
            }

            // The description is built from the text on screen, so it matches what the player
            // sees.
            val currentStatus = tvCharacterStatus.text.toString()
            val statusDescription = getStatusDescription(currentStatus)

            // Text that matches no known status gives an empty string, and then no tooltip is
            // shown.
            if (statusDescription.isNotEmpty()) {
                showStatusTooltip(tvCharacterStatus, statusDescription)
            }
        }
    }

    /**
     * 显示状态说明tooltip
     */
    private fun showStatusTooltip(anchorView: TextView, description: String) {
        // 隐藏现有的tooltip
        hideStatusTooltip()

        // 创建tooltip
        val tooltip = TextView(this).apply {
            // One tooltip can hold several status descriptions separated by blank lines.
            text = description
            setBackgroundResource(R.drawable.enhanced_status_indicator)
            setTextColor(getColor(R.color.hud_text_primary))
            textSize = 11f
            setPadding(12, 8, 12, 8)
            elevation = 12f
            // Capped at half the screen width so long descriptions wrap.
            maxWidth = resources.displayMetrics.widthPixels / 2
        }

        // 获取根布局
        val rootLayout = findViewById<ConstraintLayout>(R.id.main)

        // 创建布局参数
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // 相对于HUD状态面板定位
            startToStart = R.id.include_hud
            // Placed below the HUD, aligned with its start edge.
            topToBottom = R.id.include_hud
            // Margins are raw pixels, so the gap differs with screen density.
            topMargin = 8
            marginStart = 16
        }

        // Added to the root layout on top of the scene.
        tooltip.layoutParams = layoutParams
        rootLayout.addView(tooltip)

        // Kept so the next tap or hideStatusTooltip can remove it.
        statusTooltip = tooltip

        // 点击空白区域隐藏tooltip
        rootLayout.setOnClickListener {
            // Any tap on the root layout hides the tooltip; hideStatusTooltip removes this
            // listener again.
            hideStatusTooltip()
        }
    }

    /**
     * 隐藏状态说明tooltip
     */
    private fun hideStatusTooltip() {
        // Does nothing when no tooltip is shown, but still resets the field below.
        statusTooltip?.let { tooltip ->
            val rootLayout = findViewById<ConstraintLayout>(R.id.main)
            rootLayout.removeView(tooltip)
            // Removes the root tap listener that showStatusTooltip added, so later taps on empty
            // space do nothing.
            rootLayout.setOnClickListener(null)
        }
        // Set to null in every case, so the next status tap opens a tooltip again.
        statusTooltip = null
    }

    /**
     * 根据状态文本获取对应的描述
     */
    private fun getStatusDescription(statusText: String): String {
        // Each known status found in the text adds its description, so several statuses appear
        // together.
        val descriptions = mutableListOf<String>()

        // 受伤 - 完整描述
        if (statusText.contains("受伤")) {
            // Matching uses contains, so the order of statuses in the text does not matter;
            // injured and hungry together give both descriptions.
            descriptions.add("受伤：行动时，饱腹和口渴消耗翻倍，直到使用绷带后复原。并且体力恢复减少20点。")
        }

        // 生病 - 完整描述
        if (statusText.contains("生病")) {
            descriptions.add("生病：每天自动减少5点生命值，直到使用草药汤后复原。")
        }

        // 怀孕中 - 完整描述
        if (statusText.contains("怀孕中")) {
            descriptions.add("怀孕中：无法进行高强度活动，但会在一定天数后诞生子嗣。")
        }

        // 精力充沛 - 完整描述
        if (statusText.contains("精力充沛")) {
            descriptions.add("精力充沛：行动消耗的体力减半，持续1天。并且体力恢复增加20点。")
        }

        // 噩梦 - 完整描述
        if (statusText.contains("噩梦")) {
            descriptions.add("噩梦：每天晚上自动减少10点体力，持续1天。")
        }

        // 干旱 - 完整描述
        if (statusText.contains("干旱")) {
            descriptions.add("干旱：所有水源获取量减半，持续直到天气变化。")
        }

        // 饥饿 - 完整描述
        if (statusText.contains("饥饿")) {
            descriptions.add("饥饿：行动时会额外消耗生命值。需要进食来恢复。并且体力恢复减少10点。")
        }

        // 口渴 - 完整描述
        if (statusText.contains("口渴")) {
            descriptions.add("口渴：行动时会额外消耗生命值。需要饮水来恢复。并且体力恢复减少10点。")
        }

        // 精疲力竭 - 完整描述
        if (statusText.contains("精疲力竭")) {
            descriptions.add("精疲力竭：行动消耗的体力翻倍，持续1天。")
        }

        // 子嗣已诞生 - 完整描述
        if (statusText.contains("子嗣已诞生")) {
            descriptions.add("子嗣已诞生：传承能力已激活，死亡时可以传承到下一代。")
        }

        // 先祖的启示 - 完整描述
        if (statusText.contains("先祖的启示")) {
            descriptions.add("先祖的启示：研究图纸后获得的永久状态，可以看到但无法制造稳固的龙骨。")
        }

        // The two keel statuses are separate checks, so text that holds both shows both
        // descriptions.
        if (statusText.contains("传承的智慧")) {
            descriptions.add("传承的智慧：传承后获得的永久状态，可以制造稳固的龙骨。")
        }

        // 疲劳 - 完整描述
        if (statusText.contains("疲劳")) {
            descriptions.add("疲劳：只能通过死亡来消除的状态，每日体力恢复减少10点。")
        }

        // 衰老 - 完整描述
        if (statusText.contains("衰老")) {
            descriptions.add("衰老：只能通过死亡来消除的状态，每日体力恢复减少30点，行动有10%几率额外消耗10点体力。")
        }

        // 状态为健康时显示健康描述
        if (statusText == "健康") {
            // Healthy only matches when it is the whole text, not a part of it.
            descriptions.add("健康：身体状况良好，没有任何负面影响。")
        }

        // 返回所有描述，用换行分隔
        return if (descriptions.isNotEmpty()) {
            // Descriptions are joined with blank lines; an empty list gives an empty string.
            descriptions.joinToString("\n\n")
        } else {
            ""
        }
    }


    /**
     * 显示兼容性错误对话框
     */
    private fun showCompatibilityError(result: DeviceCompatibilityUtils.CompatibilityResult) {
        val message = buildString {
            append("设备兼容性检查失败：\n\n")
            result.issues.forEach { issue ->
                append("• $issue\n")
            }
            if (result.warnings.isNotEmpty()) {
                append("\n警告：\n")
                result.warnings.forEach { warning ->
                    append("• $warning\n")
                }
            }
            append("\n设备信息：\n")
            append(result.deviceInfo)
        }

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("设备不兼容")
            .setMessage(message)
            .setPositiveButton("退出") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * 测试图标配置，-1 表示未设置该方向的边距
     */
    private data class TestIconConfig(
        val number: Int,
        val color: String,
        val marginEnd: Int = -1,
        val marginTop: Int = -1,
        val marginStart: Int = -1,
        val marginBottom: Int = -1
    ) {
        fun getPositionDescription(): String {
            val horizontal = if (marginStart != -1) "左侧" else if (marginEnd != -1) "右侧" else "水平居中"
            val vertical = if (marginTop != -1) "上方" else if (marginBottom != -1) "下方" else "垂直居中"
            return horizontal + vertical
        }
    }
}
