// Stand-in for the WebView provider's support-library glue, which a device's WebView APK ships and
// Robolectric's WebView lacks. androidx.webkit loads it by name through WebView's class loader and
// calls createWebViewProviderFactory(); it reports the web message listener feature and keeps each
// listener a WebView registers, so a run can post page messages as the page's script would.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable

class SupportLibReflectionUtil {
    /** A listener as registered: its script object name, origin rules and androidx's handler. */
    class Listener(val name: String, val origins: List<String>, val handler: InvocationHandler)

    companion object {
        private val listeners = WeakHashMap<WebView, MutableList<Listener>>()

        @JvmStatic
        fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, args ->
            when (method.name) {
                "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER")
                "createWebView" -> provider(args[0] as WebView)
                else -> null
            }
        }

        /**
         * Calls other than addWebMessageListener are ignored, so removal keeps the listener,
         * unlike WebView.
         */
        private fun provider(view: WebView) = InvocationHandler { _, method, args ->
            if (method.name == "addWebMessageListener") {
                @Suppress("UNCHECKED_CAST")
                val rules = (args[1] as Array<String>).toList()
                listeners.getOrPut(view) { mutableListOf() }
                    .add(Listener(args[0] as String, rules, args[2] as InvocationHandler))
            }
            null
        }

        fun listeners(view: WebView): List<Listener> = listeners[view].orEmpty()

        /**
         * Delivers [text] to the listener named [name] as the page's `name.postMessage(text)` would,
         * when [origin] matches one of its rules, as the WebView only injects the object there.
         */
        fun post(
            view: WebView,
            name: String,
            text: String,
            origin: String = "https://appassets.androidplatform.net",
            mainFrame: Boolean = true,
        ) {
            val message = InvocationHandler { _, method, _ ->
                when (method.name) {
                    "getData" -> text
                    "getPorts" -> arrayOfNulls<InvocationHandler>(0)
                    "getSupportedFeatures" -> arrayOf<String>()
                    else -> null
                }
            }
            var peer: Any? = null
            val reply = InvocationHandler { _, method, args ->
                when (method.name) {
                    "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                    else -> null
                }
            }
            // Rules match only as exact strings here, unlike WebView, which also honors wildcard
            // rules like "*".
            listeners(view).filter { it.name == name && origin in it.origins }.forEach { listener ->
                val target = Class.forName(
                    "org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface",
                    false,
                    view.javaClass.classLoader,
                ).methods.first { it.name == "onPostMessage" }
                listener.handler.invoke(null, target, arrayOf(view, message, Uri.parse(origin), mainFrame, reply))
            }
        }
    }
}
