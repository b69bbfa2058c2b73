/*
 * Downloads a small JSON document from the configured update URL off the main thread, compares its
 * versionName with the installed version, and offers a dialog linking to downloadUrl when the
 * published version is newer. Manual checks (isAuto false) also report failure or "up to date"
 * with a toast, while automatic checks stay silent unless an update exists. The work runs in the
 * activity's lifecycleScope, so it is cancelled if the activity is destroyed.
 */
package com.example.shiftalarm

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 업데이트 서버(string/update_url)의 {"versionName", "downloadUrl"}을 받아 앱 버전과 비교합니다.
 * isAuto가 true이면 새 버전이 있을 때만 알립니다.
 */
object AppUpdateManager {

    fun checkUpdate(activity: FragmentActivity, isAuto: Boolean) {
        val url = activity.getString(R.string.update_url)
        activity.lifecycleScope.launch {
            // Any network error, non-200 reply, malformed JSON or missing key ends up in the catch
            // block.
            val (newest, downloadUrl) = try {
                withContext(Dispatchers.IO) {
                    JSONObject(fetch(url)).let { it.getString("versionName") to it.getString("downloadUrl") }
                }
            } catch (e: Exception) {
                if (!isAuto) Toast.makeText(activity, "업데이트 확인에 실패했습니다.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // A null versionName counts as "0", so any published version compares as newer.
            val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "0"
            if (compareVersions(newest, current) > 0) {
                AlertDialog.Builder(activity)
                    .setTitle("업데이트 알림")
                    .setMessage("새 버전 $newest 이(가) 있습니다. (현재 $current)")
                    .setPositiveButton("다운로드") { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                    }
                    .setNegativeButton("나중에", null)
                    .show()
            } else if (!isAuto) {
                Toast.makeText(activity, "최신 버전입니다. (Ver. $current)", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            // error() throws IllegalStateException, which checkUpdate catches like any other
            // failure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Disconnects in every case, including when the status check throws.
            connection.disconnect()
        }
    }

    /** "1.10.0" > "1.9.2" 처럼 점으로 나뉜 숫자를 차례로 비교합니다; 없는 자리는 0입니다. */
    private fun compareVersions(a: String, b: String): Int {
        // Parts that are not numbers become 0; for example "1.2-beta" gives [1, 0].
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        // Example: "1.0" against "1" compares 1 with 1, then 0 with the padded 0, and returns 0
        // (equal).
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
