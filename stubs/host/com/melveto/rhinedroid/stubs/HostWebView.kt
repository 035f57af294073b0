// Stand-in for the host device's WebView parts that Robolectric's ShadowWebView lacks: the WebView
// class loader, through which androidx.webkit finds the provider glue (SupportLibReflectionUtil),
// and a record of every script the app evaluates, since the page's events arrive that way.
package com.melveto.rhinedroid.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = HostWebView::class.java.classLoader!!
    }
}
