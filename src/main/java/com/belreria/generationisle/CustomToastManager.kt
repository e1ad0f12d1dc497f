/*
 * Shows short messages as a TextView laid over the bottom of the activity's ConstraintLayout with
 * id main, with at most one on screen at a time. showToast removes any current toast and adds the
 * new view, which slides up and fades in. After duration milliseconds it fades out and is removed.
 * currentToast is the shared state that lets a newer toast replace an older one. Calls must run on
 * the main thread because they add and remove views.
 */
package com.belreria.generationisle

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

/**
 * 自定义Toast管理器
 * 提供统一的提示框样式和动画效果
 */
class CustomToastManager(private val activity: Activity) {

    private var currentToast: View? = null
    /**
     * Looked up lazily on first use, so by then the activity must have a content view that holds a
     * ConstraintLayout with id main.
     */
    private val mainLayout: ConstraintLayout by lazy {
        activity.findViewById(R.id.main)
    }

    /**
     * 显示自定义Toast
     * @param message 提示消息
     * @param duration 显示时长（毫秒）
     */
    fun showToast(message: String, duration: Long = 2000) {
        // 移除之前的Toast
        hideCurrentToast()

        // 创建Toast视图
        val toastView = createToastView(message)
        
        // 添加到主布局
        mainLayout.addView(toastView)
        currentToast = toastView

        // 显示动画
        showToastAnimation(toastView)

        // 延迟隐藏
        toastView.postDelayed({
            hideToastAnimation(toastView) {
                mainLayout.removeView(toastView)
                // A newer toast may have replaced this one while it was showing; clearing only
                // when it is still current keeps the newer reference.
                if (currentToast == toastView) {
                    currentToast = null
                }
            }
        }, duration)
    }

    /**
     * 创建Toast视图
     */
    private fun createToastView(message: String): View {
        val toastView = TextView(activity).apply {
            text = message
            setBackgroundResource(R.drawable.custom_toast_background)
            setTextColor(ContextCompat.getColor(activity, android.R.color.black))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(32, 16, 32, 16)
            elevation = 100f // 确保在最上层
            translationZ = 100f // 额外的Z轴位置保证
            // Caps the width at 80% of the screen width, e.g. 864 px on a 1080 px display; longer
            // messages wrap.
            maxWidth = (activity.resources.displayMetrics.widthPixels * 0.8).toInt()
        }

        // 设置布局参数
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // 居中显示，距离底部120px
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomMargin = 120
        }
        toastView.layoutParams = layoutParams

        return toastView
    }

    /**
     * 显示动画
     */
    private fun showToastAnimation(toastView: View) {
        // Starts transparent and 100 px below its final spot, then slides up and fades in over 300
        // ms; hideToastAnimation plays the reverse.
        toastView.alpha = 0f
        toastView.translationY = 100f

        toastView.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300)
            .start()
    }

    /**
     * 隐藏动画
     */
    private fun hideToastAnimation(toastView: View, onComplete: () -> Unit) {
        // onComplete runs only after the fade-out ends, so the view is removed once it is
        // invisible.
        toastView.animate()
            .alpha(0f)
            .translationY(100f)
            .setDuration(300)
            .withEndAction { onComplete() }
            .start()
    }

    /**
     * 隐藏当前显示的Toast
     */
    private fun hideCurrentToast() {
        currentToast?.let { toast ->
            mainLayout.removeView(toast)
            currentToast = null
        }
    }

    /**
     * 延迟执行显示Toast
     * @param message 提示消息
     * @param delayMs 延迟时间（毫秒）
     * @param duration 显示时长（毫秒）
     */
    fun showToastDelayed(message: String, delayMs: Long, duration: Long = 2000) {
        // Posting on the layout reads mainLayout now, and the toast shown after delayMs replaces
        // whatever toast is current at that time.
        mainLayout.postDelayed({
            showToast(message, duration)
        }, delayMs)
    }
}
