/*
 * Finds the launcher activity from the package manager, starts it with that launch intent, lets
 * background loading finish and prints the month title followed by the calendar grid as rows of
 * seven cells.
 */
package com.example.shiftalarm

import android.app.Activity
import android.os.Looper
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test: starts the app under Robolectric through the manifest's
 * launcher intent and prints the month the calendar shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Fifty idles with 20 ms sleeps give about one second for background results to be posted
        // and drawn.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println(activity.findViewById<TextView>(R.id.tvMonth).text)
        val grid = activity.findViewById<GridLayout>(R.id.calendarGrid)
        (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString().replace('\n', ' ') }
            .chunked(7).forEach { week -> println(week.joinToString(" | ") { it.padEnd(8) }) }
    }
}
