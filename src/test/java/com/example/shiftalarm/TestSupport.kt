package com.example.shiftalarm

import android.os.Looper
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds; the repository's work finishes on Dispatchers.IO. */
fun waitUntil(what: String = "condition", cond: () -> Boolean) {
    // 300 rounds with 10 ms sleeps give about three seconds plus idle time before failing.
    repeat(300) {
        // Runs queued main-thread work, including results posted back from background work.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The calendar cell of a day of the month shown, e.g. "12\n휴\n✎". */
fun MainActivity.dayCell(day: Int): TextView {
    val grid = findViewById<GridLayout>(R.id.calendarGrid)
    // Matching "$day\n" keeps day 1 from matching 10 to 19.
    return (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
        .first { it.text.startsWith("$day\n") }
}
