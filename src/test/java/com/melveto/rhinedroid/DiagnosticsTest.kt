/*
 * Tests log export under Robolectric in three cases: the error screen shown without Vulkan, an
 * export-log message from the page, and DiagnosticFiles on its own. The first two post work that
 * RhineLog finishes on its own thread, so they poll through waitFor rather than asserting at once.
 * An export leads to a save dialog, and the zip sits in cacheDir until the dialog returns. A saved
 * result copies the zip into the chosen document, and both saving and cancelling remove the cached
 * zip.
 */
package com.melveto.rhinedroid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.melveto.rhinedroid.stubs.Host
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /** Runs the main looper until the log's own thread has handed [value] a result. */
    private fun <T> waitFor(value: () -> T?): T {
        // Pending main-thread work runs before each check because RhineLog posts its result there;
        // at 20 ms a try, the wait gives up after roughly five seconds.
        repeat(250) { Host.idle(); value()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun saveDialog(activity: Activity) = waitFor { shadowOf(activity).nextStartedActivityForResult }

    /**
     * single fails if cacheDir holds no zip or more than one, so each export must leave exactly
     * one behind.
     */
    private fun zip(activity: Activity) = activity.cacheDir.listFiles()!!.single { it.name.endsWith(".zip") }

    /**
     * The diagnostics object is what later turns up under ui in diagnostics.json.
     */
    private fun export(id: Int) = """{"type":"export-log","diagnostics":{"route":"settings"},"id":$id}"""

    @Test
    fun withoutVulkanTheErrorScreenExportsTheLogAndReopensTheInterface() {
        val activity = Host.start(vulkan = false).get()
        assertNull(Host.webView(activity))
        val texts = Host.texts(activity)
        assertTrue(texts[0], texts[0].startsWith("Vulkan 渲染器无法启动：设备没有报告 Vulkan 1.1 硬件支持"))
        assertEquals(listOf("重新打开", "导出运行日志"), texts.drop(1))
        Host.click(activity, "导出运行日志")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveDialog(activity).intent.action)
        // The device now reports Vulkan 1.1 (e.g. a driver update): reopening builds the interface.
        Host.vulkan()
        Host.click(activity, "重新打开")
        assertNotNull(Host.webView(activity))
        assertEquals(emptyList<String>(), Host.texts(activity))
    }

    @Test
    fun exportLogZipsTheDiagnosticsAndSavesItWhereTheUserChooses() {
        val activity = Host.start().get()
        Host.post(activity, export(9))
        assertEquals(9, Host.events(activity).last().getInt("id"))
        val dialog = saveDialog(activity)
        assertEquals("application/zip", dialog.intent.type)
        assertTrue(dialog.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("RhineDroid-logs-\\d{8}-\\d{6}\\.zip")))
        Host.post(activity, export(10)) // ignored while the first waits for its dialog
        // These idle rounds give a second dialog time to appear; none does, because the second
        // export was dropped.
        repeat(10) { Host.idle(); Thread.sleep(20) }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        val zip = zip(activity)
        val bytes = zip.readBytes()
        ZipFile(zip).use { archive ->
            val text = { name: String -> archive.getInputStream(archive.getEntry(name)).reader().readText() }
            val diagnostics = JSONObject(text("diagnostics.json"))
            assertEquals("settings", diagnostics.getJSONObject("ui").getString("route"))
            assertTrue(diagnostics.getJSONObject("vulkan").has("surfaceWidth"))
            assertEquals(activity.resources.configuration.orientation, diagnostics.getInt("orientation"))
            assertTrue(diagnostics.getJSONObject("window").has("paddingTop"))
            assertTrue(text("events.jsonl").contains("\"name\":\"log-export\""))
        }

        val document = File(activity.filesDir, "chosen.zip")
        // RESULT_OK with a file URI is the user picking a document; the copy runs off the main
        // thread and reports back through a toast.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        assertEquals("日志已保存，可将 ZIP 文件发回排查", waitFor { ShadowToast.getTextOfLatestToast() })
        assertArrayEquals(bytes, document.readBytes())
        assertFalse(zip.exists())

        Host.post(activity, export(11))
        val again = saveDialog(activity)
        val pending = zip(activity)
        // Cancelling the dialog also removes the waiting zip.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertFalse(pending.exists())
    }

    @Test
    fun eventFilesRotateAtTheirLimitAndZipInTimeOrder() {
        val directory = File(RuntimeEnvironment.getApplication().cacheDir, "logs")
        val files = DiagnosticFiles(directory, limit = 20)
        // Each append writes the text and a newline, 10 bytes here, so with limit 20 the a and b
        // file becomes previous when c arrives and is replaced by c and d when e arrives; only two
        // generations are kept.
        for (c in "abcde") files.append("$c".repeat(9)) // 10 bytes a line: two fit in a file
        assertEquals("ccccccccc\nddddddddd\n", File(directory, "events-previous.jsonl").readText())
        assertEquals("eeeeeeeee\n", File(directory, "events.jsonl").readText())
        // With its newline this line is 21 bytes, larger than a whole file may be, so it is
        // refused instead of rotated.
        assertThrows(IllegalArgumentException::class.java) { files.append("x".repeat(20)) }
        val logcat = File(directory, "logcat.txt").apply { writeText("0123456789".repeat(3)) }
        val output = File(directory, "out.zip")
        files.zip(output, "{}", logcat)
        ZipFile(output).use { zip ->
            assertEquals(
                listOf("diagnostics.json", "events-previous.jsonl", "events.jsonl", "logcat.txt"),
                zip.entries().toList().map { it.name },
            )
            // The 30-byte logcat file comes out as its first 20 bytes, the same size as the limit
            // given to DiagnosticFiles.
            assertEquals("0123456789".repeat(2), zip.getInputStream(zip.getEntry("logcat.txt")).reader().readText())
        }
    }
}
