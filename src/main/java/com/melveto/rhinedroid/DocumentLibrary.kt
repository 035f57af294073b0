/*
 * Walks a document tree picked through the storage access framework and groups its audio files
 * into album JSON objects, one per folder, title and album artist. `scan` works through folders
 * breadth-first, finding each folder's cover image first and then turning each audio file into a
 * track. A track comes from the cache when its modification time is unchanged; otherwise `tags`
 * reads it from the file's metadata. Albums are built up as tracks arrive, and their track lists
 * are sorted only at the end.
 */
package com.melveto.rhinedroid

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject

class DocumentLibrary(private val context: Context) {
    /**
     * Checks `signal` before each folder, row and file, so cancelling stops the walk with an
     * exception and returns no partial result. `progress` runs once per track that is kept.
     */
    fun scan(tree: Uri, cached: Map<String, JSONObject>, mediaIds: Set<Long>, signal: CancellationSignal, progress: () -> Unit): List<JSONObject> {
        val resolver = context.contentResolver
        // The queue and the visited set hold document ids; the set stops a folder that is reached
        // twice from being read twice.
        val pending = ArrayDeque<String>(); pending.add(DocumentsContract.getTreeDocumentId(tree))
        val visited = HashSet<String>(); val albums = LinkedHashMap<String, JSONObject>()
        while (pending.isNotEmpty()) {
            signal.throwIfCanceled(); val parent = pending.removeFirst(); if (!visited.add(parent)) continue
            // Caps the walk at 100,000 distinct folders.
            if (visited.size > 100_000) throw IllegalStateException("文件夹层级数量过多，请选择更具体的音乐文件夹")
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent); val rows = ArrayList<Array<Any>>()
            resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null, signal)?.use {
                // All rows are read into memory first so that the cover can be found before any
                // track is handled; a missing display name becomes "AUDIO".
                while (it.moveToNext()) { signal.throwIfCanceled(); rows += arrayOf(it.getString(0), it.getString(1) ?: "AUDIO", it.getString(2).orEmpty(), it.getLong(3)) }
            } ?: throw IllegalStateException("文件夹暂时无法读取")
            // The whole lowercased name must match, so "Cover.JPG" counts but "cover-1.jpg" does
            // not; the first match wins.
            val coverRow = rows.firstOrNull { Regex("(?:cover|folder|front)\\.(?:jpg|jpeg|png|webp)").matches((it[1] as String).lowercase()) }
            val cover = coverRow?.let { DocumentsContract.buildDocumentUriUsingTree(tree, it[0] as String).toString() }
            for (row in rows) {
                signal.throwIfCanceled(); val child = row[0] as String; val name = row[1] as String; val mime = row[2] as String; val modified = row[3] as Long
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) { pending += child; continue }
                if (!DocumentIdentity.audio(name, mime)) continue
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, child)
                // Skip documents that are already known through MediaStore audio ids
                if (mediaIds.isNotEmpty() && Build.VERSION.SDK_INT >= 29 && runCatching { MediaStore.getMediaUri(context, uri) }.getOrNull()?.takeIf { "audio" in it.pathSegments }?.lastPathSegment?.toLongOrNull()?.let { it in mediaIds } == true) continue
                // The cache is looked up by the document URI first and then by the
                // authority-and-id key.
                val key = "document:${uri.authority}|$child"; val previous = cached[uri.toString()] ?: cached[key]
                // A cached track is reused only when the provider reports a positive time equal to
                // the stored one. Reparsing its text gives a new object, so the edits below leave
                // `cached` unchanged.
                val track = if (modified > 0 && previous?.optLong("modified") == modified) JSONObject(previous.toString()) else tags(uri, name)
                // With no album tag, the last part of the parent id is used: "primary:Music/Jazz"
                // gives "Jazz".
                val albumTitle = track.optString("albumTitle").ifBlank { parent.substringAfterLast('/').substringAfterLast(':').ifBlank { "音乐文件夹" } }
                val albumArtist = track.optString("albumArtist")
                // The input joins authority, folder, title and album artist, so one title in two
                // folders gives two separate inputs.
                val albumId = "device-album-${DocumentIdentity.id(tree.authority + "|$parent|$albumTitle|$albumArtist")}"
                track.put("documentKey", key).put("albumId", albumId).put("modified", modified).put("audioUrl", uri.toString())
                    .put("albumTitle", albumTitle).put("id", "device-track-${DocumentIdentity.id(key)}").put("relativePath", name)
                    .put("browserPlayable", true).put("format", name.substringAfterLast('.', "AUDIO").uppercase())
                // The first track of an album sets its artist, year and genre.
                val album = albums.getOrPut(albumId) { JSONObject().put("id", albumId).put("title", albumTitle)
                    .put("artist", albumArtist.ifBlank { track.optString("artist", "未知艺术家") }).put("year", track.optInt("year"))
                    .put("genreId", track.optString("genre").ifBlank { "device" }).put("rawGenres", JSONArray().apply { if (track.optString("genre").isNotBlank()) put(track.getString("genre")) })
                    .put("folder", parent.substringAfterLast(':')).put("treeUri", tree.toString()).put("offline", false).put("modified", coverRow?.get(3) ?: 0L)
                    .put("coverUrl", "/native/cover/${albumId.removePrefix("device-album-")}?v=$modified").put("coverDocument", cover)
                    .put("producers", JSONArray()).put("tracks", JSONArray()) }
                // With no album artist tag, the album becomes "群星" as soon as a track's artist
                // differs from the album's artist.
                if (albumArtist.isBlank() && album.optString("artist") != track.optString("artist")) album.put("artist", "群星")
                // The album's modified time is the newest of its cover and its tracks.
                album.getJSONArray("tracks").put(track); album.put("modified", maxOf(album.optLong("modified"), modified))
                track.optString("composer").takeIf { it.isNotBlank() }?.let { album.getJSONArray("producers").put(JSONObject().put("name", it).put("role", "作曲").put("source", "local").put("trackId", track.getString("id")).put("trackTitle", track.getString("title"))) }
                progress()
            }
        }
        // Tracks are ordered by disc (default 1), then track number, then title. The cover URL is
        // rebuilt so that `v` carries the final newest time.
        return albums.values.map { album ->
            val tracks = (0 until album.getJSONArray("tracks").length()).map { album.getJSONArray("tracks").getJSONObject(it) }.sortedWith(compareBy<JSONObject> { it.optInt("discNumber", 1) }.thenBy { it.optInt("trackNumber") }.thenBy { it.optString("title") })
            album.put("tracks", JSONArray(tracks)).put("coverUrl", "/native/cover/${album.getString("id").removePrefix("device-album-")}?v=${album.optLong("modified")}")
        }
    }

    /**
     * Starts from defaults (title is the file name without its extension), so a file whose
     * metadata can't be read still yields a track.
     */
    private fun tags(uri: Uri, name: String): JSONObject = JSONObject().put("title", name.substringBeforeLast('.')).put("artist", "未知艺术家").put("duration", 0)
        .also { result ->
            val metadata = MediaMetadataRetriever()
            try {
                metadata.setDataSource(context, uri)
                listOf("title" to MediaMetadataRetriever.METADATA_KEY_TITLE, "artist" to MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    "albumTitle" to MediaMetadataRetriever.METADATA_KEY_ALBUM, "albumArtist" to MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                    "composer" to MediaMetadataRetriever.METADATA_KEY_COMPOSER, "genre" to MediaMetadataRetriever.METADATA_KEY_GENRE)
                    .forEach { (key, id) -> tagText(metadata, id)?.let { result.put(key, it) } }
                // A missing album tag puts null, which removes the key from the object.
                result.put("tagAlbum", tagText(metadata, MediaMetadataRetriever.METADATA_KEY_ALBUM))
                // Milliseconds become seconds: "215000" gives 215.0.
                result.put("duration", (tagText(metadata, MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0)
                // Only the first four characters count, so "2019-05-01" gives 2019.
                result.put("year", tagText(metadata, MediaMetadataRetriever.METADATA_KEY_YEAR)?.take(4)?.toIntOrNull() ?: 0)
                // "3/12" gives track 3; a missing or non-numeric value gives 0.
                result.put("trackNumber", tagText(metadata, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)?.substringBefore('/')?.toIntOrNull() ?: 0)
                result.put("discNumber", tagText(metadata, MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER)?.substringBefore('/')?.toIntOrNull() ?: 1)
                result.put("bitrate", tagText(metadata, MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull() ?: 0L)
            } catch (error: Exception) { RhineLog.event("document-tag-unavailable", JSONObject().put("error", error.javaClass.simpleName)) }
            finally { runCatching { metadata.release() } }
        }

    /**
     * Returns null for an absent, blank or "<unknown>" value, so callers keep their defaults.
     */
    private fun tagText(metadata: MediaMetadataRetriever, key: Int) =
        metadata.extractMetadata(key)?.trim()?.takeIf { it.isNotBlank() && it != "<unknown>" }
}
