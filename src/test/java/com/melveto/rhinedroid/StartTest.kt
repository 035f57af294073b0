/*
 * Starts the activity and checks two things. The WebView must load index.html from the asset
 * origin, with the renderer and version in the query. The asset handler must serve that page as
 * HTML containing the RhineHost.postMessage bridge call.
 */
package com.melveto.rhinedroid

import com.melveto.rhinedroid.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsThePageServedFromTheAssets() {
        val activity = Host.start().get()
        val view = Host.webView(activity)!!
        assertEquals(
            "https://appassets.androidplatform.net/index.html?renderer=vulkan&version=0.4.8",
            shadowOf(view).lastLoadedUrl,
        )
        val page = Host.get(activity, "/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("RhineHost.postMessage"))
    }
}
