/*
 * Exercises the alarm feature under Robolectric by driving MainActivity's alarm settings list,
 * edit dialog and basic settings. After each step it checks both the repository's stored custom
 * alarms and the intents pending in the shadow AlarmManager. The shared fields give every test the
 * same application, preferences file, ShiftRepository and shadow alarm manager, so assertions read
 * the state the app writes. UI results arrive after background work, so each click is followed by
 * waitUntil, which idles the main looper and polls. nextAlarm and assertNextAlarmMatchesItsDay
 * turn the single pending alarm into a local time plus extras and compare them with the shift
 * stored for that date.
 */
package com.example.shiftalarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AlarmTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests seed legacy JSON and factory or team choices straight into this file before the UI
     * reads it.
     */
    private val prefs = app.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE)
    private val repository = ShiftRepository(app)
    /**
     * The shadow wraps the app's real AlarmManager, so scheduledAlarms lists what the code under
     * test set and fireAlarm can trigger one of them.
     */
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Runs the suspend read on the test thread; the first test compares its order directly, so the
     * order the repository returns matters.
     */
    private fun alarms() = runBlocking { repository.getAllCustomAlarms() }

    /**
     * Returns only once the list container has at least one child, that is once the loaded alarms
     * are rendered; passing an existing activity reopens the screen after going back.
     */
    private fun openAlarmSettings(activity: MainActivity = startMain()): MainActivity {
        activity.findViewById<View>(R.id.btnAlarmSettings).performClick()
        // findViewById is nullable here because the container may not be inflated yet, which
        // counts as zero children and keeps polling.
        waitUntil("alarm list") {
            (activity.findViewById<LinearLayout?>(R.id.alarmListContainer)?.childCount ?: 0) > 0
        }
        return activity
    }

    /** The one pending "next alarm": its time and the extras its receiver gets. */
    private fun nextAlarm(): Pair<LocalDateTime, Intent>? = alarmManager.scheduledAlarms.singleOrNull()?.let {
        // singleOrNull gives null both when nothing is pending and when several alarms are, so
        // callers waiting on nextAlarm() != null also wait for exactly one; triggerAtTime is epoch
        // millis read in the default zone.
        LocalDateTime.ofInstant(Instant.ofEpochMilli(it.triggerAtTime), ZoneId.systemDefault()) to
            shadowOf(it.operation).savedIntent
    }

    /**
     * LocalTime.toString drops zero seconds, so a 07:00 trigger must carry "07:00" as EXTRA_TIME;
     * a date labelled "야" must carry "야간" as EXTRA_SHIFT, and the trigger must lie in the future.
     */
    private fun assertNextAlarmMatchesItsDay() {
        // The !! fails the test when no alarm, or more than one, is pending.
        val (at, intent) = nextAlarm()!!
        assertEquals(at.toLocalTime().toString(), intent.getStringExtra(EXTRA_TIME))
        // A label outside the five keys maps to null, which passes only if the intent has no
        // EXTRA_SHIFT at all.
        val label = runBlocking { repository.getShift(at.toLocalDate()) }
        val groups = mapOf("주" to "주간", "석" to "석간", "야" to "야간", "주맞" to "주간 맞교대", "야맞" to "야간 맞교대")
        assertEquals(groups[label], intent.getStringExtra(EXTRA_SHIFT))
        assertTrue(at.isAfter(LocalDateTime.now()))
    }

    @Test
    fun firstLoadCreatesThreeDefaultsAndSchedulesTheNextOneAndMasterOffCancelsIt() {
        val activity = openAlarmSettings()
        // With an empty database the first visit must seed exactly these three alarms, in this
        // order.
        assertEquals(listOf("07:00 주간", "15:00 석간", "23:00 야간"), alarms().map { "${it.time} ${it.shiftType}" })
        // Scheduling follows seeding asynchronously, so the test waits for the single pending
        // alarm before checking it.
        waitUntil("next alarm") { nextAlarm() != null }
        assertNextAlarmMatchesItsDay()

        val master = activity.findViewById<TextView>(R.id.tvMasterStatus)
        assertEquals("전체 알람 켜짐", master.text)
        // Turning the master label off must cancel every pending alarm and store false in the
        // preferences.
        master.performClick()
        waitUntil("cancelled") { alarmManager.scheduledAlarms.isEmpty() }
        assertEquals("전체 알람 꺼짐", master.text)
        assertFalse(ShiftAlarmDefaults.isMasterAlarmEnabled(prefs))

        // The result is read without waiting, so the click must schedule the test alarm at once,
        // even with the master switch off; the six-second bound gives one second of slack over the
        // five-second delay.
        activity.findViewById<View>(R.id.btnTestAlarm).performClick()
        val (at, test) = nextAlarm()!!
        assertEquals("테스트", test.getStringExtra(EXTRA_SHIFT))
        assertTrue(at.isBefore(LocalDateTime.now().plusSeconds(6)))
        assertEquals("5초 후 테스트 알람이 울립니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addEditAndDeleteThroughTheEditDialog() {
        val activity = openAlarmSettings()
        // Always reads from the most recently shown dialog, so each lookup follows whichever
        // dialog is open at that moment.
        fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)
        // Children without a tvGroupName are skipped, so only group headers contribute names.
        fun groupNames() = activity.findViewById<LinearLayout>(R.id.alarmListContainer).let { list ->
            (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvGroupName)?.text?.toString() }
        }

        activity.findViewById<View>(R.id.btnAddCustomAlarm).performClick()
        (dialogView(R.id.timePicker) as TimePicker).apply { hour = 6; minute = 30 }
        dialogView(R.id.btnShiftYaMat).performClick()
        dialogView(R.id.snooze10).performClick()
        dialogView(R.id.repeatForever).performClick()
        dialogView(R.id.btnSave).performClick()
        waitUntil("added") { "야간 맞교대 알람" in groupNames() }
        val added = alarms().single { it.shiftType == "야간 맞교대" }
        // Repeat-forever is expected to be stored as snoozeRepeat 99 and the 10 option as
        // snoozeInterval 10.
        assertEquals(listOf("06:30", "10", "99"), listOf(added.time, "${added.snoozeInterval}", "${added.snoozeRepeat}"))

        val list = activity.findViewById<LinearLayout>(R.id.alarmListContainer)
        // The list holds LinearLayout groups whose children are alarm rows, so the rows are
        // flattened one level and the row is found by its short shift code.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .flatMap { group -> (0 until group.childCount).map { group.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.shiftIndicator)?.text == "야맞" }
        row.findViewById<View>(R.id.rowContents).performClick()
        (dialogView(R.id.timePicker) as TimePicker).hour = 5
        dialogView(R.id.btnSave).performClick()
        waitUntil("edited") { alarms().single { it.id == added.id }.time == "05:30" }

        row.findViewById<View>(R.id.rowContents).performClick()
        dialogView(R.id.btnDelete).performClick()
        waitUntil("deleted") { "야간 맞교대 알람" !in groupNames() }
        assertTrue(alarms().none { it.id == added.id })
    }

    @Test
    fun legacyJsonIsMigratedOnce() {
        // Legacy alarms are seeded as JSON under "custom_alarms" before the first launch.
        prefs.edit().putString("custom_alarms", """[{"time":"05:10","shiftType":"주간","enabled":false}]""").commit()
        val activity = openAlarmSettings()
        // Migration is detected by the legacy key being removed from the preferences.
        waitUntil("migrated") { !prefs.contains("custom_alarms") }
        // Going back and reopening runs a second load, which must neither migrate again nor add
        // the defaults.
        activity.onBackPressedDispatcher.onBackPressed()
        openAlarmSettings(activity)
        // The expected result is exactly one alarm, with id 1, keeping the legacy time, shift and
        // disabled state.
        assertEquals(listOf(CustomAlarm(1, "05:10", "주간", false)), alarms())
    }

    @Test
    fun firedAlarmRingsAndSnoozeStopsAfterItsRepeatCount() {
        val sounds = mutableListOf<DataSource>()
        // Records every data source the MediaPlayer shadow is asked about and returns empty media
        // info, so playback goes ahead without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { sounds += it; ShadowMediaPlayer.MediaInfo() }
        // snoozeRepeat 1 allows a single snooze; the sound URI is checked later against the
        // recorded sources.
        runBlocking { repository.addCustomAlarm(CustomAlarm(time = "04:00", shiftType = "기타", isEnabled = true,
            soundUri = "content://media/alarm/7", snoozeRepeat = 1)) }
        prefs.edit().putString("selected_factory", "Nonsan").commit()
        runBlocking { syncAllAlarms(app) }

        // Fires the first pending alarm, waits for the alarm notification and builds AlarmActivity
        // from its full-screen intent; cancelAll is needed so the next call waits for a new
        // notification instead of finding this one.
        fun ring(): AlarmActivity {
            alarmManager.fireAlarm(alarmManager.scheduledAlarms.first())
            val manager = app.getSystemService(NotificationManager::class.java)
            val notifications = shadowOf(manager)
            waitUntil("notification") { notifications.getNotification(ALARM_NOTIFICATION_ID) != null }
            val screen = shadowOf(notifications.getNotification(ALARM_NOTIFICATION_ID).fullScreenIntent).savedIntent
            manager.cancelAll()
            return Robolectric.buildActivity(AlarmActivity::class.java, screen).setup().get()
        }

        val first = ring()
        assertEquals("04:00", first.findViewById<TextView>(R.id.tvAlarmTime).text)
        assertTrue(DataSource.toDataSource(app, Uri.parse("content://media/alarm/7")) in sounds)
        val snooze = first.findViewById<View>(R.id.btnSnooze)
        assertEquals(View.VISIBLE, snooze.visibility)
        snooze.performClick()
        assertTrue(first.isFinishing)
        // After snoozing, two alarms are expected: the snooze itself and the regular next alarm
        // scheduled again.
        waitUntil("next alarm re-synced") { alarmManager.scheduledAlarms.size == 2 }

        // Intents without EXTRA_SNOOZE_COUNT read as 0, so only the snoozed intent has count 1.
        val snoozed = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .single { it.getIntExtra(EXTRA_SNOOZE_COUNT, 0) == 1 }
        assertEquals("04:00", snoozed.getStringExtra(EXTRA_TIME))
        // Removes all other alarms by identity, so ring()'s first() fires the snoozed one.
        alarmManager.scheduledAlarms.removeIf { shadowOf(it.operation).savedIntent !== snoozed }
        // Having used its one snooze, the second ring must hide the snooze button.
        assertEquals(View.GONE, ring().findViewById<View>(R.id.btnSnooze).visibility)
    }

    @Test
    fun nonsanWithTeamDFallsBackToAAndReSyncs() {
        // Team D is preset; after the switch to Nonsan the test expects it to fall back to A.
        prefs.edit().putString("selected_team", "D").commit()
        runBlocking { repository.addCustomAlarm(CustomAlarm(time = "06:00", shiftType = "주간 맞교대", isEnabled = true)) }
        val activity = startMain()
        activity.findViewById<View>(R.id.btnBasicSettings).performClick()
        waitUntil("basic settings") { activity.findViewById<Spinner?>(R.id.factorySpinner) != null }
        val factory = activity.findViewById<Spinner>(R.id.factorySpinner)
        factory.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Position 1 of the factory spinner is expected to be Nonsan, as the assertion on
        // selected_factory checks.
        factory.setSelection(1)

        // Both conditions are waited on together, because the team reset and the re-sync of alarms
        // finish at different times.
        waitUntil("team A") { prefs.getString("selected_team", null) == "A" && nextAlarm() != null }
        assertEquals("Nonsan", prefs.getString("selected_factory", null))
        assertEquals(0, activity.findViewById<Spinner>(R.id.teamSpinner).selectedItemPosition)
        assertEquals("주간 맞교대", nextAlarm()!!.second.getStringExtra(EXTRA_SHIFT))
        assertNextAlarmMatchesItsDay()
        val today = java.time.LocalDate.now()
        // Day 1 must be redrawn with team A's Nonsan rotation for the first of this month.
        waitUntil("calendar") { activity.dayCell(1).text == "1\n" + repository.getRotationShift(today.withDayOfMonth(1)) }
    }
}
