package com.example.shiftalarm

/**
 * 사용자 알람 한 건. id는 DB가 저장할 때 부여하며, 저장 전에는 0입니다.
 * time은 24시간제 "HH:mm", shiftType은 "주간" 같은 근무 유형입니다.
 */
data class CustomAlarm(
    val id: Long = 0,
    val time: String,
    val shiftType: String,
    val isEnabled: Boolean,
    val soundUri: String? = null,
    val snoozeInterval: Int = 5,
    val snoozeRepeat: Int = 3
)
