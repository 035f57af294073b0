package com.melveto.rhinedroid

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import org.json.JSONObject

/** Sends the page's console output to RhineLog, so exported logs hold the page's errors. */
class WebChromeHandler : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        RhineLog.event(
            "web-console",
            JSONObject()
                .put("level", consoleMessage.messageLevel()?.name?.lowercase() ?: "log")
                .put("message", consoleMessage.message().orEmpty())
                .put("source", consoleMessage.sourceId().orEmpty())
                .put("line", consoleMessage.lineNumber()),
        )
        // Handled: WebView does not print the message to logcat a second time.
        return true
    }
}
