/*
 * Shows a settings dialog with music and sound volume bars and a button that saves the game and
 * goes back to the start screen. show builds a new dialog each time, sizes it to the screen, and
 * wires both bars through setupVolumeBar so that each move writes straight into AudioManager. hide
 * dismisses the dialog and drops the reference, so the next show starts fresh. backToHome saves
 * through GameManager before it starts the start activity and finishes the current one.
 */
package com.belreria.generationisle

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

/**
 * 设置对话框 - 音乐/音效音量，返回主页
 */
class SettingsDialog(
    private val activity: Activity,
    private val gameManager: GameManager
) {

    private val audioManager = AudioManager.getInstance(activity)
    private var dialog: Dialog? = null

    /**
     * 显示设置对话框
     */
    fun show() {
        // A second tap while the dialog is open does nothing, so two dialogs never stack.
        if (dialog?.isShowing == true) return

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_settings, null)

        // The width is 85% of the screen: on a 1080 px wide display the dialog is 918 px wide, and
        // its height follows the content.
        dialog = Dialog(activity, R.style.Theme_GenerationIsle_Dialog_Large).apply {
            setContentView(dialogView)
            window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setCancelable(true)
        }

        // The bars run 0..100 and map to AudioManager's 0..1 volumes, which it saves and applies.
        setupVolumeBar(
            dialogView.findViewById(R.id.seekbar_music_volume),
            dialogView.findViewById(R.id.tv_music_volume),
            audioManager.musicVolume
        ) { audioManager.musicVolume = it }
        setupVolumeBar(
            dialogView.findViewById(R.id.seekbar_sound_volume),
            dialogView.findViewById(R.id.tv_sound_volume),
            audioManager.soundVolume
        ) { audioManager.soundVolume = it }

        dialogView.findViewById<Button>(R.id.btn_close_settings).setOnClickListener {
            audioManager.playClickSound()
            hide()
        }

        dialogView.findViewById<Button>(R.id.btn_back_to_home).setOnClickListener {
            audioManager.playClickSound()
            backToHome()
        }

        dialog?.show()
    }

    fun hide() {
        dialog?.dismiss()
        // show only checks isShowing, so clearing the field here means the next show inflates a
        // new dialog rather than reusing this one.
        dialog = null
    }

    private fun setupVolumeBar(seekBar: SeekBar, label: TextView, volume: Float, onVolume: (Float) -> Unit) {
        // A stored volume of 0.6 becomes 60, so the bar and its label read "60%".
        val percent = Math.round(volume * 100)
        seekBar.progress = percent
        label.text = "$percent%"
        // The listener is attached only after the starting progress is set, so opening the dialog
        // does not write the volume back.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                label.text = "$progress%"
                // fromUser is ignored, so a progress set from code also changes the volume: 25
                // becomes 0.25.
                onVolume(progress / 100f)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    /**
     * 保存游戏并返回开始界面
     */
    private fun backToHome() {
        // Saving comes first, so the save on disk holds the state the player leaves behind before
        // this activity finishes.
        gameManager.triggerManualSave()
        hide()
        val intent = Intent(activity, StartGameActivity::class.java)
        // With CLEAR_TOP, if a StartGameActivity is already in the task, the activities above it
        // are closed instead of a second copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
