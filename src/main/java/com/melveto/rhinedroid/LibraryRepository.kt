/*
 * Builds the app's music library from the system audio index and from user-granted document
 * folders, and keeps it in a versioned JSON cache file. A scan runs on a single background thread:
 * it queries MediaStore, merges albums from each saved folder tree, rebuilds the genre counts,
 * writes the cache atomically and then swaps the in-memory indexes. Readers such as library(),
 * mediaItems() and track() see only albums whose source is still permitted. Progress and failures
 * go out as status objects through onChanged. Album covers are decoded, downscaled to JPEG and
 * cached on disk with a size cap.
 */
package com.melveto.rhinedroid

import android.Manifest
import android.content.Context
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.AtomicFile
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.concurrent.Executors

/** Scans Android's audio index and persistent SAF trees into the stable JSON cache. */
class LibraryRepository(private val context: Context) {
    companion object {
        /**
         * Casts the application context to RhineApplication, so this only works inside that
         * application, and every caller shares its single repository.
         */
        fun get(context: Context): LibraryRepository =
            (context.applicationContext as RhineApplication).library

        /** Serializes artwork-cache writes and cleanup. */
        private val directoryLock = Any()
    }

    /**
     * Only one thread, so scan jobs never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val cache = AtomicFile(File(context.filesDir, "library-v2.json"))
    /**
     * Parsed cache, or an empty library after a failed load; null only until the first library()
     * call.
     */
    @Volatile private var snapshot: JSONObject? = null
    /**
     * albums, tracks and coverVersions are replaced together by index() and never mutated in
     * place, so readers on other threads always see whole maps.
     */
    @Volatile private var albums: Map<String, JSONObject> = emptyMap()
    @Volatile private var tracks: Map<String, JSONObject> = emptyMap()
    /**
     * Keyed by the numeric MediaStore album id, with the album's "modified" value as the cover
     * version.
     */
    @Volatile private var coverVersions: Map<Long, Long> = emptyMap()
    /**
     * Set only while a scan job is running, so cancel() has something to signal.
     */
    @Volatile private var cancellation: CancellationSignal? = null
    @Volatile private var scanning = false
    @Volatile private var rescanRequested = false
    /**
     * Only read and changed under directoryLock inside cover().
     */
    private var artworkWrites = 0
    private val preferences =
        context.getSharedPreferences("library", Context.MODE_PRIVATE)
    /**
     * Receives "library-status" objects built by emit(); it may be called from the scan thread.
     */
    var onChanged: ((JSONObject) -> Unit)? = null

    fun mediaPermitted(): Boolean =
        ContextCompat.checkSelfPermission(context, permission()) ==
            PackageManager.PERMISSION_GRANTED
    /**
     * Returns only the saved folders that still hold a persisted read grant, so folders revoked in
     * system settings drop out without any change to the preferences.
     */
    fun trees(): List<Uri> {
        val values = preferences.getStringSet("trees", emptySet())
            .orEmpty().map(Uri::parse)
        val permissions = context.contentResolver.persistedUriPermissions
        return values.filter { value ->
            permissions.any { it.uri == value && it.isReadPermission }
        }
    }
    fun permitted(): Boolean = mediaPermitted() || trees().isNotEmpty()
    /**
     * Reads both permission states once and returns a predicate over them. Folder albums pass only
     * while their treeUri is still a granted tree, and every other album needs the media
     * permission.
     */
    private fun access(): (JSONObject) -> Boolean {
        val media = mediaPermitted()
        val roots = trees().map(Uri::toString).toSet()
        return { album ->
            if (album.has("treeUri")) album.optString("treeUri") in roots
            else media
        }
    }
    /**
     * Rebuilds the predicate on every call, so it costs one permission check and one grant lookup
     * per album.
     */
    private fun allowed(album: JSONObject): Boolean = access()(album)

    fun addTree(uri: Uri) {
        // Throws IllegalArgumentException unless the URI is a content URI whose persisted read
        // grant the caller has already taken.
        require(uri.scheme == "content" && context.contentResolver
            .persistedUriPermissions.any { it.uri == uri && it.isReadPermission })
        val values = preferences.getStringSet("trees", emptySet())
            .orEmpty()
        // Writes a new set rather than changing the one returned by getStringSet.
        preferences.edit().putStringSet("trees", values + uri.toString()).apply()
        scan()
    }

    fun removeTree(value: String) {
        val values = preferences.getStringSet("trees", emptySet())
            .orEmpty()
        // Only a folder that was saved can be removed; anything else throws.
        require(value in values)
        preferences.edit().putStringSet("trees", values - value).apply()
        // Releasing the grant can fail if it is already gone; the preference is removed either
        // way.
        runCatching {
            context.contentResolver.releasePersistableUriPermission(
                Uri.parse(value), Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        // If no permission is left, only a stopped status is sent, and the cached albums stay
        // hidden by the access filter.
        if (permitted()) scan() else emit(false)
    }

    private fun catalog(): MetadataCatalog =
        (context.applicationContext as RhineApplication).catalog

    fun permission(): String = if (Build.VERSION.SDK_INT >= 33)
        Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Shape of an empty library; query() and every load failure start from it.
     */
    private fun empty(): JSONObject = JSONObject()
        .put("version", 1).put("albums", JSONArray()).put("genres", JSONArray())
        .put("roots", JSONArray()).put("scan", JSONObject().put("running", false))
        .put("onlineEnabled", false)

    @Synchronized
    fun library(): JSONObject {
        // Without any permission the cache is not even read.
        if (!permitted()) return empty().put("permission", false)
        val value = snapshot ?: loadSnapshot().also { snapshot = it }
        // Deep copy through a string round trip, so neither the filtering nor the catalog overlay
        // changes the shared snapshot.
        val copy = JSONObject(value.toString()).put("permission", true)
        val filtered = copy.getJSONArray("albums")
        val allow = access()
        // Drops albums whose source is no longer permitted, for example a folder whose grant was
        // released.
        copy.put("albums", JSONArray((0 until filtered.length())
            .map(filtered::getJSONObject).filter(allow)))
        return catalog().overlay(copy)
    }

    private fun loadSnapshot(): JSONObject = try {
        val text = cache.openRead().bufferedReader().use { it.readText() }
        JSONObject(text).also {
            // A missing file, bad JSON or a different version all end up in the catch below.
            require(it.getInt("version") == 1)
            index(it)
        }
    } catch (_: Exception) {
        // Clears the indexes so no stale entries survive a cache that could not be read.
        tracks = emptyMap()
        albums = emptyMap()
        coverVersions = emptyMap()
        empty()
    }

    /**
     * Builds lookup maps from a parsed library. Tracks are keyed by their own id, so a duplicate
     * id across albums keeps the later one.
     */
    private fun index(value: JSONObject) {
        val trackIndex = HashMap<String, JSONObject>()
        val coverIndex = HashMap<Long, Long>()
        val items = value.getJSONArray("albums")
        for (albumIndex in 0 until items.length()) {
            val album = items.getJSONObject(albumIndex)
            val id = album.getString("id")
            // Only ids of the form device-album-<number> get a cover version; folder albums and
            // other ids are skipped.
            id.removePrefix("device-album-").toLongOrNull()?.let {
                coverIndex[it] = album.optLong("modified")
            }
            val songs = album.getJSONArray("tracks")
            for (trackPosition in 0 until songs.length()) {
                val song = songs.getJSONObject(trackPosition)
                trackIndex[song.getString("id")] = song
            }
        }
        albums = (0 until items.length()).map(items::getJSONObject)
            .associateBy { it.getString("id") }
        tracks = trackIndex
        coverVersions = coverIndex
    }

    /**
     * Only tracks whose album passes the current access check, so revoked folders contribute no
     * playable ids.
     */
    fun playableTrackIds(): Set<String> {
        val library = albumIds()
        return tracks.values.filter { it.optString("albumId") in library }
            .map { it.getString("id") }.toSet()
    }

    /**
     * Keeps the order of the requested ids and silently drops unknown ids or ones in albums that
     * are not permitted.
     */
    fun mediaItems(ids: List<String>): List<MediaItem> {
        val allowedAlbums = albumIds()
        return ids.mapNotNull { id ->
            val track = tracks[id] ?: return@mapNotNull null
            if (track.optString("albumId") in allowedAlbums) mediaItem(track) else null
        }
    }
    /**
     * A blank artworkUri is set as null.
     */
    private fun mediaItem(track: JSONObject): MediaItem = MediaItem.Builder()
        .setMediaId(track.getString("id"))
        .setUri(track.getString("audioUrl"))
        .setMediaMetadata(MediaMetadata.Builder()
            .setTitle(track.getString("title"))
            .setArtist(track.getString("artist"))
            .setAlbumTitle(track.optString("albumTitle"))
            .setArtworkUri(track.optString("artworkUri")
                .takeIf { it.isNotBlank() }?.toUri()).build())
        .build()

    /** Cover cache version for an album id, or 0 when unknown. */
    fun coverVersion(id: String): Long =
        id.removePrefix("device-album-").toLongOrNull()?.let(coverVersions::get) ?: 0

    fun albumIds(): Set<String> {
        val allow = access()
        return albums.values.filter(allow).map { it.getString("id") }.toSet()
    }
    /**
     * Returns null both for unknown ids and for albums that are no longer permitted.
     */
    fun album(id: String): JSONObject? = albums[id]?.takeIf(::allowed)
    fun track(id: String): JSONObject? = tracks[id]?.takeIf { album(it.getString("albumId")) != null }

    /**
     * Synchronized so the scanning flag is checked and set as one step; the actual work runs on
     * the executor.
     */
    @Synchronized fun scan() {
        if (!permitted()) {
            emit(false, 0, "请授权读取音乐，才能扫描设备曲库。")
            return
        }
        // A request that arrives during a scan is folded into a single follow-up scan started from
        // the finally block.
        if (scanning) {
            rescanRequested = true
            return
        }
        scanning = true
        RhineLog.event("library-scan-start")
        val signal = CancellationSignal()
        cancellation = signal
        emit(true)
        executor.execute {
            val started = SystemClock.elapsedRealtime()
            try {
                // Loads the cached snapshot if needed, so the tracks map below holds the previous
                // scan's entries.
                library()
                // With only folder access, the scan starts from an empty library and adds folder
                // albums to it.
                val result = if (mediaPermitted()) query(signal) { emit(true, it) } else empty()
                val scannedAlbums = result.getJSONArray("albums")
                val scannedRoots = result.getJSONArray("roots")
                val existingTracks = HashMap<String, JSONObject>()
                // Previous tracks are indexed by audioUrl and, where present, by documentKey, and
                // handed to the folder scan below.
                tracks.values.forEach { existingTracks[it.optString("audioUrl")] = it }
                tracks.values.forEach { track ->
                    if (track.has("documentKey"))
                        existingTracks[track.getString("documentKey")] = track
                }
                // Numeric MediaStore ids of every device track just found, also handed to the
                // folder scan; this assumes every track id here has the device-track- prefix.
                val mediaIds = (0 until scannedAlbums.length()).flatMap { albumIndex ->
                    val songs = scannedAlbums.getJSONObject(albumIndex).getJSONArray("tracks")
                    (0 until songs.length()).map {
                        songs.getJSONObject(it).getString("id")
                            .removePrefix("device-track-").toLong()
                    }
                }.toSet()
                // Tracks album ids already present, so a folder album with an id that is already
                // taken is skipped rather than duplicated.
                val albumIds = (0 until scannedAlbums.length()).map { scannedAlbums.getJSONObject(it).getString("id") }.toMutableSet()
                // Progress continues from the MediaStore count and is sent every 25 folder tracks;
                // for example, 480 device tracks plus 20 folder tracks emits at 500.
                var processed = tracksCount(result)
                for (tree in trees()) {
                    signal.throwIfCanceled()
                    try {
                        val importedAlbums = DocumentLibrary(context)
                            .scan(tree, existingTracks, mediaIds, signal) {
                                processed++
                                if (processed % 25 == 0) emit(true, processed)
                            }
                        importedAlbums.forEach { album ->
                            if (albumIds.add(album.getString("id"))) scannedAlbums.put(album)
                        }
                        scannedRoots.put(JSONObject().put("path", tree.toString())
                            .put("label", DocumentsContract.getTreeDocumentId(tree).substringAfter(':'))
                            .put("status", "online"))
                    } catch (error: OperationCanceledException) {
                        // Cancellation must end the whole scan instead of marking this folder
                        // offline.
                        throw error
                    } catch (error: Exception) {
                        // When a folder cannot be read, its albums from the previous library are
                        // kept, as copies marked offline, instead of vanishing.
                        albums.values.filter { it.optString("treeUri") == tree.toString() }
                            .forEach { scannedAlbums.put(JSONObject(it.toString()).put("offline", true)) }
                        scannedRoots.put(JSONObject().put("path", tree.toString())
                            .put("label", DocumentsContract.getTreeDocumentId(tree).substringAfter(':'))
                            .put("status", "offline").put("error", "文件夹暂时无法读取，保留原索引"))
                        RhineLog.error("document-scan", error)
                    }
                }
                // Recounts genres after the folder albums are merged, since query() counted device
                // albums only.
                rebuildGenres(result)
                result.getJSONObject("scan").put("finishedAt", Instant.now().toString())
                    .put("elapsedMs", SystemClock.elapsedRealtime() - started).put("count", tracksCount(result))
                // Checked again here and between writing and committing, so a late cancel still
                // discards the new cache and the previous file stays.
                signal.throwIfCanceled()
                val data = result.toString().toByteArray()
                val stream = cache.startWrite()
                try { stream.write(data); signal.throwIfCanceled(); cache.finishWrite(stream) }
                catch (failure: Exception) { cache.failWrite(stream); throw failure }
                // Index and snapshot are swapped under the same lock as library(), so a reader
                // never sees one without the other.
                synchronized(this) {
                    index(result); snapshot = result
                }
                emit(false, tracks.size)
                RhineLog.event("library-scan-finished", JSONObject()
                    .put("tracks", tracks.size).put("milliseconds", SystemClock.elapsedRealtime() - started))
                // Runs only after a successful scan; a cancelled or failed scan skips it.
                catalog().afterScan()
            } catch (_: OperationCanceledException) {
                // Each failure leaves the previous cache and in-memory indexes untouched.
                emit(false, 0, "扫描已取消，保留上次曲库。")
            } catch (_: SecurityException) {
                emit(false, 0, "音乐读取权限已撤销，请重新授权。")
            } catch (error: Exception) {
                RhineLog.error("library-scan", error)
                emit(false, 0, "扫描失败，保留上次曲库：${error.localizedMessage ?: "存储不可用"}")
            } finally {
                cancellation = null
                // Cleared under the lock that scan() uses, and before the rescan check, so the
                // follow-up scan can start.
                synchronized(this) { scanning = false }
                if (rescanRequested) { rescanRequested = false; scan() }
            }
        }
    }

    /**
     * Clearing the rescan flag first stops a queued follow-up scan from starting after the
     * cancelled one.
     */
    fun cancel() { rescanRequested = false; cancellation?.cancel() }
    /**
     * Total track count across all albums of a library object.
     */
    private fun tracksCount(value: JSONObject): Int = (0 until value.getJSONArray("albums").length())
        .sumOf { value.getJSONArray("albums").getJSONObject(it).getJSONArray("tracks").length() }

    /**
     * A null error is sent as JSON null, so the key is always present.
     */
    private fun emit(running: Boolean, count: Int = 0, error: String? = null) {
        onChanged?.invoke(JSONObject().put("type", "library-status").put("running", running)
            .put("count", count).put("error", error ?: JSONObject.NULL))
    }

    /**
     * Reads every audio entry with a positive duration, groups the songs into albums through
     * MusicIndex, and returns a library object containing only device albums and a single device
     * genre.
     */
    private fun query(signal: CancellationSignal, progress: (Int) -> Unit): JSONObject {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val fields = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.ALBUM_ARTIST)
        // GENRE and BITRATE exist only from Android 11 on, and are appended last so the base
        // column positions stay the same.
        val modernFields = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            fields + arrayOf(MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.BITRATE) else fields
        // Retry with the base columns when the provider rejects the newer ones.
        var projection = modernFields
        val cursor = try {
            context.contentResolver.query(collection, modernFields,
                "${MediaStore.Audio.Media.DURATION} > 0", null, null, signal)
        } catch (error: Exception) {
            // Permission loss and cancellation pass through; only other errors trigger the retry
            // with base columns.
            if (error is SecurityException || error is OperationCanceledException) throw error
            projection = fields
            context.contentResolver.query(collection, fields,
                "${MediaStore.Audio.Media.DURATION} > 0", null, null, signal)
        } ?: throw IllegalStateException("系统媒体索引不可用")
        val index = MusicIndex()
        cursor.use { cursor ->
            val positions = projection.map { cursor.getColumnIndexOrThrow(it) }
            // Each row is turned into one song entry; each column is looked up in positions by its
            // place in the projection.
            while (cursor.moveToNext()) {
                signal.throwIfCanceled()
                // Display name, which is also the title fallback when the title is missing.
                val filename = cursor.string(positions[8], "AUDIO")
                // positions has more than 12 entries only with the newer projection, which tells
                // whether genre and bitrate columns exist.
                index.add(IndexedSong(id = cursor.getLong(positions[0]),
                    albumId = cursor.getLong(positions[4]),
                    title = cursor.string(positions[1], filename),
                    artist = cursor.string(positions[2], "未知艺术家"),
                    album = cursor.string(positions[3], "未知专辑"),
                    durationMs = cursor.getLong(positions[5]),
                    number = cursor.getInt(positions[6]), year = cursor.getInt(positions[7]),
                    filename = filename, modified = cursor.getLong(positions[9]),
                    genre = if (positions.size > 12) cursor.getString(positions[12]).orEmpty() else "",
                    composer = cursor.getString(positions[10]).orEmpty(),
                    albumArtist = cursor.getString(positions[11]).orEmpty(),
                    bitrate = if (positions.size > 13) cursor.getLong(positions[13]) else 0))
                // Progress every 500 rows, so for example 1,234 songs report twice.
                if (index.count % 500 == 0) progress(index.count)
            }
        }
        // Keeps the order in which MusicIndex returns the albums.
        val albumEntries = LinkedHashMap<Long, JSONObject>()
        index.albums().forEach { songs ->
            signal.throwIfCanceled()
            // Album title, year and genre come from the first song of each group.
            val first = songs.first()
            // The newest modification time among the songs becomes the album version, used both in
            // coverUrl and by index() for cover caching.
            val modified = songs.maxOf { it.modified }
            val id = "device-album-${first.albumId}"
            val artworkUri = "content://media/external/audio/albumart/${first.albumId}"
            // Artist is the album artist if set; otherwise a fixed label when the songs have more
            // than one distinct artist, or else the first song's artist.
            val album = JSONObject().put("id", id).put("title", first.album)
                .put("artist", first.albumArtist.ifBlank { if (songs.map { it.artist }.distinct().size > 1) "群星" else first.artist })
                .put("year", first.year).put("genreId", first.genre.ifBlank { "device" })
                .put("rawGenres", JSONArray(songs.map { it.genre }.filter { it.isNotBlank() }.distinct()))
                .put("modified", modified).put("folder", "设备音乐").put("offline", false)
                .put("coverUrl", "/native/cover/${first.albumId}?v=$modified")
                .put("producers", JSONArray())
            val jsonTracks = JSONArray()
            // Duration is stored in seconds, so 215000 ms becomes 215.0. Format is the file
            // extension in upper case, or AUDIO when there is none.
            songs.forEach { song -> jsonTracks.put(JSONObject().put("id", "device-track-${song.id}")
                .put("albumId", id).put("title", song.title).put("artist", song.artist)
                .put("albumTitle", first.album).put("artworkUri", artworkUri)
                .put("duration", song.durationMs / 1000.0).put("trackNumber", song.track)
                .put("discNumber", song.disc)
                .put("format", song.filename.substringAfterLast('.', "AUDIO").uppercase())
                .put("browserPlayable", true)
                .put("audioUrl", ContentUris.withAppendedId(collection, song.id).toString())
                .put("relativePath", song.filename).put("bitrate", song.bitrate)) }
            // Each song with a composer adds one producer entry, so a composer credited on several
            // songs appears once per song.
            songs.filter { it.composer.isNotBlank() }.forEach { song ->
                album.getJSONArray("producers").put(JSONObject().put("name", song.composer)
                    .put("role", "作曲").put("source", "local")
                    .put("trackId", "device-track-${song.id}").put("trackTitle", song.title))
            }
            albumEntries[first.albumId] = album.put("tracks", jsonTracks)
        }
        return empty().put("albums", JSONArray(albumEntries.values.toList())).put("genres",
            JSONArray().put(JSONObject().put("id", "device").put("name", "设备音乐")
                .put("albumCount", albumEntries.size))).put("roots",
            JSONArray().put(JSONObject().put("path", "系统媒体库").put("status", "online")))
    }

    /**
     * Counts albums per genreId, using "device" when it is missing. Each genre is named by its id
     * except device, which gets a fixed label.
     */
    internal fun rebuildGenres(value: JSONObject) {
        val albums = value.getJSONArray("albums")
        val counts = (0 until albums.length())
            .map { albums.getJSONObject(it).optString("genreId", "device") }
            .groupingBy { it }.eachCount()
        value.put("genres", JSONArray(counts.map { (id, count) ->
            JSONObject().put("id", id).put("name",
                if (id == "device") "设备音乐" else id).put("albumCount", count)
        }))
    }

    /**
     * Returns a JPEG for a permitted album with a known cover version, using the disk copy when
     * one exists. Otherwise it decodes the artwork, scales it down and saves the result; any error
     * gives null.
     */
    fun cover(albumId: Long): ByteArray? {
        val album = album("device-album-$albumId") ?: return null
        // Only albums indexed with a numeric device id have a version, so other albums never get a
        // cover here.
        if (albumId !in coverVersions) return null
        val directory = File(context.cacheDir, "covers").apply { mkdirs() }
        // The version is part of the file name, so when an album's modified time changes a new
        // file is written and the old one is left for eviction.
        val output = File(directory, "${albumId}_${coverVersions[albumId] ?: 0}.jpg")
        // If the cached file cannot be read, the code falls through and builds the cover again.
        runCatching { if (output.isFile) return output.readBytes() }
        return try {
            var embedded: ByteArray? = null
            // For folder albums, the embedded picture of the first track is tried first; pictures
            // larger than 16 MiB are ignored.
            if (album.has("treeUri")) MediaMetadataRetriever().apply {
                try {
                    setDataSource(context, Uri.parse(album.getJSONArray("tracks")
                        .getJSONObject(0).getString("audioUrl")))
                    embedded = embeddedPicture?.takeIf { it.size <= 16 * 1024 * 1024 }
                } catch (_: Exception) { embedded = null } finally { runCatching { release() } }
            }
            val picture = embedded
            // Without an embedded picture, folder albums read their coverDocument and device
            // albums use the MediaStore album art URI.
            val uri = Uri.parse(if (album.has("treeUri"))
                album.optString("coverDocument") else "content://media/external/audio/albumart/$albumId")
            // The first pass only reads the image size, so the sample size can be chosen before
            // decoding pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            if (picture != null) BitmapFactory.decodeByteArray(picture, 0, picture.size, bounds)
            else context.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, bounds) }
            var sample = 1
            // Halves the resolution until the longer side is at most 1024; for example, 4000×3000
            // gives sample 4 and decodes at 1000×750.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val original = (if (picture != null) BitmapFactory.decodeByteArray(picture, 0, picture.size, options)
                else context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, options) })
                ?: return null
            // Because the longer side is raised to at least 512, the ratio is never above 1. For
            // example, 1000×750 becomes 512×384, while 300×200 stays as it is.
            val ratio = 512.0 / maxOf(original.width, original.height)
                .coerceAtLeast(512)
            val scaled = Bitmap.createScaledBitmap(original,
                (original.width * ratio).toInt().coerceAtLeast(1),
                (original.height * ratio).toInt().coerceAtLeast(1), true)
            ByteArrayOutputStream().use {
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, it)
                val data = it.toByteArray()
                // createScaledBitmap can return the same bitmap when the size does not change, so
                // it is recycled only once.
                if (scaled !== original) scaled.recycle()
                original.recycle()
                // The static lock serializes cover writes and eviction across threads and
                // repository instances.
                synchronized(directoryLock) {
                    val atomicFile = AtomicFile(output)
                    val stream = atomicFile.startWrite()
                    try { stream.write(data); atomicFile.finishWrite(stream) }
                    catch (error: Exception) { atomicFile.failWrite(stream); throw error }
                    // On every 32nd write, the files are summed and deleted oldest-first by
                    // modification time until the folder is at most 64 MiB.
                    if (++artworkWrites % 32 == 0) {
                        var total = directory.listFiles().orEmpty().sumOf { file -> file.length() }
                        directory.listFiles().orEmpty().sortedBy { file -> file.lastModified() }.forEach { file ->
                            if (total <= 64 * 1024 * 1024L) return@forEach
                            total -= file.length(); file.delete()
                        }
                    }
                    data
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Treats null, blank and "<unknown>" values as missing and returns the fallback instead.
     */
    private fun Cursor.string(index: Int, fallback: String): String =
        getString(index).takeIf { !it.isNullOrBlank() && it != "<unknown>" } ?: fallback
}
