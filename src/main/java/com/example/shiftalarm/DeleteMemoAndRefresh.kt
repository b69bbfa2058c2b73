/*
 * Overwrites a date's memo with an empty string, then redraws the main activity's calendar and
 * shows a short confirmation toast.
 */
package com.example.shiftalarm

import android.widget.Toast
import java.time.LocalDate

/**
 * 메모 삭제 및 달력 업데이트 수행
 */
internal suspend fun deleteMemoAndRefresh(activity: MainActivity, repository: ShiftRepository, date: LocalDate) {
    repository.setMemo(date, "")
    activity.updateCalendar()
    Toast.makeText(activity, "메모가 삭제되었습니다.", Toast.LENGTH_SHORT).show()
}
