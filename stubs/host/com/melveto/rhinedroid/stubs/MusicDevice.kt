// The host's part of the music library under Robolectric: registers the device's media index
// and the folders' documents provider, holds or withholds the audio permission, answers the
// permission dialog and the folder picker as the user would, and gives the device's tag reader
// (Robolectric's MediaMetadataRetriever) the tags of each folder file, from the same index file.
package com.melveto.rhinedroid.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaMetadataRetriever

object MusicDevice {
    lateinit var media: MediaIndexProvider
        private set
    lateinit var documents: FolderDocumentsProvider
        private set
    /** The user's answer to the permission dialog: true allows, false refuses, null leaves it open. */
    var allow: Boolean? = true
    private var picked = 0
    private var answered: Any? = null

    /**
     * Registers both providers over [index] and [folders] (by default the start command's
     * -Dmusic.index=FILE and -Dmusic.folders=DIR[:DIR]), the tags of the folder files and the
     * permission (-Dmusic.permission=granted holds it from the start, deny refuses it when asked).
     */
    fun install(
        index: File? = System.getProperty("music.index")?.takeIf(String::isNotEmpty)?.let(::File),
        folders: List<File> = System.getProperty("music.folders").orEmpty().split(File.pathSeparator)
            .filter(String::isNotEmpty).map(::File),
    ) {
        val permission = System.getProperty("music.permission")
        allow = permission != "deny"
        picked = 0
        answered = null
        media = Robolectric.setupContentProvider(MediaIndexProvider::class.java, MediaStore.AUTHORITY).also { it.index = index }
        documents = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = FolderDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }).get().also { it.folders = folders.map(File::getAbsoluteFile) }
        tags()
        grant(permission == "granted")
    }

    /** Installs from the start command's properties unless this run has installed already. */
    fun setUp() {
        if (ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) !is MediaIndexProvider) install()
    }

    fun grant(granted: Boolean) {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) application.grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        else application.denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
    }

    /** The tag reader's answers for each folder file, read off the index entries (MediaStore column names). */
    private fun tags() {
        val index = media.index ?: return
        val audio = JSONObject(index.readText()).optJSONArray("audio") ?: return
        for (folder in documents.folders) {
            val tree = documents.treeUri(folder)
            for (entry in (0 until audio.length()).map(audio::getJSONObject)) {
                val id = documents.documentId(File(index.parentFile, entry.getString("path")).absoluteFile) ?: continue
                val uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, id).toString()
                val track = entry.optInt("track", -1)
                val tags = mapOf(
                    MediaMetadataRetriever.METADATA_KEY_TITLE to entry.opt("title"),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST to entry.opt("artist"),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM to entry.opt("album"),
                    MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST to entry.opt("album_artist"),
                    MediaMetadataRetriever.METADATA_KEY_COMPOSER to entry.opt("composer"),
                    MediaMetadataRetriever.METADATA_KEY_GENRE to entry.opt("genre"),
                    MediaMetadataRetriever.METADATA_KEY_DURATION to entry.opt("duration"),
                    MediaMetadataRetriever.METADATA_KEY_YEAR to entry.opt("year"),
                    MediaMetadataRetriever.METADATA_KEY_BITRATE to entry.opt("bitrate"),
                    MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER to track.takeIf { it >= 0 }?.rem(1000),
                    MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER to (entry.opt("disc_number") ?: track.takeIf { it >= 1000 }?.div(1000)),
                )
                // The real retriever reads tags from the file's own contents. Here they come from
                // the index entry, so a file's own tags never matter, and after the index changes
                // only changed() reloads them.
                tags.forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(uri, key, value?.takeIf { it != JSONObject.NULL }?.toString()) }
            }
        }
    }

    /** After the index file or a folder changed: the tag reader follows, and the index tells its observers. */
    fun changed() {
        tags()
        RuntimeEnvironment.getApplication().contentResolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
    }

    /** Answers an open permission dialog (unless [allow] is null) and an open folder picker (the next folder, or cancelled). */
    fun answer(activity: Activity) {
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission
        val allowed = allow
        if (request != null && request !== answered && allowed != null) {
            answered = request
            request.requestedPermissions.forEach { if (it == Manifest.permission.READ_MEDIA_AUDIO) grant(allowed) }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        }
        val next = shadow.peekNextStartedActivityForResult()
        if (next?.intent?.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
            shadow.nextStartedActivityForResult
            val folder = (if (this::documents.isInitialized) documents.folders else emptyList()).getOrNull(picked++)
            shadow.callOnActivityResult(next.requestCode, if (folder != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                folder?.let { Intent().setData(documents.treeUri(it)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) })
        }
        Host.idle()
    }

    /** A fresh copy of src/test/resources/music (index.json, device/, folder/) for a test to change freely. */
    fun sample(): File = Files.createTempDirectory("music").toFile().also { copy ->
        File(MusicDevice::class.java.getResource("/music/index.json")!!.toURI()).parentFile.copyRecursively(copy)
    }

    /** Runs main-looper work and the library's background work until [done] holds for the events (at most [seconds]). */
    fun await(activity: Activity, seconds: Int = 10, done: (List<JSONObject>) -> Boolean): List<JSONObject> {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            Host.idle()
            val events = Host.events(activity)
            if (done(events)) return events
            check(System.currentTimeMillis() < end) { "timed out; events: $events" }
            Thread.sleep(10)
        }
    }

    /** The library-status event that ends the next scan, after the events the page has now. */
    fun scanEnd(activity: Activity, after: Int = Host.events(activity).size): (List<JSONObject>) -> Boolean = { events ->
        events.drop(after).any { it.optString("type") == "library-status" && !it.getBoolean("running") }
    }

    /**
     * For tests needing a library: a fresh copy of the sample installed (its index and its folder
     * "folder"), the permission held, and a device scan run to its end. Returns the copy.
     */
    fun scanned(activity: Activity): File {
        val copy = sample()
        install(File(copy, "index.json"), listOf(File(copy, "folder")))
        grant(true)
        val end = scanEnd(activity)
        Host.post(activity, """{"type":"scan"}""")
        await(activity, done = end)
        return copy
    }
}
