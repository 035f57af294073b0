// The host's part of a run under Robolectric, shared by the start command and the tests: what a
// device gives the app before and while MainActivity runs (the Vulkan 1.1 feature, the media
// session's binder, the music library's providers (MusicDevice), the metadata services
// (MetadataServer), the renderer's surface (HostSurfaceView), page messages through the WebView
// glue, the page's resource requests), and what the app sends back to the page.
package com.melveto.rhinedroid.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.FeatureInfo
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import com.melveto.rhinedroid.MainActivity
import com.melveto.rhinedroid.PlaybackService
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

object Host {
    const val ORIGIN = "https://appassets.androidplatform.net"
    private const val EVENT = "window.dispatchEvent(new CustomEvent('rhine-native',{detail:"
    private var service: ServiceController<PlaybackService>? = null

    /** Starts MainActivity as a device with Vulkan 1.1 (or without, when [vulkan] is false) would. */
    fun start(vulkan: Boolean = true): ActivityController<MainActivity> {
        MetadataServer.start()
        val application = RuntimeEnvironment.getApplication()
        // Every device reports some features; Robolectric's list is null while empty, which the
        // platform's (non-null) getSystemAvailableFeatures never returns.
        shadowOf(application.packageManager).addSystemAvailableFeature(FeatureInfo().apply {
            name = "android.hardware.touchscreen"
        })
        if (vulkan) vulkan()
        // Robolectric hands media3 a null binder; the service's own binder is wired instead.
        val component = ComponentName(application, PlaybackService::class.java)
        // media3 keeps session ids process-wide, so the previous run's service is ended first.
        service?.destroy()
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }.get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            component,
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
        )
        MusicDevice.setUp()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also {
            idle()
            // One frame lays the window out (with a paused Choreographer too); then the compositor
            // gives the renderer's SurfaceView its surface at the view's size.
            frames(16)
            surface(it.get())?.let { view -> compositor(view).show(view.width, view.height) }
            idle()
        }
    }

    /** Reports the Vulkan 1.1 hardware feature, as a device with a Vulkan 1.1 driver does. */
    fun vulkan() = shadowOf(RuntimeEnvironment.getApplication().packageManager).addSystemAvailableFeature(
        FeatureInfo().apply {
            name = "android.hardware.vulkan.version"
            version = 0x401000
        },
    )

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (and so Choreographer's frames) for [millis] of the run's clock. */
    fun frames(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    fun surface(activity: Activity): SurfaceView? = surface(activity.window.decorView)

    private fun surface(view: View): SurfaceView? = when (view) {
        is SurfaceView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { surface(view.getChildAt(it)) }
        else -> null
    }

    fun compositor(view: SurfaceView): HostSurfaceView.Compositor = Shadow.extract<HostSurfaceView>(view).compositor

    /**
     * Lets [milliseconds] of device time pass: the clock moves in 10 ms steps, and after each the
     * player's own thread (ExoPlayer's playback looper) runs what fell due by then, as it would on
     * a device while audio plays, and the main looper takes what that thread posted.
     */
    fun pass(milliseconds: Long) = repeat((milliseconds / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        ShadowLooper.getAllLoopers().filter { it.thread.name.startsWith("ExoPlayer") && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        idle()
    }

    fun webView(activity: Activity): WebView? = find(activity.window.decorView)

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** The texts the activity shows outside the WebView (the error screen's message and buttons). */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the view showing [text] (an error screen button) and runs what it posts. */
    fun click(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        idle()
    }

    /** Posts [message] as the page's `RhineHost.postMessage(JSON.stringify(message))`. */
    fun post(activity: Activity, message: String) {
        SupportLibReflectionUtil.post(webView(activity) ?: error("no WebView"), "RhineHost", message)
        idle()
        // The user answers a dialog the message opened (permission, folder picker).
        MusicDevice.answer(activity)
    }

    fun post(activity: Activity, message: JSONObject) = post(activity, message.toString())

    /** Every script the app has evaluated on the WebView, oldest first. */
    fun scripts(view: WebView): List<String> = Shadow.extract<HostWebView>(view).scripts

    /** The details of the rhine-native events the app has sent to the page, oldest first. */
    fun events(activity: Activity): List<JSONObject> = webView(activity)?.let(::scripts).orEmpty()
        .filter { it.startsWith(EVENT) }
        .map { JSONObject(it.removePrefix(EVENT).removeSuffix("}))")) }

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** What the page gets for a GET of [path] on the asset origin (or of a full URL). */
    fun get(activity: Activity, path: String): WebResourceResponse? {
        val view = webView(activity) ?: error("no WebView")
        val url = if (path.startsWith("/")) ORIGIN + path else path
        return shadowOf(view).webViewClient.shouldInterceptRequest(view, request(url))
    }
}
