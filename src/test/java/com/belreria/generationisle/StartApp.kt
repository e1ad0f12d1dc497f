package com.belreria.generationisle

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric as a launcher would (README: the start command) and prints
 * what each screen shows, following the activities it starts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown: Dialog? = null
        repeat(5) {
            val next = intent ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            // An activity that finishes in onCreate (forwarding elsewhere) is not resumed or shown.
            val controller = Robolectric.buildActivity(type, next).create()
            val activity = controller.get()
            if (!activity.isFinishing) {
                controller.start().postCreate(null).resume().visible()
                ShadowLooper.idleMainLooper()
                println("=== ${type.simpleName}")
                printTexts(activity.window.decorView)
            }
            ShadowDialog.getLatestDialog()?.takeIf { it !== shown && it.isShowing }?.let {
                shown = it
                println("--- dialog")
                printTexts(it.window!!.decorView)
            }
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
