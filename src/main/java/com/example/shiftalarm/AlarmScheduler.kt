/*
 * Holds the intent extra keys shared by the receiver and the alarm screen, and all scheduling
 * through AlarmManager. syncAllAlarms keeps exactly one upcoming alarm under REQUEST_NEXT_ALARM,
 * recomputed from the stored alarms, the day overrides and the rotation. It is called after edits
 * and by AlarmReceiver after each ring, which keeps the chain of alarms going. Test and snooze
 * alarms use their own request codes, so they coexist with the next alarm. setAlarm chooses an
 * alarm-clock or idle-allowed alarm depending on the exact-alarm grant.
 */
package com.example.shiftalarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

const val EXTRA_TIME = "alarm_time"
const val EXTRA_SHIFT = "alarm_shift"
const val EXTRA_SOUND = "alarm_sound"
const val EXTRA_SNOOZE_INTERVAL = "alarm_snooze_interval"
const val EXTRA_SNOOZE_REPEAT = "alarm_snooze_repeat"
const val EXTRA_SNOOZE_COUNT = "alarm_snooze_count"

/**
 * Extras do not count toward PendingIntent identity, so these request codes are what keep the
 * next, test and snooze alarms apart.
 */
private const val REQUEST_NEXT_ALARM = 1
private const val REQUEST_TEST_ALARM = 2
const val REQUEST_SNOOZE_ALARM = 3
/**
 * Offsets 0 through 31 inclusive, so 32 days are searched starting with today.
 */
private const val LOOKAHEAD_DAYS = 31L

/** 날짜 근무 표시(주, 야맞 ...)나 알람 근무 유형을 알람 그룹 이름으로 바꿉니다. 알람 편집 화면과 같은 대응입니다. */
fun shiftTypeOf(label: String): String = when (label) {
    "주", "주간" -> "주간"
    "석", "석간" -> "석간"
    "야", "야간" -> "야간"
    "주맞", "주간 맞교대" -> "주간 맞교대"
    "야맞", "야간 맞교대" -> "야간 맞교대"
    else -> "기타"
}

/**
 * 다음 알람 하나만 예약해 둡니다. 먼저 예약된 것을 취소하고, 전체 알람이 켜져 있으면 앞으로 31일 안에서
 * 그날 근무와 맞는 켜진 알람 중 가장 이른 것을 예약합니다.
 */
suspend fun syncAllAlarms(context: Context) {
    // Uses the application context, so the work does not hold onto the calling fragment or
    // receiver.
    val app = context.applicationContext
    val alarmManager = app.getSystemService(AlarmManager::class.java)
    // Cancels first, so when the master switch is off or nothing matches, no stale alarm stays
    // scheduled.
    alarmManager.cancel(alarmPendingIntent(app, REQUEST_NEXT_ALARM, Intent(app, AlarmReceiver::class.java)))

    val prefs = app.getSharedPreferences(ShiftRepository.PREFS_NAME, Context.MODE_PRIVATE)
    if (!ShiftAlarmDefaults.isMasterAlarmEnabled(prefs)) return

    val repository = ShiftRepository(app)
    val alarms = repository.getAllCustomAlarms().filter { it.isEnabled }
    val now = LocalDateTime.now()
    val today = now.toLocalDate()
    // One query loads the overrides for the whole window instead of one query per day.
    val overrides = repository.getDays(today, today.plusDays(LOOKAHEAD_DAYS))
    // Example: at 07:00, a 06:00 alarm for today's shift fails isAfter(now), so the loop moves on
    // to tomorrow. An off day labeled "휴" maps to "기타" and matches only alarms whose type also
    // maps to "기타".
    for (offset in 0..LOOKAHEAD_DAYS) {
        val date = today.plusDays(offset)
        val dayType = shiftTypeOf(repository.shiftOf(date, overrides))
        // LocalTime.parse expects the "HH:mm" form and throws on any other text.
        val next = alarms.filter { shiftTypeOf(it.shiftType) == dayType }
            .map { it to date.atTime(LocalTime.parse(it.time)) }
            .filter { it.second.isAfter(now) }
            .minByOrNull { it.second }
        // The first day with a candidate wins, and the earliest time on that day is scheduled;
        // later days are not examined.
        if (next != null) {
            setAlarm(app, REQUEST_NEXT_ALARM, next.second, alarmIntent(app, next.first))
            return
        }
    }
}

/** 몇 초 뒤 실제 알람과 같은 경로(수신기, 알림, 알람 화면)로 울립니다. */
fun scheduleTestAlarm(context: Context) {
    val app = context.applicationContext
    // REQUEST_TEST_ALARM keeps this from replacing the real next alarm.
    val at = LocalDateTime.now().plusSeconds(5)
    val alarm = CustomAlarm(time = at.format(DateTimeFormatter.ofPattern("HH:mm")), shiftType = "테스트", isEnabled = true)
    setAlarm(app, REQUEST_TEST_ALARM, at, alarmIntent(app, alarm))
    Toast.makeText(context, "5초 후 테스트 알람이 울립니다.", Toast.LENGTH_SHORT).show()
}

/** 공장이 바뀌면 교대표가 바뀌므로 알람을 다시 맞추고 달력을 새로 그립니다. */
suspend fun notifyFactoryChanged(fragment: Fragment) = refreshForRotation(fragment)

/** 근무조(team)는 이미 저장되어 있습니다; 알람과 달력을 새 교대표로 맞춥니다. */
suspend fun notifyTeamChanged(fragment: Fragment, team: String) = refreshForRotation(fragment)

private suspend fun refreshForRotation(fragment: Fragment) {
    // A fragment with no activity leads to nothing being done.
    val activity = fragment.activity ?: return
    syncAllAlarms(activity)
    (activity as? MainActivity)?.updateCalendar()
}

/**
 * A snoozeCount of 0 marks a first ring; AlarmActivity passes the incremented value for each
 * snooze.
 */
fun alarmIntent(context: Context, alarm: CustomAlarm, snoozeCount: Int = 0): Intent =
    Intent(context, AlarmReceiver::class.java)
        .putExtra(EXTRA_TIME, alarm.time)
        .putExtra(EXTRA_SHIFT, alarm.shiftType)
        .putExtra(EXTRA_SOUND, alarm.soundUri)
        .putExtra(EXTRA_SNOOZE_INTERVAL, alarm.snoozeInterval)
        .putExtra(EXTRA_SNOOZE_REPEAT, alarm.snoozeRepeat)
        .putExtra(EXTRA_SNOOZE_COUNT, snoozeCount)

/**
 * FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same request
 * code, so rescheduling swaps the alarm's details.
 */
private fun alarmPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent =
    PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

/** 정확한 알람이 허용되면 알람 시계로, 아니면 절전 중에도 울리는 일반 알람으로 예약합니다. */
fun setAlarm(context: Context, requestCode: Int, at: LocalDateTime, intent: Intent) {
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    // The local date-time is read in the device's current default zone.
    val triggerAt = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val operation = alarmPendingIntent(context, requestCode, intent)
    // Before Android 12 no exact-alarm grant exists, so the alarm-clock path is always taken
    // there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
        // The system's alarm-clock info opens MainActivity when the user taps it.
        val show = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, show), operation)
    } else {
        // Without exact-alarm permission the system may deliver this later than the trigger time,
        // but it still fires while the device is idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
    }
}
