/*
 * Drives the main activity under Robolectric and checks how it reacts to JSON messages posted
 * through the Host helper, to back presses, WebView client callbacks, accelerometer readings and
 * configuration changes. Each test starts its own activity with Host.start, so no state carries
 * over between tests. The WebView is fetched again after any step that may replace it. Effects are
 * read back through Robolectric shadows: the back dispatcher's callbacks, the insets controller's
 * bar appearance, started intents, the scripts Host.scripts reports and the event log under
 * filesDir.
 */
package com.melveto.rhinedroid

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.Settings
import android.webkit.RenderProcessGoneDetail
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat.Type
import com.melveto.rhinedroid.stubs.Host
import com.melveto.rhinedroid.stubs.Keyboard
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Builds a message that has only a type and a fixed id; msg("fullscreen") gives
     * {"type":"fullscreen","id":5}. It is used for message kinds that carry no other fields.
     */
    private fun msg(type: String) = """{"type":"$type","id":5}"""

    @Test
    fun uiStateSwitchesBackHandlingAndSystemBars() {
        val activity = Host.start().get()
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        val back = activity.onBackPressedDispatcher
        // A fresh activity has no enabled back callback, so back goes to the system until a
        // ui-state message says the page can go back.
        assertFalse(back.hasEnabledCallbacks())
        // canGoBack true enables the callback, and the night theme leaves neither the status bar
        // nor the navigation bar in light appearance.
        Host.post(activity, """{"type":"ui-state","canGoBack":true,"theme":"night"}""")
        assertTrue(back.hasEnabledCallbacks())
        assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
        // The day message must undo both effects: the callback is disabled and both bars switch to
        // light appearance.
        Host.post(activity, """{"type":"ui-state","canGoBack":false,"theme":"day"}""")
        assertFalse(back.hasEnabledCallbacks())
        assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
    }

    @Test
    fun backClosesTheKeyboardThenAsksThePageThenUsesHistory() {
        val activity = Host.start().get()
        val view = Host.webView(activity)!!
        val back = activity.onBackPressedDispatcher
        Host.post(activity, """{"type":"ui-state","canGoBack":true,"theme":"day"}""")
        // Counts the evaluated scripts that call the page's back hook, so the asserts can tell
        // when a press was handed to the page.
        val asks = { Host.scripts(view).count { it.contains("rhineAndroid?.back()") } }
        Keyboard.show(activity)
        // With the keyboard open, back only closes it, and no script reaches the page.
        back.onBackPressed()
        assertEquals(0, asks())
        Keyboard.show(activity, open = false)
        shadowOf(view).setCanGoBack(true) // index.html skips history: the page decides
        back.onBackPressed()
        // The page answers through the evaluateJavascript callback. "true" means it handled back,
        // so the activity keeps running.
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        back.onBackPressed()
        // "false" means the page had nothing to close, so the activity finishes even though the
        // WebView reports history.
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
        assertEquals(2, asks())
        // Away from index.html, back uses WebView history: goBack runs once and the page is not
        // asked again, so the count stays at 2.
        view.loadUrl(Host.ORIGIN + "/licenses.html")
        back.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertEquals(2, asks())
    }

    @Test
    fun fullscreenRotationConfigurationAndAppSettings() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // Registers a shadow accelerometer so the activity's orientation handling has a sensor
        // whose listeners the test can feed.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val controller = Host.start()
        val activity = controller.get()
        val statusBars = { ViewCompat.getRootWindowInsets(activity.window.decorView)!!.isVisible(Type.statusBars()) }
        assertTrue(statusBars())
        // fullscreen toggles: the first post hides the status bars and the second shows them
        // again.
        Host.post(activity, msg("fullscreen"))
        assertFalse(statusBars())
        Host.post(activity, msg("fullscreen"))
        assertTrue(statusBars())

        // orientation forces landscape, and the lock holds while the accelerometer still reads
        // upright.
        Host.post(activity, msg("orientation"))
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val held = { x: Float, y: Float ->
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())
        }
        held(0f, 9.8f) // still upright
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // With gravity along x (9.8, 0) the device is held sideways, matching the forced
        // landscape, so the request returns to unspecified.
        held(9.8f, 0f) // now sideways
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        // Simulates a rotation to an 800x400 dp landscape configuration. Host.idle lets posted
        // work run before the page script and the log are checked.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = 800; screenHeightDp = 400
        })
        Host.idle()
        assertTrue(Host.scripts(Host.webView(activity)!!).last().endsWith("dataset.orientation='landscape'"))
        // events.jsonl holds one JSON object per line. The last "configuration" entry must carry
        // the landscape constant in its data.
        val log = File(activity.filesDir, "logs/events.jsonl").readLines().map(::JSONObject)
        val change = log.last { it.getString("name") == "configuration" }.getJSONObject("data")
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, change.getInt("orientation"))
        assertFalse(statusBars()) // landscape is immersive by default

        // app-settings opens this app's details screen in system settings, addressed by a package:
        // URI.
        Host.post(activity, msg("app-settings"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.melveto.rhinedroid"), settings.data)
    }

    @Test
    fun requestsAndLinksStayOnTheAssetHost() {
        val activity = Host.start().get()
        val view = Host.webView(activity)!!
        val client = shadowOf(view).webViewClient
        // A bare path resolves against the asset origin and is served with status 200.
        assertEquals(200, Host.get(activity, "/native/library")!!.statusCode)
        // Another host, plain http or an explicit :443 port each get 404, so a URL equivalent to
        // the origin but written differently is not served.
        for (url in listOf(
            "https://example.org/native/library", "http://appassets.androidplatform.net/native/library",
            "https://appassets.androidplatform.net:443/native/library",
        )) assertEquals(url, 404, Host.get(activity, url)!!.statusCode)

        // Pages on the origin load in the WebView (false). Any other URL is overridden (true).
        assertFalse(client.shouldOverrideUrlLoading(view, Host.request(Host.ORIGIN + "/licenses.html")))
        assertTrue(client.shouldOverrideUrlLoading(view, Host.request("http://example.org/")))
        // A subframe navigation elsewhere is blocked without starting anything, as the null next
        // activity shows.
        assertTrue(client.shouldOverrideUrlLoading(view, Host.request("https://example.org/a", mainFrame = false)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A main-frame link elsewhere is opened by an ACTION_VIEW intent for the same URL.
        assertTrue(client.shouldOverrideUrlLoading(view, Host.request("https://example.org/a")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.org/a"), opened.action to opened.data)

        // Finishing index.html disables the back callback even with a query string, while another
        // asset page enables it.
        client.onPageFinished(view, Host.ORIGIN + "/index.html?renderer=vulkan")
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        client.onPageFinished(view, Host.ORIGIN + "/licenses.html")
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun aLostRenderProcessRebuildsTheWebViewOnceThenShowsTheErrorScreen() {
        val activity = Host.start().get()
        // Reports a crash with exit priority 0. The client returns true both times, so the
        // renderer loss is handled by the app.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        val first = Host.webView(activity)!!
        // The first loss swaps in a new WebView that reloads index.html, and the old one is
        // destroyed.
        assertTrue(shadowOf(first).webViewClient.onRenderProcessGone(first, gone))
        val second = Host.webView(activity)!!
        assertNotSame(first, second)
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertTrue(shadowOf(second).lastLoadedUrl.startsWith(Host.ORIGIN + "/index.html"))
        // A second loss leaves no WebView, and the first text view shows the error message.
        assertTrue(shadowOf(second).webViewClient.onRenderProcessGone(second, gone))
        assertNull(Host.webView(activity))
        assertTrue(Host.texts(activity).first().startsWith("图形进程已停止"))
    }
}
