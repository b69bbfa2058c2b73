/*
 * Tests MainActivity's calendar: the month title and next-month navigation, the day dialog's memo
 * and shift override, ShiftRepository's rotation on fixed dates for each factory and team, and the
 * additional settings layout binding. Expected cell texts come from getRotationShift rather than
 * fixed strings, so they follow whatever rotation the stored factory and team select. Each UI step
 * waits with waitUntil, because the calendar and dialog update after background work.
 */
package com.example.shiftalarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.example.shiftalarm.databinding.DialogDaySettingsBinding
import com.example.shiftalarm.databinding.FragmentSettingsAdditionalBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Walks up from the dialog title through its parents to the first CardView and binds the
     * generated binding to it; first throws if the title has no CardView ancestor.
     */
    private fun openDay(activity: MainActivity, day: Int): DialogDaySettingsBinding {
        activity.dayCell(day).performClick()
        waitUntil("day dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val title = ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogTitle)
        return DialogDaySettingsBinding.bind(generateSequence(title) { it.parent as? View }.first { it is CardView })
    }

    @Test
    fun startShowsTheMonthWithShiftsAndMonthNavigation() {
        val activity = startMain()
        // The grid counts as drawn once it has more than seven children, that is more than one row
        // of cells.
        waitUntil("calendar") { activity.findViewById<GridLayout>(R.id.calendarGrid).childCount > 7 }
        val now = YearMonth.now()
        // monthValue is an unpadded Int, so March 2025 must read "2025년 3월".
        assertEquals("${now.year}년 ${now.monthValue}월", activity.findViewById<TextView>(R.id.tvMonth).text)
        val repository = ShiftRepository(activity)
        // A cell's text is the day number, a newline and the shift label, e.g. "1\n주".
        assertEquals("1\n" + repository.getRotationShift(now.atDay(1)), activity.dayCell(1).text)

        activity.findViewById<View>(R.id.btnNextMonth).performClick()
        val next = now.plusMonths(1)
        waitUntil("next month") { activity.findViewById<TextView>(R.id.tvMonth).text == "${next.year}년 ${next.monthValue}월" }
        assertEquals("1\n" + repository.getRotationShift(next.atDay(1)), activity.dayCell(1).text)
    }

    @Test
    fun memoSavedAndDeletedThroughTheDayDialog() {
        val activity = startMain()
        waitUntil("calendar") { activity.findViewById<GridLayout>(R.id.calendarGrid).childCount > 7 }
        val dialog = openDay(activity, 10)
        // The memo is typed with surrounding spaces and later expected back trimmed.
        dialog.etMemo.setText("  회식  ")
        // Closing the dialog is expected to save the memo, add a trailing ✎ line to the cell and
        // dismiss the dialog.
        dialog.btnClose.performClick()
        waitUntil("memo mark") { activity.dayCell(10).text.endsWith("\n✎") }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val again = openDay(activity, 10)
        assertEquals("회식", again.etMemo.text.toString())
        // Clearing must empty the field and remove the mark while the dialog stays open.
        again.btnClearMemo.performClick()
        waitUntil("memo mark gone") { !activity.dayCell(10).text.contains("✎") }
        assertEquals("", again.etMemo.text.toString())
    }

    @Test
    fun overrideSetAndReset() {
        val activity = startMain()
        waitUntil("calendar") { activity.findViewById<GridLayout>(R.id.calendarGrid).childCount > 7 }
        // The rotation is read before overriding, so the reset can be compared with it.
        val rotation = ShiftRepository(activity).getRotationShift(YearMonth.now().atDay(5))
        val dialog = openDay(activity, 5)
        dialog.btnEdu.performClick()
        // The override must show in both the cell and the still-open dialog's subtitle.
        waitUntil("override") { activity.dayCell(5).text == "5\n교육" && dialog.dialogSubtitle.text == "교육" }
        dialog.btnReset.performClick()
        waitUntil("reset") { activity.dayCell(5).text == "5\n$rotation" && dialog.dialogSubtitle.text == rotation }
    }

    @Test
    fun rotationForJeonjuAndNonsanTeams() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("ShiftAlarmPrefs", Context.MODE_PRIVATE)
        val repository = ShiftRepository(context)
        fun shift(factory: String, team: String, date: String): String {
            prefs.edit().putString("selected_factory", factory).putString("selected_team", team).commit()
            return repository.getRotationShift(LocalDate.parse(date))
        }
        assertEquals("주", shift("Jeonju", "A", "2025-01-01"))
        assertEquals("야", shift("Jeonju", "C", "2025-01-01"))
        assertEquals("휴", shift("Jeonju", "D", "2025-01-01"))
        assertEquals("석", shift("Jeonju", "A", "2026-12-01"))
        // The last day of 2024 is expected as a rest day for Jeonju team A, while 2025-01-01 is a
        // day shift.
        assertEquals("휴", shift("Jeonju", "A", "2024-12-31"))
        assertEquals("주맞", shift("Nonsan", "A", "2025-01-02"))
        assertEquals("휴", shift("Nonsan", "B", "2025-01-03"))
        assertEquals("야맞", shift("Nonsan", "C", "2025-01-05"))
    }

    @Test
    fun additionalSettingsBindingInflatesEveryView() {
        // Inflates with the activity as context so theme attributes resolve, then checks every
        // generated field is bound.
        val binding = FragmentSettingsAdditionalBinding.inflate(LayoutInflater.from(startMain()))
        listOf(
            binding.btnBackup, binding.btnManual, binding.btnNotice, binding.btnResetOverrides, binding.btnRestore,
            binding.btnShareApp, binding.switchTide, binding.themeSpinner, binding.tvAppVersion
        ).forEach { assertNotNull(it) }
    }
}
