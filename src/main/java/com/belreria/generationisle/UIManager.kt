/*
 * Binds the HUD, story and button views of the given activity, then redraws them whenever game
 * state is pushed in. initializeViews must run first, after the activity's layout is set, because
 * every other public method reads lateinit views and would throw otherwise. updateHUD shows stats,
 * animating changes against the cached last values and colouring the status segments and stat
 * numbers. updateStoryText cancels any running reveal before starting a new character-by-character
 * one. updateActionButtons rebuilds the button container from scratch, laying out one row or
 * several depending on the count.
 */
package com.belreria.generationisle

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * UI管理器
 * 负责所有界面展示和渲染：HUD、故事文本、按钮、打字机效果等
 */
class UIManager(private val activity: AppCompatActivity) {
    
    // 动画管理器实例
    private val animationManager = AnimationManager(activity)
    
    // 音效管理器实例
    private val audioManager = AudioManager.getInstance(activity)
    
    // UI组件视图
    private lateinit var tvCharacterName: TextView      // 角色名称显示
    private lateinit var tvGeneration: TextView         // 世代信息显示
    private lateinit var tvHealth: TextView             // 健康状态显示
    private lateinit var tvHunger: TextView             // 饱腹度显示
    private lateinit var tvThirst: TextView             // 口渴度显示
    private lateinit var tvStamina: TextView            // 精力值显示
    private lateinit var tvCharacterStatus: TextView    // 角色状态显示
    private lateinit var tvWeather: TextView           // 天气显示
    private lateinit var tvDayCount: TextView          // 天数显示
    private lateinit var tvStoryText: TextView          // 故事文本显示
    private lateinit var llActionButtons: LinearLayout  // 操作按钮容器
    
    // 缓存上一次的值，用于检测变化并添加动画
    private var lastHealth = -1
    /**
     * -1 means the stat has not been shown yet, so the first updateHUD writes the number directly
     * instead of animating from -1; a real stat of -1 is treated the same way.
     */
    private var lastHunger = -1
    private var lastThirst = -1
    private var lastStamina = -1
    
    // 按钮管理
    private val currentActionButtons = mutableListOf<Button>()
    
    // 打字机效果控制变量
    private var typewriterRunnable: Runnable? = null
    /**
     * The typewriter runnable reads these two fields on every tick, so resetting them in
     * startTypewriterEffect also redirects any tick that is still queued.
     */
    private var currentTypewriterText: String = ""
    private var currentTypewriterIndex: Int = 0
    
    /**
     * 初始化UI组件视图
     */
    fun initializeViews() {
        // 初始化所有UI组件
        tvCharacterName = activity.findViewById(R.id.tv_character_name)
        // Each ID must exist in the layout already set on the activity; the lookup runs once, and
        // later calls reuse these references.
        tvGeneration = activity.findViewById(R.id.tv_generation)
        tvHealth = activity.findViewById(R.id.tv_health)
        tvHunger = activity.findViewById(R.id.tv_hunger)
        tvThirst = activity.findViewById(R.id.tv_thirst)
        tvStamina = activity.findViewById(R.id.tv_stamina)
        tvCharacterStatus = activity.findViewById(R.id.tv_character_status)
        tvWeather = activity.findViewById(R.id.tv_weather)
        tvDayCount = activity.findViewById(R.id.tv_day_count)
        tvStoryText = activity.findViewById(R.id.tv_story_text)
        llActionButtons = activity.findViewById(R.id.ll_action_buttons)
    }
    
    /**
     * 更新HUD数值显示
     * @param characterName 角色名称
     * @param generation 当前世代
     * @param health 健康值
     * @param hunger 饱腹度
     * @param thirst 口渴度
     * @param stamina 精力值
     * @param status 角色状态描述
     * @param dayCount 天数
     * @param weather 天气符号
     */
    fun updateHUD(
        characterName: String,
        generation: Int,
        health: Int,
        hunger: Int,
        thirst: Int,
        stamina: Int,
        status: String,
        dayCount: Int,
        weather: String = "☀️"
    ) {
        // 更新文本内容
        tvCharacterName.text = characterName
        // A generation of 3 shows as "3代".
        tvGeneration.text = "${generation}代"
        
        // 为文本添加描边以提高可读性
        addTextStroke(tvCharacterName, activity.getColor(R.color.hud_text_primary))
        // The stroke colour comes from the colour passed in, not the view's current text colour,
        // so these calls always get the shadow chosen for the primary and secondary HUD colours.
        addTextStroke(tvGeneration, activity.getColor(R.color.hud_text_secondary))
        
        // 更新数值显示
        updateValueWithAnimation(tvHealth, lastHealth, health) { lastHealth = it }
        // Int arguments are copied, so the helper cannot change the cache field itself; each
        // lambda writes the new value back into its own last* field.
        updateValueWithAnimation(tvHunger, lastHunger, hunger) { lastHunger = it }
        updateValueWithAnimation(tvThirst, lastThirst, thirst) { lastThirst = it }
        updateValueWithAnimation(tvStamina, lastStamina, stamina) { lastStamina = it }
        
        // Plain text is set first; if the status has several parts it is replaced below by a
        // coloured SpannableString, which also drops spans from earlier calls.
        tvCharacterStatus.text = status
        
        tvWeather.text = weather
        tvDayCount.text = "天数:$dayCount"
        
        // HUD文字也添加描边
        addTextStroke(tvWeather, activity.getColor(R.color.hud_text_primary))
        addTextStroke(tvDayCount, activity.getColor(R.color.hud_text_primary))
        
        // 分段为状态标签着色
        if (status.contains("、")) {
            // Trace for "健康、受伤": parts are ["健康","受伤"]; the first gets green over [0,2), start
            // moves to 3, and the second gets red over [3,5); the separator at index 2 keeps the
            // view's current text colour.
            val spannableString = SpannableString(status)
            
            // 按顿号分割并分别着色
            val parts = status.split("、")
            var start = 0
            
            for (i in parts.indices) {
                val part = parts[i]
                val end = start + part.length
                
                // 根据状态类型设置不同颜色
                val color = when {
                    // The green case is checked first, so a part that matches both lists turns
                    // green; "健康" must match exactly, while the other words only need to appear
                    // inside the part.
                    part == "健康" || part.contains("怀孕中") || part.contains("子嗣已诞生") || part.contains("精力充沛") -> 
                        Color.GREEN // 绿色
                    part.contains("受伤") || part.contains("生病") || part.contains("噩梦") || part.contains("干旱") ||
                    part.contains("饥饿") || part.contains("口渴") || part.contains("精疲力竭") -> 
                        Color.RED // 红色
                    else -> 
                        activity.getColor(R.color.hud_text_primary) // 默认颜色
                }
                
                val span = ForegroundColorSpan(color)
                spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                
                // Skips the one-character separator after every part except the last, so each span
                // starts where its part starts.
                start = end + if (i < parts.size - 1) "、".length else 0
            }
            
            // This branch never calls setTextColor, so anything outside the spans keeps whatever
            // colour an earlier single-status call or the layout left.
            tvCharacterStatus.text = spannableString
        } else {
            // 单个状态，根据类型设置颜色
            val statusColor = when {
                status == "健康" || status.contains("怀孕中") || status.contains("子嗣已诞生") || status.contains("精力充沛") -> 
                    Color.GREEN // 绿色
                status.contains("受伤") || status.contains("生病") || status.contains("噩梦") || 
                status.contains("干旱") || status.contains("饥饿") || status.contains("口渴") ||
                status.contains("精疲力竭") -> 
                    Color.RED // 红色
                else -> 
                    activity.getColor(R.color.hud_text_primary) // 默认颜色
            }
            // A single status colours the whole view, using the same word lists as the multi-part
            // branch.
            tvCharacterStatus.setTextColor(statusColor)
        }
        
        // 为角色状态文本添加描边
        addTextStroke(tvCharacterStatus, activity.getColor(R.color.black))
        
        // 为数值设置颜色
        updateValueColors(health, hunger, thirst, stamina)
    }
    
    /**
     * 带动画的数值更新
     */
    private fun updateValueWithAnimation(
        textView: TextView,
        oldValue: Int,
        newValue: Int,
        onUpdate: (Int) -> Unit
    ) {
        // On the first update or when the value is unchanged, the number is written at once and no
        // animation or shake runs.
        if (oldValue == -1 || oldValue == newValue) {
            // 首次更新或值没变化
            textView.text = newValue.toString()
            onUpdate(newValue)
        } else {
            // 有变化，播放数值滚动动画
            animationManager.animateValue(oldValue, newValue, AnimationManager.DURATION_MEDIUM) { animatedValue ->
                textView.text = animatedValue.toString()
            }
            
            // 更新缓存值
            onUpdate(newValue)
            
            // 如果数值下降，添加震动效果
            if (newValue < oldValue) {
                // Only drops shake: 80→60 rolls the number and shakes, 60→80 only rolls. The cache
                // is already set to the target before the roll ends, so the next call animates
                // from the target, not from the number shown mid-roll.
                animationManager.shake(textView)
            }
        }
    }
    
    /**
     * 根据数值为各个属性设置颜色
     */
    private fun updateValueColors(health: Int, hunger: Int, thirst: Int, stamina: Int) {
        // 健康值颜色：按高、中、低分档
        val healthColor = when {
            // Health of 20 or less uses the negative colour, 21 to 50 uses hud_hunger, and 51 or
            // more uses hud_health.
            health <= 20 -> activity.getColor(R.color.hud_status_negative) // 低血量
            health <= 50 -> activity.getColor(R.color.hud_hunger)          // 中等血量
            else -> activity.getColor(R.color.hud_health)                  // 正常血量
        }
        tvHealth.setTextColor(healthColor)
        
        // 饥饿度颜色
        val hungerColor = when {
            // Hunger of 10 or less uses the negative colour; every value above 10 ends in
            // hud_hunger.
            hunger <= 10 -> activity.getColor(R.color.hud_status_negative) // 极度饥饿
            hunger <= 30 -> activity.getColor(R.color.hud_hunger)         // 饥饿
            else -> activity.getColor(R.color.hud_hunger)                 // 正常
        }
        tvHunger.setTextColor(hungerColor)
        
        // 口渴度颜色
        val thirstColor = when {
            // Thirst of 10 or less uses the negative colour, 11 to 30 uses hud_hunger, and 31 or
            // more uses hud_thirst.
            thirst <= 10 -> activity.getColor(R.color.hud_status_negative) // 极度口渴
            thirst <= 30 -> activity.getColor(R.color.hud_hunger)         // 口渴
            else -> activity.getColor(R.color.hud_thirst)                 // 正常
        }
        tvThirst.setTextColor(thirstColor)
        
        // 精力值颜色
        val staminaColor = when {
            // Stamina follows the same cut-offs as thirst, with hud_stamina above 30.
            stamina <= 10 -> activity.getColor(R.color.hud_status_negative) // 极度疲惫
            stamina <= 30 -> activity.getColor(R.color.hud_hunger)         // 疲惫
            else -> activity.getColor(R.color.hud_stamina)                 // 正常
        }
        tvStamina.setTextColor(staminaColor)
    }
    
    /**
     * 为TextView添加描边效果
     * 偏红文本配白色描边，其他文本配黑色描边
     */
    private fun addTextStroke(textView: TextView, textColor: Int) {
        // 确定描边颜色
        val strokeColor = if (isRedColor(textColor)) {
            // setShadowLayer replaces any earlier shadow on the view, so repeated HUD updates do
            // not stack strokes.
            activity.getColor(android.R.color.white)  // 偏红文本用白色描边
        } else {
            activity.getColor(android.R.color.black)  // 其他文本用黑色描边
        }
        
        // 使用阴影实现描边效果
        textView.setShadowLayer(3f, 1f, 1f, strokeColor)
    }
    
    /**
     * 检测颜色是否偏红
     */
    private fun isRedColor(color: Int): Boolean {
        // Pure red (255,0,0) passes all three tests; (200,140,100) fails because 140×1.5 = 210 is
        // above 200.
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        
        // 红色分量要够高且明显大于其他分量
        return (red > 180) && 
               (red > green * 1.5) && 
               (red > blue * 1.5)
    }
    
    /**
     * 检测颜色是否为浅色
     */
    private fun isLightColor(color: Int): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        
        // 使用亮度公式计算颜色亮度
        val brightness = (red * 0.299 + green * 0.587 + blue * 0.114)
        
        // 亮度大于128认为是浅色
        return brightness > 128
    }

    
    /**
     * 更新故事文本显示（带打字机效果和重叠保护）
     * 特性：逐字符显示、可中断
     */
    fun updateStoryText(text: String) {
        // 立即停止之前的动画，防止重叠
        tvStoryText.removeCallbacks(typewriterRunnable)
        
        // 启动新的打字机效果
        startTypewriterEffect(text)
    }
    
    /**
     * 启动打字机效果
     * 逐字符显示故事文本
     */
    private fun startTypewriterEffect(fullText: String) {
        // updateStoryText has already removed the previous runnable from the view's queue, so the
        // runnable built here becomes the only chain driving the story text.
        currentTypewriterText = fullText
        currentTypewriterIndex = 0
        tvStoryText.text = "" // 清空文本开始动画
        
        // 创建打字机动画Runnable
        typewriterRunnable = object : Runnable {
            override fun run() {
                // Each tick shows the prefix of length index+1 and reposts itself after 15 ms, so
                // "Hi!" needs three ticks; once the index reaches the length it stops reposting,
                // and an empty string shows nothing. substring counts UTF-16 units, so a two-unit
                // emoji appears over two ticks.
                if (currentTypewriterIndex < currentTypewriterText.length) {
                    // 显示下一个字符
                    val displayText = currentTypewriterText.substring(0, currentTypewriterIndex + 1)
                    tvStoryText.text = displayText
                    currentTypewriterIndex++
                    
                    // 每15ms显示一个字符，制造打字机效果
                    tvStoryText.postDelayed(this, 15)
                }
            }
        }
        
        // 开始动画
        tvStoryText.post(typewriterRunnable!!)
    }
    
    /**
     * 更新动作按钮（支持自适应布局）
     * 1-3个按钮：单行排列，横向填充
     * 4个及以上按钮：多行排布，垂直排列，居中显示
     */
    fun updateActionButtons(actions: List<ActionButton>) {
        
        // 清除现有按钮
        clearActionButtons()
        
        // 按钮排序：休息按钮总是排在最后
        val sortedActions = sortActionsWithRestLast(actions)
        
        // 按钮数量决定布局方式
        when {
            // Up to three actions share one horizontal row; an empty list leaves an empty
            // horizontal container.
            sortedActions.size <= 3 -> {
                // 单行布局：水平排列
                llActionButtons.orientation = LinearLayout.HORIZONTAL
                sortedActions.forEachIndexed { index, action ->
                    val button = createActionButton(action, index, sortedActions.size, true)
                    currentActionButtons.add(button)
                    llActionButtons.addView(button)
                }
            }
            else -> {
                // 多行布局：垂直排列，居中显示
                llActionButtons.orientation = LinearLayout.VERTICAL
                // Four or more actions go into row layouts stacked inside the now vertical
                // container.
                createMultiRowButtons(sortedActions)
            }
        }
    }
    
    /**
     * 按钮排序：使休息按钮总是排在最后
     */
    private fun sortActionsWithRestLast(actions: List<ActionButton>): List<ActionButton> {
        // Rest buttons are recognised only by their exact text; both filters keep input order, so
        // [野外休息, 采集, 探索] becomes [采集, 探索, 野外休息].
        val regularActions = actions.filter { 
            it.text != "野外休息" && it.text != "庇护所休息" 
        }
        val restActions = actions.filter { 
            it.text == "野外休息" || it.text == "庇护所休息" 
        }
        
        return regularActions + restActions
    }
    
    /**
     * 创建多行按钮布局
     * 特殊处理4个按钮为2x2排列
     */
    private fun createMultiRowButtons(actions: List<ActionButton>) {
        // Four actions give two rows of 2; five give 3+2; seven give 3+3+1.
        val buttonsPerRow = when {
            actions.size == 4 -> 2  // 4个按钮排成2x2
            else -> 3  // 其他情况每行最多3个按钮
        }
        var currentRowLayout: LinearLayout? = null
        
        // For 5 actions at 3 per row, index 3 starts a new row and gets row size min(3, 5−3+0) =
        // 2, so index 4 is that row's last button and gets no end margin.
        actions.forEachIndexed { index, action ->
            val buttonIndexInRow = index % buttonsPerRow
            
            // 每行的第一个按钮时创建新的行容器
            if (buttonIndexInRow == 0) {
                currentRowLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER  // 一行的按钮整体居中对齐
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // 行间距
                        if (index > 0) {
                            // The margin is in raw pixels, not dp, and the first row gets none.
                            topMargin = 12  // 行间增加12px的间距
                        }
                    }
                }
                llActionButtons.addView(currentRowLayout)
            }
            
            // 创建按钮并添加到当前行
            // A short last row counts only the buttons it holds, so its last one gets no end margin.
            val button = createActionButton(action, buttonIndexInRow, minOf(buttonsPerRow, actions.size - index + buttonIndexInRow), false)
            currentActionButtons.add(button)
            // The row is always created at buttonIndexInRow 0, which is index 0 for the first
            // action, so currentRowLayout is non-null here.
            currentRowLayout?.addView(button)
        }
    }
    
    /**
     * 清除所有操作按钮
     */
    private fun clearActionButtons() {
        // removeAllViews also drops the row layouts made by createMultiRowButtons, so each update
        // rebuilds the container from scratch.
        currentActionButtons.clear()
        llActionButtons.removeAllViews()
    }
    
    /**
     * 创建单个操作按钮
     * @param action 按钮动作数据
     * @param indexInRow 在当前行的索引
     * @param totalInRow 当前行的总按钮数
     * @param isSingleRow 是否单行布局
     */
    private fun createActionButton(
        action: ActionButton, 
        indexInRow: Int, 
        totalInRow: Int, 
        isSingleRow: Boolean
    ): Button {
        // A new Button is built on every call and is not reused across updates.
        return Button(activity).apply {
            text = action.text
            isEnabled = action.enabled
            
            // 使用字体样式和阴影效果提升视觉效果
            setBackgroundResource(R.drawable.event_button_background)
            setTextColor(activity.getColor(R.color.black))
            textSize = 13f  // 稍微缩小字体提高显示效果
            typeface = Typeface.DEFAULT_BOLD  // 使用粗体
            
            // 添加文本阴影提升质感
            setShadowLayer(1f, 0.5f, 0.5f, activity.getColor(android.R.color.white))
            
            // 设置最小高度
            minHeight = activity.resources.getDimensionPixelSize(R.dimen.action_button_min_height)
            
            // 设置内边距
            val padding = activity.resources.getDimensionPixelSize(R.dimen.action_button_padding)
            // Vertical padding is half the horizontal padding from the same dimension.
            setPadding(padding, padding / 2, padding, padding / 2)
            
            // 设置点击事件
            setOnClickListener {
                audioManager.playClickSound() // 播放按钮点击音效
                // The click sound plays before the action callback runs.
                action.onClick()
            }
            
            // 设置布局参数和边距
            layoutParams = LinearLayout.LayoutParams(
                0, 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                // 设置按钮间边距
                if (isSingleRow) {
                    // Only buttons before the last in their row get the 12 px end margin; with
                    // three in a row, indices 0 and 1 get it and index 2 does not.
                    if (indexInRow < totalInRow - 1) {
                        marginEnd = 12  // 单行时在按钮间增加12px间距
                    }
                } else {
                    if (indexInRow < totalInRow - 1) {
                        marginEnd = 12  // 多行时同样在按钮间增加12px间距
                    }
                }
            }
        }
    }
    
    /**
     * 操作按钮数据类
     */
    data class ActionButton(
        val text: String,                    // 按钮文字
        val enabled: Boolean = true,         // 是否可用
        val onClick: () -> Unit             // 点击回调
    )
}
