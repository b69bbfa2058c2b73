/*
 * Shows the ringing alarm over the lock screen. It rebuilds the alarm from the extras that
 * AlarmReceiver forwarded, plays the alarm's sound as an alarm-usage ringtone, and offers snooze
 * or dismiss. Snooze schedules a new broadcast through setAlarm with the snooze count raised by
 * one, so the count travels through each round of receiver, notification and this screen. Both
 * buttons end in stop(), and onDestroy silences the tone again if the screen closes some other
 * way.
 */
package com.example.shiftalarm

import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDateTime

/**
 * 알람 화면: 알람 소리를 울리고(지정이 없으면 시스템 기본 알람음), 다시 알림과 끄기를 제공합니다.
 * 다시 알림은 snoozeInterval분 뒤 다시 울리며, snoozeRepeat번까지(99는 무제한) 가능합니다.
 */
class AlarmActivity : AppCompatActivity() {

    private var ringtone: Ringtone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContentView(R.layout.activity_alarm)

        // Missing extras fall back to a 5-minute interval and 3 repeats, the same as CustomAlarm's
        // defaults; id stays 0 because it is not carried in the intent.
        val alarm = CustomAlarm(
            time = intent.getStringExtra(EXTRA_TIME) ?: "",
            shiftType = intent.getStringExtra(EXTRA_SHIFT) ?: "",
            isEnabled = true,
            soundUri = intent.getStringExtra(EXTRA_SOUND),
            snoozeInterval = intent.getIntExtra(EXTRA_SNOOZE_INTERVAL, 5),
            snoozeRepeat = intent.getIntExtra(EXTRA_SNOOZE_REPEAT, 3)
        )
        val snoozeCount = intent.getIntExtra(EXTRA_SNOOZE_COUNT, 0)
        findViewById<TextView>(R.id.tvAlarmTime).text = alarm.time
        findViewById<TextView>(R.id.tvAlarmShift).text = alarm.shiftType

        // An empty string or the literal text "null" counts as no chosen sound, so the system
        // default alarm tone plays instead.
        val sound = alarm.soundUri?.takeIf { it.isNotEmpty() && it != "null" }?.let(Uri::parse)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ringtone = RingtoneManager.getRingtone(this, sound)?.apply {
            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            play()
        }

        val btnSnooze = findViewById<View>(R.id.btnSnooze)
        // Example: with snoozeRepeat 3, the button shows for counts 0, 1 and 2 and is hidden at 3;
        // a value of 99 keeps it visible always.
        btnSnooze.visibility = if (alarm.snoozeRepeat == 99 || snoozeCount < alarm.snoozeRepeat) View.VISIBLE else View.GONE
        btnSnooze.setOnClickListener {
            // REQUEST_SNOOZE_ALARM differs from the next-alarm request code, so the cancel in
            // syncAllAlarms leaves a pending snooze in place.
            setAlarm(
                this, REQUEST_SNOOZE_ALARM, LocalDateTime.now().plusMinutes(alarm.snoozeInterval.toLong()),
                alarmIntent(this, alarm, snoozeCount + 1)
            )
            stop()
        }
        findViewById<View>(R.id.btnDismiss).setOnClickListener { stop() }
    }

    private fun stop() {
        ringtone?.stop()
        // Removes the ongoing notification that AlarmReceiver posted under the same ID, which the
        // user cannot swipe away.
        getSystemService(NotificationManager::class.java).cancel(ALARM_NOTIFICATION_ID)
        finish()
    }

    override fun onDestroy() {
        ringtone?.stop()
        super.onDestroy()
    }
}
