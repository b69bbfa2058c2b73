package com.example.shiftalarm

import android.content.SharedPreferences

/**
 * syncAllAlarms reads this before it schedules anything.
 */
object ShiftAlarmDefaults {
    /** 전체 알람 스위치; 저장된 값이 없으면 켜짐 */
    fun isMasterAlarmEnabled(prefs: SharedPreferences): Boolean = prefs.getBoolean("master_alarm_enabled", true)
}
