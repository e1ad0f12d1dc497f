/*
 * Plays short visual effects over a root ViewGroup: bursts of emoji TextViews that fly out from a
 * target view while fading, a caption that rises and fades, and a shake with a red flash on the
 * target itself. Each particle or caption is added to rootView and driven by its own
 * ObjectAnimators, all started together. Each one is removed from rootView when its alpha fade
 * ends. The item-gain burst and the caption both read effectOffset, an index from 0 to 8 that
 * places successive effects on a 3×3 grid of offsets.
 */
package com.belreria.generationisle

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 粒子效果管理器
 * 负责管理和播放各种游戏内的视觉特效
 */
class ParticleEffectManager(private val context: Context, private val rootView: ViewGroup) {
    
    companion object {
        private const val TAG = "ParticleEffectManager"
        /**
         * Base length in milliseconds: the item-gain burst uses all 1500, the crafting stars use
         * 1200 and the caption uses 1000.
         */
        private const val ANIMATION_DURATION = 1500L
        /**
         * Number of gold particles in one item-gain burst.
         */
        private const val PARTICLE_COUNT = 8
    }
    
    // 偏移索引（0..8），用于错开连续特效的位置
    private var effectOffset = 0
    
    /**
     * 显示物品获得特效
     * @param targetView 目标视图（用户界面中的某个元素）
     * @param itemName 获得的物品名称
     * @param delayMs 延迟显示时间（毫秒）
     */
    fun showItemGainEffect(targetView: View, itemName: String, delayMs: Long = 0) {
        // Everything runs inside the posted runnable, so the target's on-screen position is read
        // when the effect fires, not when it is requested. The caption is posted from within this
        // runnable, so it runs after this block has already advanced effectOffset and uses the
        // next grid cell.
        rootView.postDelayed({
            // 创建粒子特效
            repeat(PARTICLE_COUNT) {
                val particle = createGoldParticle()
                rootView.addView(particle)
                
                // 设置初始位置 - 添加偏移避免重叠
                val targetLocation = IntArray(2)
                // Window coordinates of the target's top-left corner; the code adds half the width
                // and height to reach its centre.
                targetView.getLocationInWindow(targetLocation)
                
                // 根据偏移索引计算偏移量（3x3 网格）
                val offsetX = (effectOffset % 3 - 1) * 50f
                val offsetY = (effectOffset / 3) * 30f
                
                // Example: effectOffset 4 gives offsetX (4 % 3 − 1) × 50 = 0 and offsetY (4 / 3) ×
                // 30 = 30, so all eight particles start 30 px below the centre. Across the grid, x
                // steps through −50, 0, 50 and y through 0, 30, 60.
                particle.x = targetLocation[0] + targetView.width / 2f + offsetX
                particle.y = targetLocation[1] + targetView.height / 2f + offsetY
                
                // 随机方向飞散
                val angle = Random.nextFloat() * 360f
                // Flight length falls between 100 and 200 px.
                val distance = 100f + Random.nextFloat() * 100f
                // The angle is in degrees and must be converted to radians for cos and sin. Screen
                // y grows downward, so an angle of 90° (cos 0, sin 1) sends the particle straight
                // down by the full distance.
                val endX = particle.x + distance * cos(Math.toRadians(angle.toDouble())).toFloat()
                val endY = particle.y + distance * sin(Math.toRadians(angle.toDouble())).toFloat()
                
                // The five animators run side by side on the same duration rather than in an
                // AnimatorSet. Position and alpha both end at the 1500 ms mark.
                val xAnimator = ObjectAnimator.ofFloat(particle, "x", particle.x, endX)
                val yAnimator = ObjectAnimator.ofFloat(particle, "y", particle.y, endY)
                val alphaAnimator = ObjectAnimator.ofFloat(particle, "alpha", 1f, 0f)
                // Particles shrink to 30% of their size while they fade.
                val scaleXAnimator = ObjectAnimator.ofFloat(particle, "scaleX", 1f, 0.3f)
                val scaleYAnimator = ObjectAnimator.ofFloat(particle, "scaleY", 1f, 0.3f)
                
                // 设置相同的动画参数
                xAnimator.duration = ANIMATION_DURATION
                yAnimator.duration = ANIMATION_DURATION
                alphaAnimator.duration = ANIMATION_DURATION
                scaleXAnimator.duration = ANIMATION_DURATION
                scaleYAnimator.duration = ANIMATION_DURATION
                
                // Removal is tied to the fade, so the view leaves the hierarchy only once it is
                // fully transparent; without this listener every burst would leave eight invisible
                // views behind.
                alphaAnimator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        rootView.removeView(particle)
                    }
                })
                
                // 启动动画
                xAnimator.start()
                yAnimator.start()
                alphaAnimator.start()
                scaleXAnimator.start()
                scaleYAnimator.start()
            }
            
            // 显示文字提示
            showFloatingText(targetView, "+" + itemName, ContextCompat.getColor(context, R.color.particle_gold))
            
            // 更新偏移索引以避免下次动画重叠
            effectOffset = (effectOffset + 1) % 9
            
        }, delayMs)
    }
    
    /**
     * 显示炼制成功特效
     */
    fun showCraftingSuccessEffect(targetView: View) {
        // 创建星光特效
        // There are 12 directions 30 degrees apart, covering the full 360 degrees.
        repeat(12) { index ->
            val star = createSuccessParticle()
            // The stars appear at once, with no delay, and this method does not touch
            // effectOffset.
            rootView.addView(star)
            
            val targetLocation = IntArray(2)
            targetView.getLocationInWindow(targetLocation)
            
            // 从目标位置向外扩散
            star.x = targetLocation[0] + targetView.width / 2f
            star.y = targetLocation[1] + targetView.height / 2f
            
            val angle = index * 30f // 每30度一个方向
            // Each star flies between 80 and 140 px. With angle 90°, for example, the star moves
            // straight down.
            val distance = 80f + Random.nextFloat() * 60f
            val endX = star.x + distance * cos(Math.toRadians(angle.toDouble())).toFloat()
            val endY = star.y + distance * sin(Math.toRadians(angle.toDouble())).toFloat()
            
            val xAnimator = ObjectAnimator.ofFloat(star, "x", star.x, endX)
            val yAnimator = ObjectAnimator.ofFloat(star, "y", star.y, endY)
            val alphaAnimator = ObjectAnimator.ofFloat(star, "alpha", 1f, 0f)
            // 720° is two full turns over the 1200 ms flight.
            val rotationAnimator = ObjectAnimator.ofFloat(star, "rotation", 0f, 720f)
            
            xAnimator.duration = ANIMATION_DURATION - 300
            yAnimator.duration = ANIMATION_DURATION - 300
            alphaAnimator.duration = ANIMATION_DURATION - 300
            rotationAnimator.duration = ANIMATION_DURATION - 300
            
            // As with the gold particles, the star is removed when its fade finishes.
            alphaAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    rootView.removeView(star)
                }
            })
            
            xAnimator.start()
            yAnimator.start()
            alphaAnimator.start()
            rotationAnimator.start()
        }
        
        // The caption uses the grid cell that effectOffset currently holds.
        showFloatingText(targetView, "制作成功!", ContextCompat.getColor(context, R.color.status_excellent))
    }
    
    /**
     * 显示浮动文字
     */
    fun showFloatingText(targetView: View, text: String, color: Int, delayMs: Long = 0) {
        // A zero delay still posts the work, so the caption appears on a later frame than the
        // call.
        rootView.postDelayed({
            val textView = TextView(context).apply {
                this.text = text
                textSize = 16f
                setTextColor(color)
                alpha = 1f
                // Elevation 100 is above the particles' 50, which keeps the caption drawn over
                // them.
                elevation = 100f
            }
            
            rootView.addView(textView)
            
            // 设置位置 - 添加偏移量避免重叠
            val targetLocation = IntArray(2)
            targetView.getLocationInWindow(targetLocation)
            
            // 使用偏移系统避免重叠
            val offsetX = (effectOffset % 3 - 1) * 60f  // -60, 0, 60
            val offsetY = (effectOffset / 3) * 40f  // 0, 40, 80
            
            // Example: effectOffset 0 gives offsetX −60 and offsetY 0. The caption's left edge
            // then sits 110 px left of the target's centre, 20 px above its top.
            textView.x = targetLocation[0] + targetView.width / 2f - 50f + offsetX
            textView.y = targetLocation[1] - 20f + offsetY
        
            // 向上飘动并消失
            val translationY = ObjectAnimator.ofFloat(textView, "y", textView.y, textView.y - 100f)
            val alpha = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0f)
            // Scaling passes 0.8 → 1.2 → 1.0 in just 300 ms. The rise and fade take 1000 ms, so
            // the pop is over early in the flight.
            val scaleX = ObjectAnimator.ofFloat(textView, "scaleX", 0.8f, 1.2f, 1.0f)
            val scaleY = ObjectAnimator.ofFloat(textView, "scaleY", 0.8f, 1.2f, 1.0f)
            
            translationY.duration = ANIMATION_DURATION - 500
            alpha.duration = ANIMATION_DURATION - 500
            scaleX.duration = 300
            scaleY.duration = 300
            
            // The caption is removed when its fade ends, at 1000 ms.
            alpha.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    rootView.removeView(textView)
                }
            })
            
            translationY.start()
            alpha.start()
            scaleX.start()
            scaleY.start()
            
        }, delayMs)
    }
    
    /**
     * 创建金色粒子
     */
    private fun createGoldParticle(): View {
        return TextView(context).apply {
            text = "✨"
            textSize = 20f
            setTextColor(ContextCompat.getColor(context, R.color.particle_gold))
            // Elevation 50 keeps the particles above most sibling views in rootView.
            elevation = 50f
        }
    }
    
    /**
     * 创建成功粒子
     */
    private fun createSuccessParticle(): View {
        return TextView(context).apply {
            text = "⭐"
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.particle_magic))
            elevation = 50f
        }
    }
    
    /**
     * 显示警告或错误特效
     */
    fun showWarningEffect(targetView: View) {
        // 摇晃动画
        val shakeAnimator = ObjectAnimator.ofFloat(targetView, "translationX", 
            0f, 15f, -15f, 15f, -15f, 8f, -8f, 0f)
        // Eight keyframes spread over 500 ms give a damped left-right shake that ends back at
        // translationX 0.
        shakeAnimator.duration = 500
        shakeAnimator.start()
        
        // 红色闪烁
        val originalBackground = targetView.background
        // ofArgb blends each colour channel, fading from transparent to opaque red and back over
        // the same 500 ms as the shake.
        val colorAnimator = ValueAnimator.ofArgb(0x00000000, 0xFFFF0000.toInt(), 0x00000000)
        colorAnimator.duration = 500
        colorAnimator.addUpdateListener { animator ->
            val color = animator.animatedValue as Int
            // The flash stands in for the view's background; the previous one comes back after it.
            targetView.setBackgroundColor(color)
        }
        colorAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Puts back the Drawable saved before the flash; setBackgroundColor had replaced
                // it on every frame.
                targetView.background = originalBackground
            }
        })
        colorAnimator.start()
    }
}
