/*
 * Serves fixed JSON from a local HttpServer at update_url's port and path, then presses the check
 * button on the basic settings screen. A newer versionName must produce a dialog whose positive
 * button opens downloadUrl with ACTION_VIEW, an equal version only a toast, and no server a
 * failure toast. Each test may start one server, which stop() shuts down afterwards.
 */
package com.example.shiftalarm

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URL

/** The update button against a server on update_url's port of this machine. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /**
     * Only the port and path of this URL are used; the host is replaced by the loopback address.
     */
    private val url = URL(RuntimeEnvironment.getApplication().getString(R.string.update_url))
    private var server: HttpServer? = null

    private fun serve(json: String) {
        // Binding needs update_url to name an explicit port, because URL.port is -1 when none is
        // given.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", url.port), 0).apply {
            createContext(url.path) { exchange ->
                val body = json.toByteArray()
                // The content length is the byte count of the body, not its character count, which
                // differs for non-ASCII JSON.
                exchange.sendResponseHeaders(200, body.size.toLong())
                // use closes the body stream, which completes the exchange.
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After
    fun stop() {
        // The server is null in tests that never call serve; stop(0) shuts it down without
        // waiting.
        server?.stop(0)
    }

    private fun pressCheckUpdate(): MainActivity {
        val activity = startMain()
        activity.findViewById<View>(R.id.btnBasicSettings).performClick()
        waitUntil("basic settings") { activity.findViewById<View?>(R.id.btnCheckUpdate) != null }
        activity.findViewById<View>(R.id.btnCheckUpdate).performClick()
        return activity
    }

    @Test
    fun newerVersionOffersItsDownload() {
        // "1.0.10" against the current "1.0.0" must count as newer.
        serve("""{"versionName": "1.0.10", "downloadUrl": "http://127.0.0.1/shiftalarm.apk"}""")
        val activity = pressCheckUpdate()
        waitUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("새 버전 1.0.10 이(가) 있습니다. (현재 1.0.0)", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("download") { shadowOf(activity).peekNextStartedActivity() != null }
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("http://127.0.0.1/shiftalarm.apk", download.dataString)
    }

    @Test
    fun sameVersionSaysUpToDate() {
        // "1.0" is expected to equal "1.0.0", so a missing trailing part counts as zero.
        serve("""{"versionName": "1.0", "downloadUrl": "http://127.0.0.1/shiftalarm.apk"}""")
        pressCheckUpdate()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "최신 버전입니다. (Ver. 1.0.0)" }
        // An up-to-date result must show no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun noServerSaysTheCheckFailed() {
        // With nothing listening on the port, the connection fails and only the failure toast is
        // expected.
        pressCheckUpdate()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "업데이트 확인에 실패했습니다." }
    }
}
