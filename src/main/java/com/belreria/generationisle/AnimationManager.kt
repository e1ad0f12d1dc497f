/*
 * Wraps Android property animators to show, hide, emphasize and swap views, and to step an integer
 * from one value to another over time. Each method builds an ObjectAnimator or ValueAnimator, sets
 * its duration and interpolator, and starts it at once. Nothing is kept between calls; only pulse
 * hands its animator back, so the caller can cancel its endless loop. Showing methods set the
 * start alpha or scale and VISIBLE before animating, and hiding paths set GONE in an end listener.
 * buttonPress and buttonRelease work as a pair: press shrinks to 0.95 and release grows from 0.95
 * back to 1.
 */
package com.belreria.generationisle

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/**
 * Simple animation manager for the game
 */
class AnimationManager(private val context: Context) {
    
    /**
     * Durations are in milliseconds, the unit Animator.duration takes.
     */
    companion object {
        private const val TAG = "AnimationManager"
        
        // Animation durations
        const val DURATION_SHORT = 200L
        const val DURATION_MEDIUM = 300L
        const val DURATION_LONG = 500L
    }
    
    /**
     * Fade in animation
     */
    fun fadeIn(view: View, duration: Long = DURATION_MEDIUM, onComplete: (() -> Unit)? = null) {
        // Alpha is zeroed before the view becomes VISIBLE, so it does not show at full opacity for
        // a frame before the first animation update.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        
        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            // The end listener is added only when a callback is given; Android also calls
            // onAnimationEnd after a cancel, so the callback runs in that case too.
            onComplete?.let { callback ->
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        callback()
                    }
                })
            }
            start()
        }
    }
    
    /**
     * Fade out animation
     */
    fun fadeOut(view: View, duration: Long = DURATION_MEDIUM, onComplete: (() -> Unit)? = null) {
        // The fade always starts from 1, so a view sitting at alpha 0.5 jumps to full opacity
        // before it fades.
        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // GONE takes the view out of layout while its alpha stays 0; fadeIn and
                    // scaleIn reset alpha themselves, so they can show it again.
                    view.visibility = View.GONE
                    onComplete?.invoke()
                }
            })
            start()
        }
    }
    
    /**
     * Scale in animation
     */
    fun scaleIn(view: View, duration: Long = DURATION_MEDIUM, onComplete: (() -> Unit)? = null) {
        view.scaleX = 0.8f
        view.scaleY = 0.8f
        view.alpha = 0f
        view.visibility = View.VISIBLE
        
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f)
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        
        scaleX.duration = duration
        scaleY.duration = duration
        alpha.duration = duration
        
        // OvershootInterpolator carries scale slightly past 1 before it settles, giving a small
        // bounce; alpha uses a decelerating curve instead.
        scaleX.interpolator = OvershootInterpolator()
        scaleY.interpolator = OvershootInterpolator()
        alpha.interpolator = DecelerateInterpolator()
        
        // The callback hangs on scaleX only; all three animators share one duration and start
        // together, so its end matches the others.
        onComplete?.let { callback ->
            scaleX.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    callback()
                }
            })
        }
        
        scaleX.start()
        scaleY.start()
        alpha.start()
    }
    
    /**
     * Button press animation
     */
    fun buttonPress(view: View) {
        // No interpolator is set, so the ValueAnimator default, AccelerateDecelerateInterpolator,
        // applies.
        val scaleDown = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.95f).apply {
            duration = 100
        }
        val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.95f).apply {
            duration = 100
        }
        
        scaleDown.start()
        scaleDownY.start()
    }
    
    /**
     * Button release animation
     */
    fun buttonRelease(view: View) {
        // Scale starts from 0.95, the end value of buttonPress; a release during an unfinished
        // press jumps straight to 0.95.
        val scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f).apply {
            duration = 150
            interpolator = OvershootInterpolator()
        }
        val scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1f).apply {
            duration = 150
            interpolator = OvershootInterpolator()
        }
        
        scaleUp.start()
        scaleUpY.start()
    }
    
    /**
     * Pulse animation, repeated indefinitely
     */
    fun pulse(view: View, duration: Long = 1000L): ObjectAnimator {
        // The keyframes 1 → 0.7 → 1 end each cycle where the next begins, so the repeat has no
        // jump; INFINITE keeps it running until the returned animator is cancelled.
        val animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.7f, 1f).apply {
            this.duration = duration
            repeatCount = ValueAnimator.INFINITE
            interpolator = DecelerateInterpolator()
        }
        animator.start()
        return animator
    }
    
    /**
     * Shake animation
     */
    fun shake(view: View) {
        // Offsets are in pixels and shrink from 25 to 15 to 6 before settling at 0; ten values
        // give nine segments of about 67 ms each over the 600 ms.
        ObjectAnimator.ofFloat(view, "translationX", 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).apply {
            duration = 600
            start()
        }
    }
    
    /**
     * Cross fade between two views
     */
    fun crossFade(fromView: View, toView: View, duration: Long = DURATION_LONG, onComplete: (() -> Unit)? = null) {
        // Start with target view invisible
        toView.alpha = 0f
        toView.visibility = View.VISIBLE
        
        // Fade out current view
        val fadeOut = ObjectAnimator.ofFloat(fromView, "alpha", 1f, 0f).apply {
            this.duration = duration
        }
        
        // Fade in target view
        val fadeIn = ObjectAnimator.ofFloat(toView, "alpha", 0f, 1f).apply {
            this.duration = duration
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The faded view is hidden before its alpha is restored, so it does not
                    // reappear over the new one.
                    fromView.visibility = View.GONE
                    fromView.alpha = 1f // Reset for next use
                    onComplete?.invoke()
                }
            })
        }
        
        // Both fades share the duration and the default interpolator, so fromView alpha equals 1
        // minus toView alpha at every frame.
        fadeOut.start()
        fadeIn.start()
    }
    
    /**
     * Animate value change
     */
    fun animateValue(
        fromValue: Int, 
        toValue: Int, 
        duration: Long = DURATION_MEDIUM,
        onUpdate: (Int) -> Unit
    ) {
        ValueAnimator.ofInt(fromValue, toValue).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            // animatedValue is an Int because of ofInt; the update runs each frame, so over a
            // small range such as 0 to 3 the same integer is delivered on several frames in a row.
            addUpdateListener { animation ->
                onUpdate(animation.animatedValue as Int)
            }
            start()
        }
    }
}
