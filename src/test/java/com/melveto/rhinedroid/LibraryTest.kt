/*
 * Tests the music library as the page sees it under Robolectric. Messages posted through Host
 * start scans, cancellations, folder picks and removals. The results are read back through the
 * /native/library JSON, the library-status events and the /native/cover responses. MusicDevice
 * supplies the device index, the permission answer and media-change signals. scan waits for the
 * end of the scan it started, so assertions read a settled library, and tree builds a library with
 * a picked folder as its second root for the folder tests.
 */
package com.melveto.rhinedroid

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.melveto.rhinedroid.stubs.Host
import com.melveto.rhinedroid.stubs.MusicDevice
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Every helper asks the route again, so each assertion sees the library as it is after the
     * latest scan.
     */
    private fun library(activity: Activity) = JSONObject(Host.get(activity, "/native/library")!!.data.readBytes().decodeToString())
    private fun albums(library: JSONObject) = library.getJSONArray("albums").let { a -> (0 until a.length()).map(a::getJSONObject) }
    private fun album(activity: Activity, title: String) = albums(library(activity)).single { it.getString("title") == title }
    private fun titles(album: JSONObject) = album.getJSONArray("tracks").let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("title") } }
    /**
     * Only library-status events carry the running flag, count and error the tests check.
     */
    private fun status(events: List<JSONObject>) = events.filter { it.optString("type") == "library-status" }

    /** Posts [message] and waits for the scan it starts to end; returns the events it brought. */
    private fun scan(activity: Activity, message: String): List<JSONObject> {
        val before = Host.events(activity).size
        Host.post(activity, message)
        // before is counted ahead of the post, so drop(before) leaves only the events from this
        // message onward.
        return MusicDevice.await(activity, done = MusicDevice.scanEnd(activity, before)).drop(before)
    }

    private fun tree(activity: Activity): File {
        val copy = MusicDevice.sample()
        // With permission granted, choose-folder adds the folder as a second root and scans it;
        // the copy is returned so tests can edit its index or files afterwards.
        MusicDevice.install(File(copy, "index.json"), listOf(File(copy, "folder")))
        MusicDevice.grant(true)
        scan(activity, """{"type":"choose-folder","id":3}""")
        return copy
    }

    @Test
    fun scanAsksForThePermissionThenIndexesTheDeviceAudio() {
        val activity = Host.start().get()
        val copy = MusicDevice.sample()
        MusicDevice.install(File(copy, "index.json"), emptyList())
        assertEquals(false, library(activity).getBoolean("permission"))
        val events = scan(activity, """{"type":"scan","id":1}""")
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Exactly two status events: running with count 0 at the start, then stopped with count 5.
        assertEquals(listOf(true to 0, false to 5), status(events).map { it.getBoolean("running") to it.getInt("count") })
        val library = library(activity)
        assertEquals(listOf("device-album-1", "device-album-2", "device-album-3"), albums(library).map { it.getString("id") })
        val harbour = albums(library)[0]
        assertEquals(listOf("Lanterns", "Pier", "Tide"), titles(harbour))
        // The first listed track is device-track-3, so the listed order and the track ids need not
        // agree.
        assertEquals("device-track-3", harbour.getJSONArray("tracks").getJSONObject(0).getString("id"))
        assertEquals("群星", harbour.getString("artist"))
        assertEquals("Sol Hart", harbour.getJSONArray("producers").getJSONObject(0).getString("name"))
        assertEquals("Ina Bell Trio", albums(library)[1].getString("artist"))
        // The same albums, in the same order, are written to library-v2.json in filesDir.
        val cached = JSONObject(File(activity.filesDir, "library-v2.json").readText())
        assertEquals(albums(library).map { it.getString("id") }, albums(cached).map { it.getString("id") })
    }

    @Test
    fun cancelScanKeepsThePreviousLibrary() {
        val activity = Host.start().get()
        val index = File(MusicDevice.scanned(activity), "index.json")
        // A completed scan would rename Quiet Room; finding it unchanged after cancel-scan shows
        // the earlier library was kept, and held lets cancel-scan arrive while the scan is still
        // running.
        index.writeText(index.readText().replace("\"Quiet Room\"", "\"Loud Room\""))
        MusicDevice.media.held = true
        val before = Host.events(activity).size
        Host.post(activity, """{"type":"scan","id":1}""")
        Host.post(activity, """{"type":"cancel-scan","id":2}""")
        val events = MusicDevice.await(activity, done = MusicDevice.scanEnd(activity, before)).drop(before)
        assertEquals("扫描已取消，保留上次曲库。", status(events).last().getString("error"))
        assertEquals("Ina Bell Trio", album(activity, "Quiet Room").getString("artist"))
    }

    @Test
    fun chooseFolderScansTheTreeWithItsTagsAndCover() {
        val activity = Host.start().get()
        val copy = tree(activity)
        val roots = library(activity).getJSONArray("roots")
        assertEquals("folder" to "online", roots.getJSONObject(1).let { it.getString("label") to it.getString("status") })
        // The tagged folder is an album with its cover; 03.wav is left to the device index's album.
        val night = albums(library(activity)).filter { it.getString("title") == "Night Songs" }
        // Two albums share the title: Moth alone, and Owl with Dusk from the tagged folder whose
        // cover is checked next.
        assertEquals(listOf(listOf("Moth"), listOf("Owl", "Dusk")), night.map(::titles))
        assertEquals(true, night[1].getString("coverDocument").endsWith("cover.jpg"))
        // The query part of the cover URL is cut off before the request; the served image is 512
        // pixels wide.
        assertEquals(512, ImageIO.read(Host.get(activity, night[1].getString("coverUrl").substringBefore('?'))!!.data).width)
        assertEquals(listOf("Stray"), titles(album(activity, "Loose")))
        // Tags are read again only when the file changed.
        val index = File(copy, "index.json")
        // Editing only the index leaves Owl in place because the audio file is unchanged; moving
        // the modification time of 02.wav forward by 5 seconds makes the next scan read Barn Owl.
        index.writeText(index.readText().replace("\"Owl\"", "\"Barn Owl\""))
        MusicDevice.changed()
        scan(activity, """{"type":"scan","id":4}""")
        assertEquals(listOf("Owl", "Dusk"), titles(albums(library(activity)).last { it.getString("title") == "Night Songs" }))
        File(copy, "folder/Night/02.wav").apply { setLastModified(lastModified() + 5000) }
        scan(activity, """{"type":"scan","id":5}""")
        assertEquals(listOf("Barn Owl", "Dusk"), titles(albums(library(activity)).last { it.getString("title") == "Night Songs" }))
    }

    @Test
    fun anUnreadableTreeStaysOfflineUntilRemoved() {
        val activity = Host.start().get()
        val folder = File(tree(activity), "folder")
        val uri = library(activity).getJSONArray("roots").getJSONObject(1).getString("path")
        // Once the folder is renamed away, its albums stay listed but marked offline and the root
        // reports offline until remove-folder drops them.
        folder.renameTo(File(folder.parentFile, "gone"))
        scan(activity, """{"type":"scan","id":4}""")
        assertEquals(true, album(activity, "Loose").getBoolean("offline"))
        assertEquals("offline", library(activity).getJSONArray("roots").getJSONObject(1).getString("status"))
        scan(activity, JSONObject().put("type", "remove-folder").put("uri", uri).put("id", 5).toString())
        // Only the three device albums and one root remain.
        assertEquals(listOf("Harbour Lights", "Quiet Room", "Night Songs"), albums(library(activity)).map { it.getString("title") })
        assertEquals(1, library(activity).getJSONArray("roots").length())
    }

    @Test
    fun coverIsAScaledJpegOnlyForAnAlbumWithArt() {
        val activity = Host.start().get()
        MusicDevice.scanned(activity)
        val cover = Host.get(activity, "/native/cover/1")!!
        assertEquals("image/jpeg", cover.mimeType)
        val image = ImageIO.read(cover.data)
        assertEquals(512 to 384, image.width to image.height)
        // Nothing from the library; the asset loader then answers without data.
        assertNull(Host.get(activity, "/native/cover/2")!!.data)
        assertNull(Host.get(activity, "/native/cover/abc")!!.data)
    }

    @Test
    fun aBurstOfMediaChangesRescansOnceAfterItSettles() {
        val activity = Host.start().get()
        MusicDevice.scanned(activity)
        val before = Host.events(activity).size
        val looper = shadowOf(Looper.getMainLooper())
        // After the last change the looper idles 500 and then 600 ms with no scan, and 200 ms more
        // brings exactly one, so the rescan comes 1100 to 1300 ms after the latest change and
        // earlier changes start none of their own.
        repeat(3) { MusicDevice.changed(); looper.idleFor(Duration.ofMillis(500)) }
        looper.idleFor(Duration.ofMillis(600))
        assertEquals(0, status(Host.events(activity).drop(before)).size)
        looper.idleFor(Duration.ofMillis(200))
        val events = MusicDevice.await(activity, done = MusicDevice.scanEnd(activity, before)).drop(before)
        assertEquals(listOf(true, false), status(events).map { it.getBoolean("running") })
    }

    @Test
    fun refusalsAndOlderIndexesAreHandled() {
        val activity = Host.start().get()
        val copy = MusicDevice.sample()
        // Putting refuse first in the index makes it reject queries for genre and bitrate; the
        // retried scan still succeeds and genreId falls back to device.
        val index = File(copy, "index.json").apply { writeText(readText().replaceFirst("{", """{"refuse":["genre","bitrate"],""")) }
        MusicDevice.install(index, emptyList())
        MusicDevice.allow = false
        Host.post(activity, """{"type":"scan","id":1}""")
        // The refused permission produces one status event in all, carrying the error, with no
        // running event before it.
        assertEquals("未获得音乐权限。可在系统应用设置中允许读取音乐后重试。", status(Host.events(activity)).single().getString("error"))
        // An index without GENRE and BITRATE is asked again without them.
        MusicDevice.grant(true)
        scan(activity, """{"type":"scan","id":2}""")
        assertEquals("device", album(activity, "Harbour Lights").getString("genreId"))
        // A cancelled picker adds no folder.
        Host.post(activity, """{"type":"choose-folder","id":3}""")
        assertEquals(1, library(activity).getJSONArray("roots").length())
    }
}
