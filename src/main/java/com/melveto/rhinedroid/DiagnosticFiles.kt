/*
 * Keeps a size-capped event log with one rotated predecessor and zips it together with a
 * diagnostics string and a logcat file. append renames events.jsonl to events-previous.jsonl
 * before any write that would push it past limit bytes. zip copies at most the last limit bytes of
 * each file.
 */
package com.melveto.rhinedroid

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DiagnosticFiles(val directory: File, private val limit: Int = 262_144) {
    init { directory.mkdirs() }

    fun append(line: String) {
        val bytes = (line + "\n").toByteArray()
        require(bytes.size <= limit)
        val current = File(directory, "events.jsonl")
        // Example: with limit 262144, a 262000-byte file plus a 200-byte line rotates first, so
        // the new line starts a fresh file.
        if (current.length() + bytes.size > limit) {
            val previous = File(directory, "events-previous.jsonl")
            previous.delete()
            check(current.renameTo(previous)) { "Cannot rotate diagnostics" }
        }
        current.appendBytes(bytes)
    }

    fun zip(output: File, diagnostics: String, logcat: File) {
        ZipOutputStream(output.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("diagnostics.json"))
            zip.write(diagnostics.toByteArray())
            zip.closeEntry()
            // Missing files are skipped, and the older log goes in before the current one.
            listOf(File(directory, "events-previous.jsonl"), File(directory, "events.jsonl"), logcat).filter(File::isFile).forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { input ->
                    // Keep only the last `limit` bytes of each file.
                    val start = file.length() - limit
                    if (start > 0L) input.skip(start)
                    input.copyTo(zip)
                }
                zip.closeEntry()
            }
        }
    }
}
