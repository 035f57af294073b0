package com.melveto.rhinedroid

import com.melveto.rhinedroid.stubs.Host
import org.json.JSONObject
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

    @Test
    fun aPageMessageThroughTheGlueGetsItsResponse() {
        val activity = Host.start().get()
        Host.post(activity, JSONObject().put("type", "scene-status").put("id", 7))
        val response = Host.events(activity).single { it.optString("type") == "response" }
        assertEquals(7, response.getInt("id"))
        assertTrue(!response.has("error"))
    }
}
