package com.example.shiftalarm

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.WeakHashMap

/** 하루의 사용자 지정 근무(없으면 교대표를 따름)와 메모 */
data class DayEntry(val shift: String?, val memo: String?)

/**
 * 알람과 날짜별 근무 변경·메모를 SQLite에 저장하고, 설정된 공장/근무조의 교대표를 계산합니다.
 * 표가 작아 호출한 스레드에서 바로 읽고 씁니다: 알람 화면은 첫 로드에서 두 곳이 "알람 없음"을 확인하므로
 * 호출이 차례대로 끝나야 기본 알람이 한 번만 만들어집니다.
 */
class ShiftRepository(context: Context) {

    private val appContext = context.applicationContext
    // One helper (and so one connection pool) per application, shared by every repository.
    private val helper = synchronized(helpers) { helpers.getOrPut(appContext) { DbHelper(appContext) } }

    /**
     * Creates the database file at version 1 with both tables.
     */
    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "shift_alarm.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE custom_alarms (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT NOT NULL, " +
                    "shift_type TEXT NOT NULL, enabled INTEGER NOT NULL, sound_uri TEXT, " +
                    "snooze_interval INTEGER NOT NULL, snooze_repeat INTEGER NOT NULL)"
            )
            // Days are keyed by ISO date text. A row exists only while its shift or its memo is
            // non-null.
            db.execSQL("CREATE TABLE days (date TEXT PRIMARY KEY, shift TEXT, memo TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    suspend fun getAllCustomAlarms(): List<CustomAlarm> {
        // "HH:mm" is zero-padded, so sorting the text sorts by time of day. id breaks ties.
        return helper.readableDatabase.query("custom_alarms", null, null, null, null, null, "time, id").use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                CustomAlarm(
                    id = c.getLong(c.getColumnIndexOrThrow("id")),
                    time = c.getString(c.getColumnIndexOrThrow("time")),
                    shiftType = c.getString(c.getColumnIndexOrThrow("shift_type")),
                    isEnabled = c.getInt(c.getColumnIndexOrThrow("enabled")) != 0,
                    soundUri = c.getString(c.getColumnIndexOrThrow("sound_uri")),
                    snoozeInterval = c.getInt(c.getColumnIndexOrThrow("snooze_interval")),
                    snoozeRepeat = c.getInt(c.getColumnIndexOrThrow("snooze_repeat"))
                )
            }.toList()
        }
    }

    suspend fun addCustomAlarm(alarm: CustomAlarm): Long {
        // Returns the new row id. A failed insert throws rather than returning -1.
        return helper.writableDatabase.insertOrThrow("custom_alarms", null, alarm.toValues())
    }

    suspend fun updateCustomAlarm(alarm: CustomAlarm) {
        // Matches on id, so an alarm not yet saved (id 0) updates nothing.
        helper.writableDatabase.update("custom_alarms", alarm.toValues(), "id = ?", arrayOf(alarm.id.toString()))
    }

    suspend fun deleteCustomAlarm(alarm: CustomAlarm) {
        helper.writableDatabase.delete("custom_alarms", "id = ?", arrayOf(alarm.id.toString()))
    }

    private fun CustomAlarm.toValues() = ContentValues().apply {
        put("time", time)
        put("shift_type", shiftType)
        put("enabled", if (isEnabled) 1 else 0)
        put("sound_uri", soundUri)
        put("snooze_interval", snoozeInterval)
        put("snooze_repeat", snoozeRepeat)
    }

    /** 빈 메모는 메모 삭제입니다. */
    suspend fun setMemo(date: LocalDate, memo: String) = setDayColumn(date, "memo", memo.ifEmpty { null })

    /** null이면 사용자 지정 근무를 지우고 교대표로 돌아갑니다. */
    suspend fun setShiftOverride(date: LocalDate, shift: String?) = setDayColumn(date, "shift", shift)

    /**
     * Update-or-insert and the cleanup run in one transaction, so a failure leaves the row
     * unchanged.
     */
    private suspend fun setDayColumn(date: LocalDate, column: String, value: String?) {
        val db = helper.writableDatabase
        val key = arrayOf(date.toString())
        val values = ContentValues().apply { put(column, value) }
        db.beginTransaction()
        try {
            // update returns 0 when the date has no row yet. Only then is a row inserted with the
            // date key.
            if (db.update("days", values, "date = ?", key) == 0) {
                values.put("date", date.toString())
                db.insertOrThrow("days", null, values)
            }
            // Drops the row once both columns are null. Resetting the shift of a day with no memo
            // leaves no row.
            db.delete("days", "date = ? AND shift IS NULL AND memo IS NULL", key)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** from부터 to까지(포함) 저장된 날짜들 */
    suspend fun getDays(from: LocalDate, to: LocalDate): Map<LocalDate, DayEntry> {
        // ISO "yyyy-MM-dd" text sorts like dates, so BETWEEN on text gives an inclusive date
        // range. Columns 0, 1 and 2 are date, shift and memo, as created.
        return helper.readableDatabase.query(
            "days", null, "date BETWEEN ? AND ?", arrayOf(from.toString(), to.toString()), null, null, null
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.associate {
                LocalDate.parse(c.getString(0)) to DayEntry(c.getString(1), c.getString(2))
            }
        }
    }

    /** 그날의 근무: 사용자 지정 근무가 있으면 그것, 없으면 교대표 */
    suspend fun getShift(date: LocalDate): String = shiftOf(date, getDays(date, date))

    /** getShift와 같되, 이미 읽어 둔 getDays 결과(days)에서 찾습니다. */
    fun shiftOf(date: LocalDate, days: Map<LocalDate, DayEntry>): String = days[date]?.shift ?: getRotationShift(date)

    /**
     * 2025-01-01부터 센 교대표. 전주는 8일 주기(주 주 석 석 야 야 휴 휴), 논산은 6일 주기
     * (주맞 주맞 야맞 야맞 휴 휴)이며, 근무조마다 2일씩 밀립니다 (A=0, B=1, C=2, D=3).
     */
    fun getRotationShift(date: LocalDate): String {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Any factory other than "Nonsan", including none, uses the Jeonju cycle.
        val cycle = if (prefs.getString("selected_factory", "Jeonju") == "Nonsan") NONSAN_CYCLE else JEONJU_CYCLE
        // An unknown team gives -1, which is raised to 0, i.e. team A.
        val team = "ABCD".indexOf(prefs.getString("selected_team", "A") ?: "A").coerceAtLeast(0)
        val days = ChronoUnit.DAYS.between(ROTATION_START, date)
        // floorMod keeps dates before ROTATION_START in range. For Jeonju, team B, 3 days in: (3 +
        // 2) mod 8 = 5, which gives "야". For team A, the day before: floorMod(-1, 8) = 7, which
        // gives "휴".
        return cycle[Math.floorMod(days + 2 * team, cycle.size.toLong()).toInt()]
    }

    companion object {
        const val PREFS_NAME = "ShiftAlarmPrefs"
        private val helpers = WeakHashMap<Context, DbHelper>()
        private val ROTATION_START: LocalDate = LocalDate.of(2025, 1, 1)
        private val JEONJU_CYCLE = listOf("주", "주", "석", "석", "야", "야", "휴", "휴")
        private val NONSAN_CYCLE = listOf("주맞", "주맞", "야맞", "야맞", "휴", "휴")
    }
}
