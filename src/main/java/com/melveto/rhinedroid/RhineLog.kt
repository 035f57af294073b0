package com.melveto.rhinedroid

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONObject

/** The app's event log: JSON lines in files/logs, mirrored to logcat, exported as one zip. */
object RhineLog {
    private const val TAG = "RhineDroid"
    private const val LOGCAT_LINES = 5_000
    /**
     * One thread, so a save always runs after the export it follows, and exports never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Volatile so the log thread and other callers see the files set by init.
     */
    @Volatile private var files: DiagnosticFiles? = null

    /** Called once by RhineApplication; events logged before it only reach logcat. */
    fun init(directory: File) {
        files = DiagnosticFiles(directory)
    }

    fun event(name: String, data: JSONObject = JSONObject()) {
        Log.i(TAG, "$name $data")
        write(JSONObject().put("time", Instant.now().toString()).put("level", "info").put("name", name).put("data", data))
    }

    fun error(name: String, error: Throwable) {
        Log.e(TAG, name, error)
        val data = JSONObject().put("class", error.javaClass.name).put("message", error.message ?: JSONObject.NULL)
        write(JSONObject().put("time", Instant.now().toString()).put("level", "error").put("name", name).put("data", data))
    }

    /**
     * Builds the zip on the log's own thread; done gets it on the main thread. The diagnostics
     * are turned into text first, so later changes by the caller do not reach the archive.
     */
    fun export(context: Context, diagnostics: JSONObject, done: (Result<File>) -> Unit) {
        val text = diagnostics.toString(2)
        // Before init there is nothing to zip; done is then never called.
        val target = files ?: return
        executor.execute {
            val result = runCatching {
                val logcat = File(context.cacheDir, "logcat.txt")
                // Devices that refuse the dump, and hosts without logcat, give no logcat file.
                if (!runCatching { dump(logcat) }.getOrDefault(false)) logcat.delete()
                // The millisecond time keeps repeated exports from sharing a file name.
                val output = File(context.cacheDir, "RhineDroid-logs-${System.currentTimeMillis()}.zip")
                try {
                    // Held so no append rotates the event files while they are read.
                    synchronized(lock) { target.zip(output, text, logcat) }
                } catch (error: Exception) {
                    output.delete()
                    throw error
                } finally {
                    // The logcat copy is removed whether the zip succeeded or failed.
                    logcat.delete()
                }
                output
            }
            // Success and failure both reach done on the main thread.
            main.post { done(result) }
        }
    }

    /** Copies the exported zip into the chosen document; the zip is deleted whether or not that worked. */
    fun save(context: Context, source: File, target: Uri, done: (Result<Unit>) -> Unit) {
        executor.execute {
            val result = runCatching {
                // A null stream from the resolver is turned into a failure result.
                val output = context.contentResolver.openOutputStream(target) ?: throw IOException("无法写入 $target")
                output.use { stream -> source.inputStream().use { it.copyTo(stream) } }
                Unit
            }
            // Runs after the copy whatever its result, so a failed save leaves no zip behind.
            source.delete()
            main.post { done(result) }
        }
    }

    private fun write(line: JSONObject) {
        val target = files ?: return
        // Logging never fails its caller: a full disk or an oversized line only reaches logcat.
        try {
            synchronized(lock) { target.append(line.toString()) }
        } catch (error: Exception) {
            Log.w(TAG, "Cannot write diagnostics", error)
        }
    }

    private fun dump(target: File): Boolean {
        // -d dumps the buffer and exits; -t keeps only the last 5000 lines.
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", LOGCAT_LINES.toString()))
        try {
            // logcat reads no input; closing stdin lets it end cleanly.
            process.outputStream.close()
            process.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            // Counts as a dump only with exit code 0 and a non-empty file.
            return process.waitFor() == 0 && target.length() > 0
        } finally {
            // Also kills the process if copying failed midway.
            process.destroy()
        }
    }
}
