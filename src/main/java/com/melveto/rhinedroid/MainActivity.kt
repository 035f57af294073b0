/*
 * Hosts the app's web interface in a WebView stacked over a native Vulkan shelf renderer drawn on
 * a SurfaceView, and routes messages between the page, the renderer and NativeMusicHost. onCreate
 * sets up edge-to-edge insets, back handling and the music host; createInterface then builds the
 * renderer once, and createWebView loads bundled assets from the asset-loader origin. A failure at
 * either stage replaces them with an error panel whose retry button runs the same path again. The
 * page reaches native code through the RhineHost web message listener, and native code answers by
 * dispatching 'rhine-native' CustomEvents through send. Lifecycle callbacks forward pause, resume
 * and close to the WebView, renderer, music host and orientation sensor.
 */
package com.melveto.rhinedroid

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.OrientationEventListener
import android.view.SurfaceView
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Root view: the renderer surface sits at index 0, the WebView above it and any error panel on
     * top; the insets listener pads this view.
     */
    private lateinit var container: FrameLayout
    private var webView: WebView? = null
    private var errorView: View? = null
    private var archive: VulkanArchiveRenderer? = null
    /**
     * Set once the message listener is registered; onPageFinished reads it to decide whether to
     * enable the back callback itself.
     */
    private var bridgeAvailable = false
    /**
     * Together with logExport, this allows only one export at a time: preparingLog covers
     * RhineLog.export running, and logExport holds the zip until the save dialog returns.
     */
    private var preparingLog = false
    private var logExport: File? = null
    /**
     * Counts automatic WebView rebuilds after the render process dies; only the first loss
     * rebuilds.
     */
    private var rendererRecoveries = 0
    /**
     * Null means follow orientation, where landscape is immersive; toggleImmersive sets an
     * explicit value that lasts until the next configuration change.
     */
    private var fullscreen: Boolean? = null
    private lateinit var music: NativeMusicHost
    private var sensor: OrientationEventListener? = null

    /**
     * A cancelled picker gives a null uri and nothing happens. Otherwise the read grant is made
     * persistable so the tree stays readable later, then the tree is registered; a failure in
     * either step is logged and toasted.
     */
    private val musicFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri ?: return@registerForActivityResult
        runCatching {
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            LibraryRepository.get(this).addTree(uri)
        }.onFailure {
            RhineLog.error("folder-permission", it)
            Toast.makeText(this, "无法保留文件夹读取权限，请重新选择", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Receives the destination for the zip made by exportLog. logExport is cleared first so a new
     * export can start, and a cancelled picker deletes the temporary zip.
     */
    private val saveLog = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val source = logExport
        logExport = null
        if (source == null) return@registerForActivityResult
        if (uri == null) {
            source.delete()
            return@registerForActivityResult
        }
        RhineLog.save(applicationContext, source, uri) { result ->
            result.exceptionOrNull()?.let { RhineLog.error("log-save", it) }
            // The save finishes asynchronously, so the toast is skipped if the activity was
            // destroyed in the meantime.
            if (!isDestroyed) {
                Toast.makeText(
                    this,
                    if (result.isSuccess) "日志已保存，可将 ZIP 文件发回排查" else "保存失败，请重新导出",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> music.permissionResult(granted) }

    /**
     * Starts disabled and is enabled by the page's ui-state message or by onPageFinished. Back
     * first walks WebView history away from the index page, then hides the keyboard, and only then
     * asks the page.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // With no WebView, for example while the error panel is shown, back simply finishes.
            val view = webView ?: return finish()
            if (Uri.parse(view.url.orEmpty()).path != "/index.html" && view.canGoBack()) {
                view.goBack()
                return
            }
            val visible =
                ViewCompat.getRootWindowInsets(container)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (visible) {
                WindowCompat.getInsetsController(window, container)
                    .hide(WindowInsetsCompat.Type.ime())
                return
            }
            val activity = this@MainActivity
            // evaluateJavascript returns the JSON-encoded result, so a handled back arrives as the
            // string "true"; null or undefined from a missing rhineAndroid finishes the activity.
            view.evaluateJavascript("window.rhineAndroid?.back() === true") { result ->
                if (!activity.isFinishing && result != "true") activity.finish()
            }
        }
    }

    fun toggleImmersive() {
        // With no explicit value, the current state is derived from orientation and inverted: in
        // portrait, null becomes false and then true, so the bars hide.
        fullscreen = !(fullscreen ?: (resources.configuration.orientation == ORIENTATION_LANDSCAPE))
        systemBars()
    }

    fun chooseMusicFolder() = musicFolder.launch(null)

    /**
     * The event's toString is inlined as an object literal, so {"type":"response","id":3} becomes
     * the event detail; nothing runs while the activity is finishing or destroyed.
     */
    fun send(event: JSONObject) {
        if (!isFinishing && !isDestroyed) {
            webView?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('rhine-native',{detail:$event}))",
                null
            )
        }
    }

    private fun systemBars() {
        val controller = WindowCompat.getInsetsController(window, container)
        // Hidden bars can be revealed temporarily by a swipe without leaving immersive mode.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen ?: (resources.configuration.orientation == ORIENTATION_LANDSCAPE)) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // Re-runs the insets listener so the padding matches the new bar visibility.
        ViewCompat.requestApplyInsets(container)
    }

    private fun publishOrientation() {
        val portrait = resources.configuration.orientation != ORIENTATION_LANDSCAPE
        // Exposes orientation as data-orientation on the root element; a new page load loses it,
        // so onPageFinished publishes it again.
        webView?.evaluateJavascript(
            "document.documentElement.dataset.orientation='${if (portrait) "portrait" else "landscape"}'",
            null
        )
    }

    /**
     * Requests the opposite of the current orientation, which then stays locked until rotate is
     * called again.
     */
    fun rotate() {
        requestedOrientation = if (resources.configuration.orientation == ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resetting to null lets the new orientation pick its default bar visibility.
        fullscreen = null
        val info = JSONObject()
            .put("orientation", newConfig.orientation)
            .put("widthDp", newConfig.screenWidthDp)
            .put("heightDp", newConfig.screenHeightDp)
        RhineLog.event("configuration", info)
        systemBars()
        publishOrientation()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes can reveal the bars again, so they are reapplied; the guard skips calls
        // made before container exists.
        if (hasFocus && ::container.isInitialized) systemBars()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; the container padding set below keeps it inside
        // the safe area.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        container = FrameLayout(this).apply { setBackgroundColor(ArchivePalette.color(0.0)) }
        setContentView(container)
        // In immersive mode only the cutout is reserved, because getInsetsIgnoringVisibility would
        // otherwise count the hidden bars. Each side takes the larger of the safe inset and the
        // keyboard inset, so a 48 px bar with a 900 px keyboard pads 900. Padding changes only
        // when a value differs, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            val immersive = fullscreen ?: (resources.configuration.orientation == ORIENTATION_LANDSCAPE)
            val systemTypes =
                if (immersive) 0 else WindowInsetsCompat.Type.systemBars()
            val safe = insets.getInsetsIgnoringVisibility(
                systemTypes or WindowInsetsCompat.Type.displayCutout()
            )
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            val left = max(safe.left, keyboard.left)
            val top = max(safe.top, keyboard.top)
            val right = max(safe.right, keyboard.right)
            val bottom = max(safe.bottom, keyboard.bottom)
            if (view.paddingLeft != left || view.paddingTop != top ||
                view.paddingRight != right || view.paddingBottom != bottom
            ) {
                view.setPadding(left, top, right, bottom)
            }
            insets
        }
        onBackPressedDispatcher.addCallback(this, backCallback)
        // The permission launched is whichever one LibraryRepository reports.
        music = NativeMusicHost(
            activity = this,
            send = ::send,
            requestPermission = { permission.launch(LibraryRepository.get(this).permission()) },
            rotate = ::rotate,
        )
        systemBars()
        // Enabled in onResume and disabled in onPause and onDestroy.
        sensor = OrientationSensor(this)
        createInterface()
    }

    private fun createInterface() {
        // A retry removes the old error panel first. The renderer is built only when absent, so a
        // retry with a working renderer rebuilds just the WebView.
        errorView?.let(container::removeView)
        errorView = null
        if (archive == null) {
            val surface = SurfaceView(this)
            // Index 0 keeps the surface beneath the WebView and the error panel.
            container.addView(surface, 0, FrameLayout.LayoutParams(-1, -1))
            try {
                archive = VulkanArchiveRenderer(
                    context = this,
                    surface = surface,
                    send = ::send,
                    background = container::setBackgroundColor,
                )
                archive?.resume()
                Log.i("RhineVulkan", "Native shelf backend: VULKAN; hardware instancing enabled")
            } catch (error: Throwable) {
                // Only RuntimeException and LinkageError, which covers native library load
                // failures, become an error panel; any other Throwable is rethrown.
                if (error !is RuntimeException && error !is LinkageError) throw error
                // A renderer whose resume failed is closed, so reopening builds a new one.
                archive?.close()
                archive = null
                container.removeView(surface)
                Log.e("RhineVulkan", "Vulkan initialization failed", error)
                showError(
                    "Vulkan 渲染器无法启动：" + (error.message ?: error.javaClass.simpleName) +
                            "。需要 Vulkan 1.1 硬件及可用的厂商驱动。"
                )
                return
            }
        }
        createWebView()
    }

    private fun createWebView() {
        // Back stays disabled until the page reports its state or finishes loading.
        backCallback.isEnabled = false
        // Every path under the origin is served from the APK assets.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        val view = WebView(this).apply {
            webView = this
            container.addView(this, FrameLayout.LayoutParams(-1, -1))
            // Remote debugging of page content is on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
            setBackgroundColor(Color.TRANSPARENT)
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                // File and content access stay off; local content arrives only through the
                // intercepted requests below.
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = true
                setSupportMultipleWindows(false)
            }
        }
        bridgeAvailable = false
        // Without the listener the page cannot reach native code, so the WebView is dropped and
        // the error shown.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            releaseWebView()
            showError("此 WebView 版本不支持音乐控制。请更新 Android System WebView 后重新打开。")
            return
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            bridgeAvailable = true
            WebViewCompat.addWebMessageListener(
                view,
                "RhineHost",
                setOf(ORIGIN)
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame ||
                    sourceOrigin.toString().trimEnd('/') != ORIGIN
                ) return@addWebMessageListener
                val text = message.data ?: return@addWebMessageListener
                if (text.length > 512 * 1024) return@addWebMessageListener
                val payload = runCatching { JSONObject(text) }.getOrNull() ?: return@addWebMessageListener
                // The page reports whether it handles back and its theme. Night selects palette
                // value 1.0 only when there is no renderer, since the renderer sets the background
                // through its own callback; night also turns off light bar icons.
                if (payload.optString("type") == "ui-state") {
                    backCallback.isEnabled = payload.optBoolean("canGoBack")
                    val night = payload.optString("theme") == "night"
                    if (archive == null) {
                        container.setBackgroundColor(ArchivePalette.color(if (night) 1.0 else 0.0))
                    }
                    WindowCompat.getInsetsController(window, container).apply {
                        isAppearanceLightStatusBars = !night
                        isAppearanceLightNavigationBars = !night
                    }
                    return@addWebMessageListener
                }
                // The response is sent immediately with the request id; the export itself
                // continues asynchronously.
                if (payload.optString("type") == "export-log") {
                    exportLog(payload.optJSONObject("diagnostics") ?: JSONObject())
                    send(JSONObject().put("type", "response").put("id", payload.optInt("id")))
                    return@addWebMessageListener
                }
                // Scene commands get a response with the same id (optInt gives 0 when it is
                // missing), plus an error message if the renderer is absent or the command throws.
                if (payload.optString("type").startsWith("scene-")) {
                    val response = JSONObject()
                        .put("type", "response")
                        .put("id", payload.optInt("id"))
                    try {
                        (archive ?: throw IllegalStateException("Vulkan 渲染器不可用"))
                            .command(payload)
                    } catch (error: Exception) {
                        RhineLog.error("scene-command", error)
                        response.put("error", error.message ?: "Vulkan 场景操作失败")
                    }
                    send(response)
                    return@addWebMessageListener
                }
                // Every other message type goes to the music host.
                music.command(payload)
            }
        }
        view.webChromeClient = WebChromeHandler()
        view.webViewClient = object : WebViewClientCompat() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse {
                // Non-local requests get a 404. The music host may serve a path first, then the
                // bundled assets, and anything left gets a 404.
                if (!isLocal(request.url)) return missing()
                return music.resource(request.url.path.orEmpty())
                    ?: loader.shouldInterceptRequest(request.url)
                    ?: missing()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Local navigation stays in the WebView; main-frame https links open in another
                // app, a failed launch is ignored, and all other navigations are blocked.
                if (isLocal(request.url)) return false
                if (request.isForMainFrame && request.url.scheme == "https") {
                    runCatching {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, request.url)
                        )
                    }
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // A new page has lost the orientation attribute, so it is published on each load.
                publishOrientation()
                // The shared page owns route-aware back callbacks after its UI boots.
                if (!bridgeAvailable ||
                    Uri.parse(url).path != "/index.html"
                ) backCallback.isEnabled = true
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Returning true keeps the app process alive after the render process dies. The
                // dead WebView is released first; the post-increment lets only the first loss (0 <
                // 1) rebuild it, and any later loss shows the error panel.
                RhineLog.event(
                    "web-process-gone",
                    JSONObject().put("crashed", detail.didCrash())
                )
                releaseWebView()
                if (!isFinishing && rendererRecoveries++ < 1) {
                    createWebView()
                } else {
                    showError("图形进程已停止。请更新 Android System WebView，或重试打开界面。")
                }
                return true
            }
        }
        // The query tells the page which renderer it runs with; the version value is URL-encoded.
        view.loadUrl("$ORIGIN/index.html?renderer=vulkan&version=" + Uri.encode("0.4.8"))
    }

    /**
     * Draws the panel over whatever remains and replaces any earlier panel. Retry releases the
     * WebView and calls createInterface, which removes the panel and rebuilds the renderer if it
     * is null.
     */
    private fun showError(message: String) {
        RhineLog.event("interface-error", JSONObject().put("message", message))
        backCallback.isEnabled = false
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply {
                text = message
                textSize = 18f
            })
            addView(Button(context).apply {
                text = "重新打开"
                setOnClickListener {
                    releaseWebView()
                    createInterface()
                }
            })
            addView(Button(context).apply {
                text = "导出运行日志"
                // No page is available to supply UI diagnostics, so an empty object is sent.
                setOnClickListener { exportLog(JSONObject()) }
            })
        }
        errorView?.let(container::removeView)
        errorView = content
        content.setBackgroundColor(Color.rgb(232, 229, 225))
        container.addView(content, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Clears the field before destroying the view, so send and lifecycle calls stop reaching it;
     * does nothing when no WebView exists.
     */
    private fun releaseWebView() {
        val view = webView ?: return
        webView = null
        backCallback.isEnabled = false
        container.removeView(view)
        view.destroy()
    }

    /**
     * Returns early while an export is running or a zip is waiting for its destination. The
     * diagnostics combine the page's UI state, a renderer snapshot, orientation and the
     * container's size and padding.
     */
    private fun exportLog(ui: JSONObject) {
        if (preparingLog || logExport != null) return
        preparingLog = true
        val window = JSONObject()
            .put("width", container.width)
            .put("height", container.height)
            .put("paddingTop", container.paddingTop)
            .put("paddingBottom", container.paddingBottom)
        val diagnostics = JSONObject()
            .put("ui", ui)
            .put("vulkan", archive?.snapshot())
            .put("orientation", resources.configuration.orientation)
            .put("window", window)
        RhineLog.event("log-export")
        RhineLog.export(applicationContext, diagnostics) { result ->
            preparingLog = false
            // If the activity was destroyed, the zip is deleted. Otherwise it waits in logExport
            // while the save dialog opens with a yyyyMMdd-HHmmss name; the US locale keeps the
            // digits ASCII.
            result.onSuccess { zip ->
                if (isDestroyed) {
                    zip.delete()
                    return@onSuccess
                }
                logExport = zip
                runCatching {
                    val name = "RhineDroid-logs-" +
                            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) +
                            ".zip"
                    saveLog.launch(name)
                }.onFailure {
                    // If the dialog cannot launch, the zip is dropped and the export state cleared
                    // so a retry can run.
                    logExport = null
                    zip.delete()
                    RhineLog.error("log-save-dialog", it)
                    Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_LONG).show()
                }
            }
            result.exceptionOrNull()?.let {
                RhineLog.error("log-export", it)
                if (!isDestroyed) {
                    Toast.makeText(this, "日志导出失败，请重试", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onPause() {
        RhineLog.event("activity-pause")
        // The page is told to suspend before the WebView, renderer, music host and sensor pause.
        webView?.evaluateJavascript("window.rhineAndroid?.suspend()", null)
        webView?.onPause()
        archive?.pause()
        music.pause()
        sensor?.disable()
        super.onPause()
    }

    /**
     * Components resume in reverse order, the bars are reapplied, and the page hears resume last,
     * once everything is running again.
     */
    override fun onResume() {
        super.onResume()
        RhineLog.event("activity-resume")
        webView?.onResume()
        archive?.resume()
        music.resume()
        sensor?.enable()
        systemBars()
        webView?.evaluateJavascript("window.rhineAndroid?.resume()", null)
    }

    override fun onDestroy() {
        // The sensor, music host and WebView are closed before the renderer; archive is nulled
        // once closed.
        sensor?.disable()
        music.close()
        releaseWebView()
        archive?.close()
        archive = null
        super.onDestroy()
    }

    companion object {
        /**
         * The WebViewAssetLoader default domain; isLocal accepts only https, this host and no
         * explicit port.
         */
        private const val ORIGIN = "https://appassets.androidplatform.net"

        private fun isLocal(uri: Uri) = uri.scheme == "https" &&
                uri.host == "appassets.androidplatform.net" &&
                uri.port == -1

        /**
         * A plain-text 404 used for every request the page may not load.
         */
        private fun missing() = WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            emptyMap(),
            "Not Found".byteInputStream()
        )
    }
}
