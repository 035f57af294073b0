// The start command: runs MainActivity under Robolectric (the host here) with the stand-ins in
// place, posts each page message of a file in order, and prints what the app sends back.
// mvn -q test -Dtest=Start -Dmessages=FILE (README). Not part of the test run.
package com.melveto.rhinedroid.stubs

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val file = File(System.getProperty("messages") ?: error("-Dmessages=FILE is needed"))
        // Frames come as the run's clock advances (a paused Choreographer), so an endless animation
        // (the intro, idle drift) cannot hold the main looper; HostDisplay delivers them.
        ShadowChoreographer.setPaused(true)
        // -Doutputs=2:Speaker,9:USB DAC gives the device those audio outputs (id:product name).
        System.getProperty("outputs")?.let { AudioOutputs.set(AudioOutputs.parse(it)) }
        val activity = Host.start().get()
        var printed = 0
        // Background work (scans, lookups) posts back to the main looper, so the run waits until
        // no new event has come for a while, its clock keeping pace with the wall clock (at most
        // 5 s of it, as an animation may go on, unless a lookup is still running).
        // A metadata lookup spaces its requests by SystemClock, which moves only as the run moves it,
        // so while one runs the clock goes on with the run.
        fun looking() = Host.get(activity, "/native/library")?.data?.readBytes()?.decodeToString()?.let(::JSONObject)
            ?.let { library -> listOf("enrich", "credits", "introductions").any { library.optJSONObject(it)?.optBoolean("running") == true } } == true
        fun drain() {
            var quiet = 0
            var rounds = 0
            while (quiet < 6) {
                val looking = looking()
                if (!looking && rounds++ >= 100) break
                Host.frames(if (looking) 100 else 50)
                Thread.sleep(50)
                val events = Host.events(activity)
                if (events.size > printed || looking) quiet = 0 else quiet++
                events.drop(printed).forEach { println("event: $it") }
                printed = events.size
            }
        }
        val view = Host.webView(activity)
        println("screen: " + (view?.let { shadowOf(it).lastLoadedUrl } ?: Host.texts(activity).joinToString(" | ")))
        drain()
        file.readLines().map(String::trim).filter(String::isNotEmpty).forEach { line ->
            if (line.startsWith("wait ")) {
                // "wait N": N ms of device time pass, at the pace of a device's clock, so playback
                // moves on and the visible interface gets its player events.
                println(line)
                repeat(line.removePrefix("wait ").trim().toInt() / 10) { Host.pass(10); Thread.sleep(10) }
            } else if (line.startsWith("/")) {
                val response = Host.get(activity, line)
                val body = response?.data?.readBytes()
                println("get $line: " + when {
                    response == null -> "nothing"
                    response.mimeType.startsWith("image/") -> "${response.mimeType}, ${body?.size} bytes"
                    else -> "${response.mimeType} " + body?.decodeToString()
                })
            } else {
                println("post: $line")
                Host.post(activity, line)
            }
            drain()
        }
    }

}
