/*
 * On each alarm broadcast, posts a high-priority ongoing notification whose full-screen and tap
 * intents open AlarmActivity with the broadcast's extras. It then re-runs syncAllAlarms in the
 * background, so the next shift alarm is scheduled after every ring. The channel and notification
 * IDs are shared so that AlarmActivity can cancel the same notification.
 */
package com.example.shiftalarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val ALARM_CHANNEL_ID = "shift_alarm"
/**
 * A single fixed ID means a newer alarm's notification replaces an older one still showing.
 */
const val ALARM_NOTIFICATION_ID = 1001

/**
 * 예약된 알람이 울릴 때: 알람 화면을 여는 전체 화면 알림을 띄우고, 다음 알람을 예약합니다.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is allowed, so this runs safely on every
        // broadcast.
        manager.createNotificationChannel(
            NotificationChannel(ALARM_CHANNEL_ID, "교대 알람", NotificationManager.IMPORTANCE_HIGH)
        )
        // Copies every alarm extra unchanged; NEW_TASK is needed because a receiver context has no
        // task of its own.
        val screen = Intent(context, AlarmActivity::class.java)
            .putExtras(intent)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val fullScreen = PendingIntent.getActivity(
            context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("${intent.getStringExtra(EXTRA_SHIFT)} 알람")
            .setContentText(intent.getStringExtra(EXTRA_TIME))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)
            .setOngoing(true)
            .build()
        manager.notify(ALARM_NOTIFICATION_ID, notification)

        // goAsync keeps the broadcast alive past onReceive, and the finally block calls finish
        // even if the sync throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                syncAllAlarms(context)
            } finally {
                pending.finish()
            }
        }
    }
}
