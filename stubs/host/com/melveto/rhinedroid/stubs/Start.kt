// The start command: runs MainActivity under Robolectric (the host here) with the stand-ins in
// place, posts each page message of a file in order, and prints what the app sends back.
// It also plays the device and the user: the save dialog (-Dsave=FILE), the back key (a line
// "back"), a device without Vulkan 1.1 (-Dvulkan=false) and taps on the error screen ("click TEXT").
// mvn -q test -Dtest=Start -Dmessages=FILE (README). Not part of the test run.
package com.melveto.rhinedroid.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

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
        val activity = Host.start(vulkan = System.getProperty("vulkan") != "false").get()
        val shadow = shadowOf(activity)
        var printed = 0
        var toasts = 0
        // What the device and the user do of their own after a line: the activities the app
        // started are listed, the save dialog is answered with -Dsave=FILE (else cancelled), and
        // the toasts shown are printed. True when anything of the kind happened.
        fun device(): Boolean {
            var seen = false
            generateSequence { shadow.nextStartedActivity }.toList().asReversed().forEach { println("started: $it"); seen = true }
            val dialog = shadow.peekNextStartedActivityForResult()
            if (dialog?.intent?.action == Intent.ACTION_CREATE_DOCUMENT) {
                shadow.nextStartedActivityForResult
                val save = System.getProperty("save")?.takeIf(String::isNotEmpty)?.let { File(it).absoluteFile }
                shadow.callOnActivityResult(dialog.requestCode, if (save != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                    save?.let { Intent().setData(Uri.fromFile(it)) })
            }
            if (ShadowToast.shownToastCount() > toasts) {
                println("toast: " + ShadowToast.getTextOfLatestToast())
                toasts = ShadowToast.shownToastCount()
                seen = true
            }
            return seen
        }
        // Background work (scans, lookups) posts back to the main looper, so the run waits until
        // no new event has come for a while, its clock keeping pace with the wall clock (at most
        // 5 s of it, as an animation may go on, unless a lookup is still running).
        // A metadata lookup spaces its requests by SystemClock, which moves only as the run moves it,
        // so while one runs the clock goes on with the run.
        fun looking() = Host.webView(activity)?.let { Host.get(activity, "/native/library") }?.data?.readBytes()?.decodeToString()?.let(::JSONObject)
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
                if (events.size > printed || looking || device()) quiet = 0 else quiet++
                events.drop(printed).forEach { println("event: $it") }
                printed = events.size
            }
        }
        fun screen() = println("screen: " + (Host.webView(activity)?.let { shadowOf(it).lastLoadedUrl } ?: Host.texts(activity).joinToString(" | ")))
        screen()
        drain()
        file.readLines().map(String::trim).filter(String::isNotEmpty).forEach { line ->
            if (line.startsWith("wait ")) {
                // "wait N": N ms of device time pass, at the pace of a device's clock, so playback
                // moves on and the visible interface gets its player events.
                println(line)
                repeat(line.removePrefix("wait ").trim().toInt() / 10) { Host.pass(10); Thread.sleep(10) }
            } else if (line == "back") {
                // The device's back key; the page's answer to a script it asks is not played.
                val scripts = Host.webView(activity)?.let(Host::scripts)?.size ?: 0
                println("back")
                activity.onBackPressedDispatcher.onBackPressed()
                Host.webView(activity)?.let(Host::scripts)?.drop(scripts)?.forEach { println("script: $it") }
                println("finishing: ${activity.isFinishing}")
            } else if (line.startsWith("click ")) {
                println(line)
                Host.click(activity, line.removePrefix("click "))
                screen()
            } else if (line.startsWith("/")) {
                val response = Host.get(activity, line)
                val body = response?.data?.readBytes()
                println("get $line: " + when {
                    response == null -> "nothing"
                    response.mimeType == null || body == null -> "status ${response.statusCode}, no content"
                    response.mimeType.startsWith("image/") -> "${response.mimeType}, ${body.size} bytes"
                    else -> "${response.mimeType} " + body.decodeToString()
                })
            } else {
                println("post: $line")
                Host.post(activity, line)
            }
            drain()
        }
    }
}
