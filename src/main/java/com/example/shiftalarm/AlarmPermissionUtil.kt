/*
 * Reports whether battery-optimization exemption, exact alarms, full-screen intents and overlay
 * drawing are allowed, and opens the matching per-app system settings page through a "package:"
 * URI. On platform versions that predate a permission, its status getter reports true.
 * monitorAndAutoReturn polls a caller-supplied check on the main looper while the user is away in
 * settings, and brings MainActivity back to the front once the check passes. The single poller
 * field lets only one poll loop run at a time, and cancelAutoReturn stops it.
 */
package com.example.shiftalarm

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

/**
 * 알람에 필요한 권한 상태를 플랫폼에 묻고, 해당 시스템 설정 화면을 엽니다.
 * 설정 화면에 가 있는 동안 권한이 허용되면 앱을 다시 앞으로 가져옵니다.
 */
object AlarmPermissionUtil {

    /**
     * Together with POLL_LIMIT this gives 60 checks spaced one second apart, about one minute in
     * total.
     */
    private const val POLL_INTERVAL_MS = 1000L
    private const val POLL_LIMIT = 60

    /**
     * Main-looper handler, so check() and startActivity run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable currently queued, or null when no poll loop is active.
     */
    private var poller: Runnable? = null

    fun getBatteryOptimizationStatus(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Before Android 12 (S), exact alarms need no grant, so the result is true.
     */
    fun getExactAlarmStatus(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * Before Android 14, full-screen intents need no grant, so the result is true.
     */
    fun getFullScreenIntentStatus(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    fun getOverlayStatus(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** 설정 화면에 표시되는 권한(절전 예외, 정확한 알람, 전체 화면 알림)이 모두 허용되었는지 */
    fun isAllPermissionsGranted(context: Context): Boolean =
        getBatteryOptimizationStatus(context) && getExactAlarmStatus(context) && getFullScreenIntentStatus(context)

    fun requestBatteryOptimization(activity: Activity) =
        openSettings(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

    fun requestOverlayPermission(activity: Activity) =
        openSettings(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    /**
     * On older versions this does nothing, because the permission is already reported as granted.
     */
    fun requestFullScreenIntentPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            openSettings(activity, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
        }
    }

    private fun openSettings(activity: Activity, action: String) {
        activity.startActivity(Intent(action, Uri.parse("package:" + activity.packageName)))
    }

    /**
     * 약 1초마다 최대 1분 동안 check를 확인하고, 참이 되면 MainActivity를 앞으로 가져옵니다.
     * 새로 시작하면 이전 감시는 멈춥니다.
     */
    fun monitorAndAutoReturn(activity: Activity, check: () -> Boolean) {
        // Stops any earlier loop, so two loops never both bring the app forward.
        cancelAutoReturn()
        var polls = 0
        val runnable = object : Runnable {
            override fun run() {
                if (check()) {
                    // Cleared before returning to the app, so a later cancelAutoReturn has nothing
                    // stale to remove.
                    poller = null
                    // REORDER_TO_FRONT raises the existing MainActivity instance instead of
                    // stacking a new one.
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    )
                } else if (++polls < POLL_LIMIT) {
                    handler.postDelayed(this, POLL_INTERVAL_MS)
                } else {
                    poller = null
                }
            }
        }
        poller = runnable
        handler.postDelayed(runnable, POLL_INTERVAL_MS)
    }

    fun cancelAutoReturn() {
        // Drops a queued run that has not fired yet.
        poller?.let(handler::removeCallbacks)
        poller = null
    }
}
