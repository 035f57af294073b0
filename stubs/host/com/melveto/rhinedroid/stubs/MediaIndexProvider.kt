// Stands in for the device's media index (MediaStore's provider, authority "media"): answers
// audio queries from an index file with the columns and selection asked for, opens the indexed
// audio files and the albums' art, and maps a folder document to its indexed audio (get_media_uri).
package com.melveto.rhinedroid.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject
import org.robolectric.shadows.ShadowContentResolver

/**
 * The index file is JSON: {"audio":[{"path":FILE, "_id":N, …MediaStore.Audio.Media columns}],
 * "albumart":{"ALBUM_ID":FILE}, "refuse":[columns this device's index lacks]}, paths relative to
 * the file. Entries without "_id" are files the index has not taken in (they only carry tags).
 */
class MediaIndexProvider : ContentProvider() {
    @Volatile var index: File? = null
    /** While held, queries wait (still honouring cancellation), as on a device with a large index. */
    @Volatile var held = false

    private val known = listOf("_id", "_data", "_display_name", "_size", "mime_type", "date_modified",
        "title", "artist", "album", "album_id", "album_artist", "composer", "duration", "track", "year",
        "genre", "bitrate", "disc_number")

    override fun onCreate() = true

    private fun read(): JSONObject = index?.takeIf(File::isFile)?.let { JSONObject(it.readText()) } ?: JSONObject()

    /** The entries the index holds (those with an _id). */
    fun entries(): List<JSONObject> = read().optJSONArray("audio").let { audio ->
        (0 until (audio?.length() ?: 0)).map { audio!!.getJSONObject(it) }.filter { it.has("_id") }
    }

    fun file(entry: JSONObject) = File(index!!.parentFile, entry.getString("path"))

    private fun columns(): List<String> {
        val refused = read().optJSONArray("refuse")
        return known - (0 until (refused?.length() ?: 0)).map { refused!!.getString(it) }.toSet()
    }

    private fun value(entry: JSONObject, column: String): Any? {
        entry.opt(column)?.takeIf { it != JSONObject.NULL }?.let { return it }
        val file = file(entry)
        return when (column) {
            "_data" -> file.absolutePath
            "_display_name" -> file.name
            "_size" -> file.length()
            "mime_type" -> mimeOf(file.name)
            "date_modified" -> file.lastModified() / 1000
            else -> null
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor = query(uri, projection, selection, selectionArgs, sortOrder, null)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?, signal: CancellationSignal?): Cursor {
        val item = itemId(uri, "media")
        require(uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI || item != null) { "Unknown URL $uri" }
        val columns = columns()
        val asked = projection ?: columns.toTypedArray()
        asked.forEach { require(it in columns) { "Invalid column $it" } }
        val terms = terms(selection, selectionArgs, columns)
        val started = SystemClock.uptimeMillis()
        while (held && SystemClock.uptimeMillis() - started < 10_000) { signal?.throwIfCanceled(); Thread.sleep(5) }
        val cursor = MatrixCursor(asked)
        // Rows come in the index file's order. sortOrder is ignored here, while the real media
        // provider sorts by it.
        for (entry in entries()) {
            signal?.throwIfCanceled()
            if (item != null && value(entry, "_id").toString() != item.toString()) continue
            if (terms.all { (column, op, right) -> compare(value(entry, column), op, right) }) {
                cursor.addRow(asked.map { value(entry, it) })
            }
        }
        cursor.setNotificationUri(context!!.contentResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        return cursor
    }

    /** Parses a selection of "column op literal" terms joined by AND; `?` takes the next argument. */
    private fun terms(selection: String?, args: Array<String>?, columns: List<String>): List<Triple<String, String, String>> {
        if (selection.isNullOrBlank()) return emptyList()
        val values = ArrayDeque(args.orEmpty().toList())
        val term = Regex("\\s*(\\w+)\\s*(<=|>=|!=|<>|==|=|<|>)\\s*(\\?|'[^']*'|-?[0-9.]+)\\s*")
        // The real provider takes any SQLite selection. This one takes only "column op literal"
        // terms joined by AND, and throws IllegalArgumentException on OR, LIKE, IN, IS NULL or
        // parentheses.
        return selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map {
            val (column, op, literal) = (term.matchEntire(it) ?: throw IllegalArgumentException("Unsupported selection $selection")).destructured
            require(column in columns) { "no such column: $column" }
            Triple(column, op, if (literal == "?") values.removeFirst() else literal.removeSurrounding("'"))
        }
    }

    /** SQL-like: a null value matches nothing; numbers compare as numbers, other values as text. */
    private fun compare(left: Any?, op: String, right: String): Boolean {
        left ?: return false
        val x = left.toString().toDoubleOrNull()
        val y = right.toDoubleOrNull()
        val order = if (x != null && y != null) x.compareTo(y) else left.toString().compareTo(right)
        return when (op) {
            "<" -> order < 0; "<=" -> order <= 0; ">" -> order > 0; ">=" -> order >= 0
            "!=", "<>" -> order != 0; else -> order == 0
        }
    }

    /** The id of content://media/external/audio/KIND/ID, or null for another URI. */
    private fun itemId(uri: Uri, kind: String): Long? = uri.pathSegments
        .takeIf { uri.authority == MediaStore.AUTHORITY && it.size == 4 && it[0] == "external" && it[1] == "audio" && it[2] == kind }
        ?.get(3)?.toLongOrNull()

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("The media index opens files for reading only")
        val file = itemId(uri, "media")?.let { id -> entries().firstOrNull { value(it, "_id").toString() == id.toString() }?.let(::file) }
            ?: itemId(uri, "albumart")?.let { id -> read().optJSONObject("albumart")?.optString(id.toString())
                ?.takeIf(String::isNotEmpty)?.let { File(index!!.parentFile, it) } }
        if (file == null || !file.isFile) throw FileNotFoundException("No file for $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = when {
        uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI -> MediaStore.Audio.Media.CONTENT_TYPE
        itemId(uri, "albumart") != null -> "image/jpeg"
        else -> itemId(uri, "media")?.let { id ->
            entries().firstOrNull { value(it, "_id").toString() == id.toString() }?.let { value(it, "mime_type") as String }
        }
    }

    /** get_media_uri: the audio entry of the file behind a folder document, if the index holds it. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "get_media_uri") return super.call(method, arg, extras)
        @Suppress("DEPRECATION") val document = extras?.getParcelable<Uri>("uri") ?: throw IllegalArgumentException("No uri")
        val file = (ShadowContentResolver.getProvider(document) as? FolderDocumentsProvider)?.file(document)
            ?: throw IllegalArgumentException("Not a document of a known provider: $document")
        val entry = entries().firstOrNull { file(it).canonicalFile == file.canonicalFile }
        return Bundle().apply {
            entry?.let { putParcelable("uri", ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, value(it, "_id").toString().toLong())) }
        }
    }

    /**
     * The real media provider accepts inserts, updates and deletes. This one throws
     * UnsupportedOperationException for every write.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only index")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("read-only index")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("read-only index")
}
