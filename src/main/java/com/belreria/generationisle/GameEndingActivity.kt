/*
 * Shows the ending screen. It reads the generation count from the launching intent and hides the
 * system bars. It then fills a fixed title and a message naming that count, and fades the texts
 * and buttons in on a timed schedule. onCreate must run these steps in order. Back presses are
 * ignored, so the two buttons are the only way out: one returns to StartGameActivity and the other
 * ends the app's process.
 */
package com.belreria.generationisle

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class GameEndingActivity : AppCompatActivity() {
    private lateinit var ivEndingBackground: ImageView
    private lateinit var tvEndingTitle: TextView
    private lateinit var tvEndingMessage: TextView
    private lateinit var btnBackToMenu: Button
    private lateinit var btnExitGame: Button
    
    /**
     * Number of generations named in the ending message; it stays 1 when the intent carries no
     * "generation" extra.
     */
    private var generation: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window's insets controller exists only once the content view has set up the decor.
        setContentView(R.layout.activity_game_ending)
        setupFullScreen()

        // 获取第几代玩家
        generation = intent.getIntExtra("generation", 1)

        // initViews must come first, because setupEndingContent and the fade schedule use the
        // lateinit views and would throw if they were still unassigned.
        initViews()
        setupEndingContent()
        showEndingContentWithDelay()
    }

    private fun setupFullScreen() {
        // API 30 and up use the insets controller. API 28–29 also let content extend into the
        // display cutout. Older versions only set the visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = 
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }

        // Stops the screen from timing out while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun initViews() {
        ivEndingBackground = findViewById(R.id.iv_ending_background)
        tvEndingTitle = findViewById(R.id.tv_ending_title)
        tvEndingMessage = findViewById(R.id.tv_ending_message)
        btnBackToMenu = findViewById(R.id.btn_back_to_menu)
        btnExitGame = findViewById(R.id.btn_exit_game)

        ivEndingBackground.scaleType = ImageView.ScaleType.CENTER_CROP

        btnBackToMenu.setOnClickListener {
            backToMenu()
        }

        btnExitGame.setOnClickListener {
            exitGame()
        }
    }

    private fun setupEndingContent() {
        tvEndingTitle.text = "生生不息，谓之愚公"

        // trimIndent removes the shared leading indentation and the blank first and last lines but
        // keeps the empty lines between paragraphs.
        val endingMessage = """
            历经${generation}代人的不懈努力，你终于征服了这座岛屿！

            你成功建造了巨型木筏，乘风破浪，逃离了这座孤岛。

            在茫茫大海中，你看到了远方的陆地，那里有着新的希望和未来。

            这是一个结束，也是一个新的开始...
        """.trimIndent()

        tvEndingMessage.text = endingMessage
    }

    private fun showEndingContentWithDelay() {
        tvEndingTitle.alpha = 0f
        tvEndingMessage.alpha = 0f
        btnBackToMenu.alpha = 0f
        btnExitGame.alpha = 0f

        // Each delay counts from this call. The title fades in over 2.0–3.5 s, the message over
        // 4.0–6.0 s and both buttons over 7.0–8.0 s, so each reveal ends before the next begins.
        Handler(Looper.getMainLooper()).apply {
            postDelayed({
                tvEndingTitle.animate()
                    .alpha(1f)
                    .setDuration(1500)
                    .start()
            }, 2000)

            postDelayed({
                tvEndingMessage.animate()
                    .alpha(1f)
                    .setDuration(2000)
                    .start()
            }, 4000) 

            postDelayed({
                btnBackToMenu.animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .start()

                btnExitGame.animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .start()
            }, 7000)
        }
    }

    private fun backToMenu() {
        val intent = Intent(this, StartGameActivity::class.java).apply {
            // CLEAR_TOP removes the activities above an existing StartGameActivity in the task
            // instead of stacking a new menu on top of them.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        // Finishes this screen as well, so it isn't left behind the menu.
        finish()
    }

    private fun exitGame() {
        // Finishes every activity in this task's affinity, then kills the process so nothing keeps
        // running.
        finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Left empty and without calling super, so the system back button does nothing here.
     */
    override fun onBackPressed() {
    }
}
