/*
 * Shows short-lived image popups centred over the activity's root ConstraintLayout, one per player
 * status or named event, one at a time. The public methods map their input to a drawable, and a
 * result of 0 means nothing is shown. All view and queue work is posted to the UI thread. While
 * one popup is animating, new requests wait in a first-in, first-out queue. Each popup fades in
 * for 300 ms, holds for 1000 ms, then shrinks and fades out for 500 ms. It is then removed, and
 * its end callback starts the next queued popup or clears isShowingPopup.
 */
package com.belreria.generationisle

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belreria.generationisle.data.PlayerStatus

/**
 * 状态弹窗管理器
 * 负责管理角色状态和事件的弹窗显示
 */
class StatusPopupManager(private val activity: Activity) {
    
    // 主布局引用
    private val mainLayout: ConstraintLayout by lazy {
        // The lookup is lazy, so it runs at the first popup. By then the activity's content view
        // must contain a ConstraintLayout with id main.
        activity.findViewById<ConstraintLayout>(R.id.main)
    }
    
    // 当前显示的弹窗
    private var currentPopup: ImageView? = null
    
    // 弹窗队列，用于处理多个弹窗同时触发的情况
    private val popupQueue = mutableListOf<Pair<Int, String>>()
    
    // 是否正在显示弹窗
    private var isShowingPopup = false
    
    /**
     * 显示状态弹窗
     */
    fun showStatusPopup(status: PlayerStatus) {
        // Statuses outside the mapped set yield 0, so those calls show nothing and queue nothing.
        val drawableRes = getStatusDrawableResource(status)
        if (drawableRes != 0) {
            // Posting to the UI thread lets callers on any thread use this. It also means
            // popupQueue and isShowingPopup are only touched on the UI thread.
            activity.runOnUiThread {
                showPopup(drawableRes, getStatusMessage(status))
            }
        }
    }
    
    /**
     * 显示事件弹窗
     */
    fun showEventPopup(eventType: String) {
        val drawableRes = getEventDrawableResource(eventType)
        if (drawableRes != 0) {
            activity.runOnUiThread {
                showPopup(drawableRes, getEventMessage(eventType))
            }
        }
    }
    
    /**
     * 显示弹窗的核心方法
     */
    private fun showPopup(drawableRes: Int, message: String) {
        // Three quick calls give this result: the first shows at once, and the other two are
        // queued and appear about 1800 ms apart, one per full animation.
        if (isShowingPopup) {
            popupQueue.add(Pair(drawableRes, message))
            return
        }
        
        showPopupInternal(drawableRes, message)
    }
    
    /**
     * 内部显示弹窗方法
     */
    private fun showPopupInternal(drawableRes: Int, message: String) {
        // The flag is set before the view is added, and it is cleared only by showNextPopup when
        // the queue is empty.
        isShowingPopup = true
        
        // 隐藏当前弹窗（如果有）
        hideCurrentPopup()
        
        // 创建新的弹窗ImageView
        val popupImage = createPopupImageView(drawableRes)
        
        // 将弹窗添加到主布局
        mainLayout.addView(popupImage)
        currentPopup = popupImage
        
        // 执行弹窗动画
        executePopupAnimation(popupImage)
    }
    
    /**
     * 显示队列中的下一个弹窗
     */
    private fun showNextPopup() {
        if (popupQueue.isNotEmpty()) {
            // Removing index 0 keeps the queue first-in, first-out.
            val (drawableRes, message) = popupQueue.removeAt(0)
            showPopupInternal(drawableRes, message)
        } else {
            isShowingPopup = false
        }
    }
    
    /**
     * 创建弹窗ImageView
     */
    private fun createPopupImageView(drawableRes: Int): ImageView {
        val imageView = ImageView(activity)
        
        // 设置图片资源
        try {
            // If the image fails to load, the view is left empty but still animates, so the queue
            // keeps advancing.
            imageView.setImageResource(drawableRes)
        } catch (e: Exception) {
            // 图片加载失败时忽略
        }
        
        // 设置基本属性
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The high elevation draws the popup above siblings that have a lower elevation.
        imageView.elevation = 48f
        
        // 设置初始状态
        imageView.alpha = 0f
        
        // 设置布局参数
        val layoutParams = ConstraintLayout.LayoutParams(
            dpToPx(200), // 宽度200dp
            dpToPx(200)  // 高度200dp
        )
        
        // 居中显示在父容器中
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        // A bias of 0.35 places the popup 35% of the way down the free vertical space instead of
        // in the exact centre.
        layoutParams.verticalBias = 0.35f // 稍微偏上一点
        
        imageView.layoutParams = layoutParams
        
        return imageView
    }
    
    /**
     * 执行弹窗动画
     */
    private fun executePopupAnimation(imageView: ImageView) {
        // 第一阶段：淡入
        val fadeIn = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f).apply {
            duration = 300
        }
        
        // 第二阶段：停顿
        val pause = ValueAnimator.ofFloat(0f, 1f).apply {
            // This animator has no target and only fills 1000 ms of the sequence as a hold.
            duration = 1000
        }
        
        // 第三阶段：缩小 + 淡出
        val scaleX = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 0f)
        val scaleY = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 0f)
        
        val scaleAnimation = AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            // The set's duration overrides its children's durations, so both scale animators run
            // for 500 ms.
            duration = 500
        }
        
        val fadeOut = ObjectAnimator.ofFloat(imageView, "alpha", 1f, 0f).apply {
            duration = 500
        }
        
        // No duration is set here, so the children keep their own durations and both run for 500
        // ms in parallel.
        val phase3 = AnimatorSet().apply {
            playTogether(scaleAnimation, fadeOut)
        }
        
        // 组合所有动画
        val animationSet = AnimatorSet().apply {
            // The phases run back to back for 300 + 1000 + 500 = 1800 ms in total.
            playSequentially(fadeIn, pause, phase3)
            
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // 动画开始
                }
                
                override fun onAnimationEnd(animation: Animator) {
                    // 动画完成，移除弹窗并显示下一个
                    mainLayout.removeView(imageView)
                    // The identity check keeps this from clearing a reference that
                    // hideCurrentPopup has already changed.
                    if (currentPopup == imageView) {
                        currentPopup = null
                    }
                    
                    // 显示队列中的下一个弹窗
                    showNextPopup()
                }
            })
        }
        
        animationSet.start()
    }
    
    /**
     * 计算状态栏的中心位置（X轴）
     */
    private fun getStatusBarCenterX(): Float {
        // Returns the average of the two views' centres as an offset from the layout's centre.
        // Width / 2 uses integer division. For example, a status view at x 100 with width 200 has
        // centre 200, and a day view at x 500 with width 100 has centre 550. Their average is 375,
        // and with a layout width of 1000 the result is 375 - 500 = -125.
        val characterStatus = activity.findViewById<View>(R.id.tv_character_status)
        val dayCount = activity.findViewById<View>(R.id.tv_day_count)
        
        // 计算状态栏中心点
        val statusBarCenterX = (characterStatus.x + characterStatus.width / 2 + 
                               (dayCount.x + dayCount.width / 2)) / 2
        
        return statusBarCenterX - mainLayout.width / 2
    }
    
    /**
     * 计算状态栏的中心位置（Y轴）
     */
    private fun getStatusBarCenterY(): Float {
        val characterStatus = activity.findViewById<View>(R.id.tv_character_status)
        
        // For example, y 40 with height 60 gives centre 70, and with a layout height of 1800 the
        // result is 70 - 900 = -830.
        return characterStatus.y + characterStatus.height / 2 - mainLayout.height / 2
    }
    
    /**
     * 隐藏当前弹窗
     */
    private fun hideCurrentPopup() {
        currentPopup?.let { popup ->
            mainLayout.removeView(popup)
            currentPopup = null
        }
    }
    
    /**
     * dp转px
     */
    private fun dpToPx(dp: Int): Int {
        val density = activity.resources.displayMetrics.density
        // The result is truncated, not rounded. For example, 200 dp at density 2.625 gives 525 px.
        return (dp * density).toInt()
    }
    
    /**
     * 根据状态获取对应的drawable资源ID
     */
    private fun getStatusDrawableResource(status: PlayerStatus): Int {
        // Any other enum value maps to 0, which suppresses the popup.
        return when (status) {
            PlayerStatus.INJURED -> R.drawable.status_injured
            PlayerStatus.SICK -> R.drawable.status_sick
            PlayerStatus.PREGNANT -> R.drawable.status_pregnant
            PlayerStatus.CHILD_BORN -> R.drawable.status_child_born
            PlayerStatus.ENERGETIC -> R.drawable.status_energetic
            PlayerStatus.NIGHTMARE -> R.drawable.status_nightmare
            PlayerStatus.FATIGUE -> R.drawable.status_fatigue
            PlayerStatus.AGING -> R.drawable.status_aging
            else -> 0
        }
    }
    
    /**
     * 根据事件类型获取对应的drawable资源ID
     */
    private fun getEventDrawableResource(eventType: String): Int {
        // "energetic" and "nightmare" reuse the status drawables instead of event images.
        return when (eventType) {
            "snake_bite" -> R.drawable.event_snake_bite
            "energetic" -> R.drawable.status_energetic
            "tool_damage" -> R.drawable.event_tool_damage
            "wild_animal" -> R.drawable.event_wild_animal
            "rockfall" -> R.drawable.event_rockfall
            "food_theft" -> R.drawable.event_food_theft
            "supply_drop" -> R.drawable.event_supply_drop
            "rope_break" -> R.drawable.event_rope_break
            "shipwreck" -> R.drawable.event_shipwreck
            "heavy_rain" -> R.drawable.event_heavy_rain
            "nightmare" -> R.drawable.status_nightmare
            "drought" -> R.drawable.event_drought
            else -> 0
        }
    }
    
    /**
     * 根据状态获取文字描述
     */
    private fun getStatusMessage(status: PlayerStatus): String {
        return when (status) {
            PlayerStatus.INJURED -> "受伤"
            PlayerStatus.SICK -> "生病"
            PlayerStatus.PREGNANT -> "怀孕中"
            PlayerStatus.CHILD_BORN -> "子嗣诞生"
            PlayerStatus.ENERGETIC -> "精力充沛"
            PlayerStatus.NIGHTMARE -> "噩梦"
            PlayerStatus.FATIGUE -> "疲劳"
            PlayerStatus.AGING -> "衰老"
            else -> ""
        }
    }
    
    /**
     * 根据事件类型获取文字描述
     */
    private fun getEventMessage(eventType: String): String {
        // Some events that have a drawable, such as "wild_animal", "energetic" and "nightmare",
        // fall to the empty string here. Their popup still shows, because only the drawable
        // decides whether a popup appears.
        return when (eventType) {
            "snake_bite" -> "毒蛇咬伤"
            "tool_damage" -> "工具意外损坏"
            "rockfall" -> "落石"
            "food_theft" -> "食物被盗"
            "supply_drop" -> "天降补给"
            "rope_break" -> "绳索断裂"
            "shipwreck" -> "船只残骸"
            "heavy_rain" -> "一场暴雨"
            "drought" -> "持续干旱"
            else -> ""
        }
    }
}
