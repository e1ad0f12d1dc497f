/*
 * Serves as the game's start screen, and it only works once the privacy policy has been accepted.
 * If it has not, onCreate sends the user to PrivacyPolicyActivity and finishes before any layout
 * or manager is set up. Otherwise it enters immersive full screen, wires the new, continue and
 * exit buttons, shows "continue" only when a save exists, and starts the background music. Its
 * lifecycle callbacks pause, resume and release the audio manager, which keeps a reference count
 * that must be balanced. Both game paths open GameMainActivity with a "load_save" boolean extra
 * and then finish this screen.
 */
package com.belreria.generationisle

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class StartGameActivity : AppCompatActivity() {
    
    private lateinit var btnNewGame: Button
    private lateinit var btnContinueGame: Button
    private lateinit var btnExitGame: Button
    private lateinit var saveGameManager: SaveGameManager
    private lateinit var audioManager: AudioManager
    private lateinit var privacyPolicyManager: PrivacyPolicyManager
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化隐私政策管理器
        privacyPolicyManager = PrivacyPolicyManager.getInstance(this)
        
        // 检查隐私政策是否已同意
        if (!privacyPolicyManager.isPrivacyPolicyAccepted()) {
            // 如果未同意，跳转到隐私政策页面
            navigateToPrivacyPolicy()
            // Returning here leaves every lateinit field except privacyPolicyManager unset, so
            // later lifecycle code must check audioManager.isInitialized before touching it.
            return
        }
        
        // 隐藏状态栏和导航栏
        setupFullScreen()
        
        setContentView(R.layout.activity_start_game)
        
        // 初始化管理器
        saveGameManager = SaveGameManager.getInstance(this)
        audioManager = AudioManager.getInstance(this)
        // This reference is balanced by removeReference in onDestroy; dropping either call leaves
        // AudioManager's count wrong.
        audioManager.addReference()
        
        // 初始化视图
        initViews()
        
        // 设置按钮监听器
        setupListeners()
        
        // 检查并显示继续游戏按钮
        checkSaveGame()
        
        // 播放背景音乐（确保只播放一次）
        startBackgroundMusic()
    }
    
    /**
     * Picks exactly one of three branches by API level. Any exception is logged and swallowed, so
     * the screen still appears with the default system bars.
     */
    private fun setupFullScreen() {
        try {
            // 设置状态栏和导航栏透明
            if (window != null) {
                window.statusBarColor = Color.TRANSPARENT
                window.navigationBarColor = Color.TRANSPARENT
            }
            
            // 对于Android 11 (API 30)及以上版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && window != null) {
                // With false, content is laid out under the status and navigation bars instead of
                // being inset by them.
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.let { controller ->
                    controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    // Hidden bars reappear briefly on an edge swipe and then hide again, instead
                    // of staying shown.
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
            // 对于Android 9 (API 28)及以上版本
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
                // SHORT_EDGES lets the window extend into a display cutout on the short edges, so
                // the background is not letterboxed around a notch.
                window.attributes.layoutInDisplayCutoutMode = 
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
            }
            // 对于Android 9以下版本
            else if (window != null) {
                // Below API 28 there is no cutout mode, so only the legacy visibility flags are
                // applied.
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
            }
            
            // 使内容布局全屏显示
            window.decorView?.requestLayout()
        } catch (e: Exception) {
            Log.e("StartGameActivity", "Error setting up full screen mode: ${e.message}", e)
        }
    }
    
    private fun initViews() {
        btnNewGame = findViewById(R.id.btn_new_game)
        btnContinueGame = findViewById(R.id.btn_continue_game)
        btnExitGame = findViewById(R.id.btn_exit_game)
        
        // 设置背景图片适配
        val backgroundImage = findViewById<ImageView>(R.id.iv_start_game_background)
        // CENTER_CROP fills the whole view while keeping the aspect ratio, cropping the edges on
        // screens with a different ratio.
        backgroundImage.scaleType = ImageView.ScaleType.CENTER_CROP
    }
    
    private fun setupListeners() {
        // 开始新游戏
        btnNewGame.setOnClickListener {
            // The click sound is played before the action, because the actions can finish this
            // activity.
            audioManager.playClickSound()
            startNewGame()
        }
        
        // 继续游戏
        btnContinueGame.setOnClickListener {
            audioManager.playClickSound()
            continueGame()
        }
        
        // 退出游戏
        btnExitGame.setOnClickListener {
            audioManager.playClickSound()
            exitGame()
        }
    }
    
    private fun checkSaveGame() {
        // This runs only from onCreate, so the button's visibility is not refreshed when the
        // screen is resumed.
        if (saveGameManager.hasSaveGame()) {
            btnContinueGame.visibility = View.VISIBLE
            btnContinueGame.text = "继续游戏"
        } else {
            btnContinueGame.visibility = View.GONE
        }
    }
    
    /**
     * With an existing save, the player must confirm first. Without one, the game starts at once
     * with load_save = false.
     */
    private fun startNewGame() {
        // 检查是否已有存档
        if (saveGameManager.hasSaveGame()) {
            // 显示确认对话框
            showNewGameConfirmation()
        } else {
            // 没有存档，直接开始新游戏
            startNewGameConfirmed()
        }
    }
    
    private fun continueGame() {
        // 加载存档并继续游戏
        navigateToGameMain(true)
    }
    
    private fun exitGame() {
        // 退出游戏
        finishAffinity()
    }
    
    private fun showNewGameConfirmation() {
        // The negative button has a null listener, so "cancel" only dismisses the dialog and the
        // screen stays as it is.
        AlertDialog.Builder(this)
            .setTitle("开始新游戏")
            .setMessage("检测到已有存档，开始新游戏将会覆盖现有存档。确定要继续吗？")
            .setPositiveButton("确定") { _, _ ->
                startNewGameConfirmed()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun startNewGameConfirmed() {
        // 开始全新游戏
        navigateToGameMain(false)
    }
    
    /**
     * The activity finishes after starting the game, so pressing back from the game does not
     * return to this start screen.
     */
    private fun navigateToGameMain(loadSave: Boolean = false) {
        val intent = Intent(this, GameMainActivity::class.java)
        intent.putExtra("load_save", loadSave)
        startActivity(intent)
        finish() // 结束当前页面
    }
    
    /**
     * 跳转到隐私政策页面
     */
    private fun navigateToPrivacyPolicy() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        startActivity(intent)
        finish()
    }
    
    /**
     * 开始背景音乐（统一方法，避免重复播放）
     */
    private fun startBackgroundMusic() {
        // The guard matters because this method must not touch audioManager on the path where
        // onCreate returned early.
        if (::audioManager.isInitialized) {
            audioManager.ensureBackgroundMusicPlaying(R.raw.background_music, true)
        }
    }
    
    override fun onResume() {
        super.onResume()
        
        // 再次检查隐私政策是否已同意（防止从其他地方返回时状态变化）
        if (!privacyPolicyManager.isPrivacyPolicyAccepted()) {
            navigateToPrivacyPolicy()
            return
        }
        
        // 恢复音乐播放，避免重复初始化
        if (::audioManager.isInitialized) {
            // This resumes the existing player instead of calling ensureBackgroundMusicPlaying
            // again.
            audioManager.resumeBackgroundMusic()
        }
    }
    
    override fun onPause() {
        super.onPause()
        // 暂停音频播放，但不释放资源
        if (::audioManager.isInitialized) {
            audioManager.pauseBackgroundMusic()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // 释放音频管理器引用
        if (::audioManager.isInitialized) {
            // This balances the addReference from onCreate. It is skipped when onCreate returned
            // early, because no reference was added then.
            audioManager.removeReference()
        }
    }
}
