package com.belreria.generationisle

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.shadows.ShadowLooper

/**
 * The app's managers are process-wide singletons; Robolectric gives each test a fresh
 * application, so each test class drops them after each test (@After) and the next application
 * starts with none that hold the previous one's storage, or its screens' state collectors.
 */
fun resetSingletons() {
    for (type in listOf(PrivacyPolicyManager::class.java, SaveGameManager::class.java, AdManager::class.java, GameManager::class.java)) {
        type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    AudioManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

private var downTime = 0L

/** A finger on [view], delivered through its window (the activity's or a dialog's) as the system does. */
fun touch(view: View, action: Int, window: View = view.rootView) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val now = SystemClock.uptimeMillis()
    if (action == MotionEvent.ACTION_DOWN) downTime = now
    val event = MotionEvent.obtain(downTime, now, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
    window.dispatchTouchEvent(event)
    event.recycle()
}

/** A tap as a finger gives it: down and up through the view's window; the click then runs from the main looper. */
fun View.tap() {
    ShadowLooper.idleMainLooper() // a window just opened is laid out before a finger can find its buttons
    touch(this, MotionEvent.ACTION_DOWN)
    touch(this, MotionEvent.ACTION_UP)
    ShadowLooper.idleMainLooper()
}
