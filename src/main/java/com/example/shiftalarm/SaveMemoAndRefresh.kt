/*
 * Trims the dialog's text, stores it as the date's memo, redraws the main calendar, and closes the
 * dialog only after the repository call returns.
 */
package com.example.shiftalarm

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.time.LocalDate

/**
 * 메모 저장 및 달력 업데이트 수행
 */
internal suspend fun saveMemoAndRefresh(
    editText: EditText,
    repository: ShiftRepository,
    date: LocalDate,
    activity: MainActivity,
    dialog: AlertDialog
) {
    val memo = editText.text.toString().trim()
    repository.setMemo(date, memo)
    activity.updateCalendar()
    dialog.dismiss()
}
