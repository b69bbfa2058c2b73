/*
 * Hosts the month calendar and the settings pages. updateCalendar draws a month from one getDays
 * query plus the rotation. Tapping a date opens a dialog that writes the shift override or memo
 * through ShiftRepository, then redraws the calendar and reschedules alarms. Settings fragments go
 * into settingsContainer on the back stack, and a back-stack listener shows the container only
 * while a settings page is open. updateCalendar is public, so AlarmScheduler's refreshForRotation
 * can redraw after a factory or team change.
 */
package com.example.shiftalarm

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.shiftalarm.databinding.DialogDaySettingsBinding
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth

/**
 * 시작 화면: 한 달 달력(날짜, 근무, 메모 표시), 이전/다음 달, 기본·알람 설정 화면.
 * 날짜를 누르면 그날의 근무와 메모를 바꾸는 대화상자가 열립니다.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var repository: ShiftRepository
    private lateinit var tvMonth: TextView
    private lateinit var calendarGrid: GridLayout
    /**
     * Starts at the current month; only the previous/next buttons change it.
     */
    private var month: YearMonth = YearMonth.now()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repository = ShiftRepository(this)
        tvMonth = findViewById(R.id.tvMonth)
        calendarGrid = findViewById(R.id.calendarGrid)

        // Each navigation button changes the month first and then redraws.
        findViewById<View>(R.id.btnPrevMonth).setOnClickListener { month = month.minusMonths(1); updateCalendar() }
        findViewById<View>(R.id.btnNextMonth).setOnClickListener { month = month.plusMonths(1); updateCalendar() }
        findViewById<View>(R.id.btnBasicSettings).setOnClickListener { showSettings(FragmentSettingsBasic()) }
        findViewById<View>(R.id.btnAlarmSettings).setOnClickListener { showSettings(FragmentSettingsAlarm()) }

        val settingsContainer = findViewById<View>(R.id.settingsContainer)
        // Depth 0 after popping the last page hides the container, and any push shows it.
        supportFragmentManager.addOnBackStackChangedListener {
            settingsContainer.visibility = if (supportFragmentManager.backStackEntryCount > 0) View.VISIBLE else View.GONE
        }
        updateCalendar()
    }

    private fun showSettings(fragment: Fragment) {
        // addToBackStack makes Back pop the page, which hides the container through the listener
        // above.
        supportFragmentManager.beginTransaction()
            .replace(R.id.settingsContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** 저장된 근무 변경·메모와 선택된 공장/근무조의 교대표로 보이는 달을 다시 그립니다. */
    fun updateCalendar() {
        // Captures the month before launching, so a quick tap on previous or next cannot change
        // which month this coroutine draws.
        val shown = month
        lifecycleScope.launch {
            val days = repository.getDays(shown.atDay(1), shown.atEndOfMonth())
            tvMonth.text = "${shown.year}년 ${shown.monthValue}월"
            // Clears the old cells first, because every redraw adds the full set again.
            calendarGrid.removeAllViews()
            // Seven weekday labels starting from Sunday, added with a null date so they cannot be
            // tapped.
            listOf("일", "월", "화", "수", "목", "금", "토").forEach { addCell(it, null) }
            // DayOfWeek runs from Monday=1 to Sunday=7, so % 7 gives the leading blanks: a month
            // starting on Wednesday gets 3, and one starting on Sunday gets 0.
            repeat(shown.atDay(1).dayOfWeek.value % 7) { addCell("", null) }
            for (day in 1..shown.lengthOfMonth()) {
                val date = shown.atDay(day)
                // Adds a pencil mark on a new line when the day has a non-empty memo.
                val memoMark = if (days[date]?.memo.isNullOrEmpty()) "" else "\n✎"
                // shiftOf prefers the stored override and falls back to the rotation.
                addCell("$day\n${repository.shiftOf(date, days)}$memoMark", date)
            }
        }
    }

    private fun addCell(text: String, date: LocalDate?) {
        val cell = TextView(this).apply {
            this.text = text
            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(getColor(R.color.text_primary))
            // Width 0 with column weight 1 makes the columns share the grid width equally.
            layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply { width = 0 }
            // Only date cells respond to taps; header and blank cells pass null.
            if (date != null) setOnClickListener { showDayDialog(date) }
        }
        calendarGrid.addView(cell)
    }

    private fun showDayDialog(date: LocalDate) {
        val binding = DialogDaySettingsBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(binding.root).create()
        binding.dialogTitle.text = "${date.year}년 ${date.monthValue}월 ${date.dayOfMonth}일"

        // After writing the override (null restores the rotation), refreshes the subtitle and
        // calendar and reschedules, because the next alarm may depend on this day's shift.
        fun setShift(shift: String?) {
            lifecycleScope.launch {
                repository.setShiftOverride(date, shift)
                binding.dialogSubtitle.text = repository.getShift(date)
                updateCalendar()
                syncAllAlarms(this@MainActivity)
            }
        }

        listOf(
            binding.btnJu, binding.btnSeok, binding.btnYa, binding.btnJuMat, binding.btnYaMat, binding.btnOff,
            binding.btnEdu, binding.btnBannyeon, binding.btnBanwol, binding.btnWolcha, binding.btnYeoncha
        ).forEach { button -> button.setOnClickListener { setShift(button.text.toString()) } }
        binding.btnReset.setOnClickListener { setShift(null) }
        // Manual input is trimmed, and blank input stores nothing.
        binding.btnManual.setOnClickListener {
            val input = EditText(this)
            AlertDialog.Builder(this)
                .setTitle("근무 직접 입력")
                .setView(input)
                .setPositiveButton("확인") { _, _ ->
                    input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { setShift(it) }
                }
                .setNegativeButton("취소", null)
                .show()
        }
        binding.btnClose.setOnClickListener {
            lifecycleScope.launch { saveMemoAndRefresh(binding.etMemo, repository, date, this@MainActivity, dialog) }
        }
        binding.btnClearMemo.setOnClickListener {
            lifecycleScope.launch {
                deleteMemoAndRefresh(this@MainActivity, repository, date)
                // Clears the field after deletion, so the open dialog matches what is stored.
                binding.etMemo.setText("")
            }
        }

        // Loads the day's stored entry before showing, so the subtitle and memo are already filled
        // when the dialog appears.
        lifecycleScope.launch {
            val day = repository.getDays(date, date)
            binding.dialogSubtitle.text = repository.shiftOf(date, day)
            binding.etMemo.setText(day[date]?.memo)
            dialog.show()
        }
    }
}
