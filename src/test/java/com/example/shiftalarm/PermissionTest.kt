/*
 * Tests the basic settings screen's battery-optimisation and exact-alarm status labels, and the
 * watcher started by the battery button. The PowerManager and AlarmManager shadows set what the
 * platform reports, and pause().resume() checks that the labels refresh on resume. The watcher is
 * driven in virtual time with ShadowLooper: once the exemption is granted it must bring
 * MainActivity back to the front, coming back to the screen must stop it, and it must give up
 * after a minute.
 */
package com.example.shiftalarm

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow decides what isIgnoringBatteryOptimizations reports for this package.
     */
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))

    /**
     * Returns the controller rather than the activity, so tests can drive pause and resume.
     */
    private fun openBasicSettings(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnBasicSettings).performClick()
        waitUntil("basic settings") { controller.get().findViewById<View?>(R.id.tvBatteryStatus) != null }
        return controller
    }

    private fun ActivityController<MainActivity>.text(id: Int) = get().findViewById<TextView>(id).text.toString()

    @Test
    fun statusesShowWhatThePlatformReportsBothWays() {
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val controller = openBasicSettings()
        assertEquals("클릭하여 '제한 없음'으로 설정하세요", controller.text(R.id.tvBatteryStatus))
        assertEquals("필수: 클릭하여 권한을 허용하세요", controller.text(R.id.tvExactStatus))

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Re-entering the resumed state is how the labels are expected to pick up the new platform
        // state.
        controller.pause().resume()
        assertEquals("[설정 완료: 절전 예외]", controller.text(R.id.tvBatteryStatus))
        assertEquals("[설정 완료: 정밀 알람]", controller.text(R.id.tvExactStatus))
    }

    @Test
    fun settingsButtonOpensItsScreenAndTheWatcherBringsTheAppBack() {
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        val controller = openBasicSettings()
        val activity = shadowOf(controller.get())
        val button = controller.get().findViewById<View>(R.id.btnBatteryOptimize)

        button.performClick()
        // nextStartedActivity consumes the intent, so later reads see only newer starts.
        val opened = activity.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        assertEquals("package:${app.packageName}", opened.dataString)
        // Three seconds of main-looper time without the exemption must start nothing, so the
        // watcher acts only on a change.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNull(activity.nextStartedActivity)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // The relaunch is expected within one second of looper time after the exemption is
        // granted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val back = activity.nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        // Coming back to the screen (onResume) stops the watcher.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        button.performClick()
        // Discards the settings intent so the later null check sees only starts caused by the
        // watcher.
        activity.nextStartedActivity
        controller.pause().resume()
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull(activity.nextStartedActivity)

        // The watcher gives up after a minute.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        button.performClick()
        activity.nextStartedActivity
        // 61 seconds passes the one-minute limit, so granting the exemption afterwards must start
        // nothing.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull(activity.nextStartedActivity)
    }
}
