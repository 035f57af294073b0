/*
 * Tests the metadata features reached through library-api messages, using a Robolectric activity
 * over the index in src/test/resources/metadata. The features are the MusicBrainz contact, genre
 * overrides, and the enrich, credits and introductions lookups. api posts each request with a new
 * id and waits for the response event carrying that id. Lookups go on after that reply, so their
 * outcome is read from the library JSON. There each kind has a block with running, totals and
 * errors, and until polls it while advancing the clock. The tests save a contact before any
 * lookup, because lookups are refused without one.
 */
package com.melveto.rhinedroid

import android.os.Looper
import com.melveto.rhinedroid.stubs.Host
import com.melveto.rhinedroid.stubs.MusicDevice
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MetadataTest {
    private lateinit var activity: MainActivity
    /**
     * A new number for every call, so a response is never confused with one from an earlier
     * request.
     */
    private var id = 0
    /**
     * A getter builds a fresh object each time, so the put(onlineEnabled, false) in one test does
     * not change later uses.
     */
    private val contact get() = JSONObject().put("musicBrainzContact", "rhine@example.org").put("onlineEnabled", true)

    /** MainActivity over the scanned index of src/test/resources/metadata, with the contact set if [configured]. */
    private fun open(configured: Boolean = true) {
        activity = Host.start().get()
        MusicDevice.install(File(javaClass.getResource("/metadata/index.json")!!.toURI()), emptyList())
        MusicDevice.grant(true)
        scan()
        if (configured) api("/api/config", contact)
    }

    private fun scan() = MusicDevice.scanEnd(activity).let { Host.post(activity, """{"type":"scan"}"""); MusicDevice.await(activity, done = it) }

    private fun api(route: String, body: JSONObject? = null): JSONObject {
        val n = ++id
        fun reply(event: JSONObject) = event.optString("type") == "response" && event.optInt("id") == n
        Host.post(activity, JSONObject().put("type", "library-api").put("id", n).put("route", route).putOpt("body", body))
        // single over the matching events fails if two responses ever share an id.
        return MusicDevice.await(activity) { it.any(::reply) }.single(::reply)
    }

    /**
     * Album numbers become device-album-N ids; force asks for a lookup even where a recent one is
     * stored.
     */
    private fun run(kind: String, vararg albums: Int, force: Boolean = false) =
        api("/api/library/$kind", JSONObject().put("force", force).put("albumIds", JSONArray(albums.map { "device-album-$it" })))

    private fun library() = JSONObject(Host.get(activity, "/native/library")!!.data.readBytes().decodeToString())
    private fun album(n: Int, library: JSONObject = library()) = library.getJSONArray("albums")
        .let { a -> (0 until a.length()).map(a::getJSONObject) }.single { it.getString("id") == "device-album-$n" }
    private fun status(n: Int, key: String, library: JSONObject) = album(n, library).getJSONObject(key).getString("status")
    /**
     * optString gives an empty trackId for an album-wide credit, such as the MusicBrainz producer
     * entry.
     */
    private fun producers(album: JSONObject) = album.getJSONArray("producers").let { p -> (0 until p.length()).map(p::getJSONObject) }
        .map { listOf(it.getString("name"), it.getString("role"), it.getString("source"), it.optString("trackId")) }

    /** Runs the main looper and moves the clock the catalog spaces its requests by, until [done] holds. */
    private fun until(done: (JSONObject) -> Boolean): JSONObject {
        repeat(1000) {
            // Each step idles 100 ms of looper time so delayed requests fire, and the real 5 ms
            // sleep lets background threads post; 1000 steps cover 100 seconds of that clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            library().let { if (done(it)) return it }
        }
        error("timed out: ${library()}")
    }

    private fun finish(kind: String) = until { !it.getJSONObject(kind).getBoolean("running") }

    @Test
    fun configStoresAValidContactAndRefusesAnInvalidOne() {
        open(configured = false)
        assertFalse(api("/api/config").getJSONObject("result").getBoolean("musicBrainzConfigured"))
        api("/api/config", contact)
        val read = api("/api/config").getJSONObject("result")
        assertEquals(listOf("rhine@example.org", true, true), listOf("musicBrainzContact", "musicBrainzConfigured", "onlineEnabled").map(read::get))
        assertTrue(library().getBoolean("onlineEnabled"))
        // All are refused with the same message: nothing after @, a non-HTTPS URL, a control
        // character, and a 241-character address; the stored contact is kept.
        for (bad in listOf("a@", "http://example.org", "a\u0007@example.org", "x".repeat(238) + "@ab")) {
            assertEquals("请填写有效联系邮箱或 HTTPS 项目网址", api("/api/config", JSONObject().put("musicBrainzContact", bad)).getString("error"))
        }
        assertEquals("rhine@example.org", api("/api/config").getJSONObject("result").getString("musicBrainzContact"))
        // Accepted values are stored trimmed; saving a contact without onlineEnabled turns online
        // off, as the last check shows.
        for (good in listOf("a@b", " https://example.org/rhine ")) {
            assertEquals(good.trim(), api("/api/config", JSONObject().put("musicBrainzContact", good)).getJSONObject("result").getString("musicBrainzContact"))
        }
        assertFalse(library().getBoolean("onlineEnabled"))
    }

    @Test
    fun genreOverrideShowsInTheLibraryAndItsCounts() {
        open(configured = false)
        fun genre(album: String, genre: String) = api("/api/album/genre", JSONObject().put("albumId", album).put("genre", genre))
        // The genre is trimmed and replaces the album's genreId at once.
        assertTrue(genre("device-album-1", " Mandopop ").getJSONObject("result").getBoolean("ok"))
        val library = library()
        assertEquals("Mandopop", album(1, library).getString("genreId"))
        val counts = library.getJSONArray("genres").let { g -> (0 until g.length()).map(g::getJSONObject) }.associate { it.getString("id") to it.getInt("albumCount") }
        assertEquals(mapOf("device" to 4, "Mandopop" to 1), counts)
        // Refused: an unknown album, a blank genre, an 81-character genre and one holding a NUL
        // character; album 2 keeps device.
        for ((album, name) in listOf("device-album-9" to "Rock", "device-album-2" to " ", "device-album-2" to "x".repeat(81), "device-album-2" to "a\u0000b")) {
            assertTrue(genre(album, name).has("error"))
        }
        assertEquals("device", album(2).getString("genreId"))
    }

    @Test
    fun enrichFindsProducersAndTheReleaseOnMusicBrainz() {
        open(configured = false)
        assertEquals("请先在 MusicBrainz 设置中填写联系信息", run("enrich", 1).getString("error"))
        api("/api/config", contact)
        val before = Host.events(activity).size
        assertTrue(run("enrich", 1, 2, 5).getJSONObject("result").getBoolean("ok"))
        // The reply comes before the work ends: the block already shows running with all three
        // albums as total.
        library().getJSONObject("enrich").let { assertEquals(true to 3, it.getBoolean("running") to it.getInt("total")) }
        val library = finish("enrich")
        val fantasy = album(1, library)
        assertEquals("6e4a1c2b-3d5f-4a7b-9c1d-2e3f4a5b6c01", fantasy.getJSONObject("online").getString("releaseId"))
        assertEquals(listOf(listOf("周杰伦", "producer", "MusicBrainz", ""), listOf("钟兴民", "arranger", "MusicBrainz", "device-track-11"),
            listOf("周杰伦", "composer", "MusicBrainz", "device-track-12")), producers(fantasy))
        assertEquals("mandopop", fantasy.getString("genreId"))
        assertEquals(listOf("matched", "uncertain", "not-found"), listOf(1, 2, 5).map { status(it, "online", library) })
        val block = library.getJSONObject("enrich")
        // completed counts all three albums, updated only the matched one, and notFound the
        // uncertain and missing ones, giving 2.
        assertEquals(listOf(3, 1, 2, 0), listOf("completed", "updated", "notFound", "failed").map(block::getInt))
        MusicDevice.await(activity) { events -> events.drop(before).count { it.optString("type") == "metadata-updated" } == 4 } // an album each, and the end
    }

    @Test
    fun creditsComeFromQqMusicTrackByTrack() {
        open()
        run("credits", 1, 2, 5)
        val library = finish("credits")
        assertEquals(listOf("matched", "partial", "not-found"), listOf(1, 2, 5).map { status(it, "creditsLookup", library) })
        // Album 2 is partial because only one of its two tracks found credits.
        assertEquals(1 to 2, album(2, library).getJSONObject("creditsLookup").let { it.getInt("matchedTracks") to it.getInt("totalTracks") })
        val credits = producers(album(1, library))
        // Track credits are added among the producers, so containsAll is used instead of an exact
        // list.
        assertTrue(credits.containsAll(listOf(listOf("方文山", "作词", "QQ Music", "device-track-11"), listOf("徐若瑄", "作词", "QQ Music", "device-track-12"))))
        assertEquals("https://y.qq.com/n/ryqq/songDetail/002HkBs33aT5Ho", album(1, library).getJSONArray("producers").getJSONObject(0).getString("url"))
    }

    @Test
    fun introductionsComeFromWikipediaWithTheirSource() {
        open()
        run("introductions", 1, 2, 5)
        val library = finish("introductions")
        assertTrue(album(1, library).getString("description").startsWith("《范特西》是周杰伦"))
        val sources = listOf(1, 2).map { album(it, library).getJSONObject("descriptionSource").let { s -> s.getString("name") to s.getString("url") } }
        // Album 1's source is the Chinese edition with its title percent-encoded, album 2's the
        // English one; album 5 finds none.
        assertEquals(listOf("维基百科" to "https://zh.wikipedia.org/wiki/" + URLEncoder.encode("范特西_(专辑)", "UTF-8"),
            "Wikipedia" to "https://en.wikipedia.org/wiki/Greatest_Hits_%28Queen_album%29"), sources)
        assertEquals(listOf("matched", "matched", "not-found"), listOf(1, 2, 5).map { status(it, "introduction", library) })
    }

    @Test
    fun aLookupIsReusedForSevenDaysUnlessForced() {
        open()
        fun checked(library: JSONObject) = album(1, library).getJSONObject("online").getString("checkedAt")
        run("enrich", 1)
        val first = checked(finish("enrich"))
        run("enrich", 1)
        val again = finish("enrich")
        // The unforced second run keeps the stored checkedAt and counts the album as completed but
        // not updated; force makes a new lookup with a new checkedAt.
        assertEquals(first, checked(again))
        assertEquals(1 to 0, again.getJSONObject("enrich").let { it.getInt("completed") to it.getInt("updated") })
        run("enrich", 1, force = true)
        assertNotEquals(first, checked(finish("enrich")))
    }

    @Test
    fun aRetryableAnswerOrA403StopsTheBatchAndSetsRetryAt() {
        open()
        val prefs = activity.getSharedPreferences("metadata", 0)
        val started = System.currentTimeMillis()
        var waiting = ""
        run("enrich", 3, 5)
        // waitingSource is set only while the batch waits, so each poll keeps the last non-empty
        // value seen before running turns false.
        var library = until { it.getJSONObject("enrich").optString("waitingSource").let { s -> if (s.isNotEmpty()) waiting = s }; !it.getJSONObject("enrich").getBoolean("running") }
        assertEquals("MusicBrainz", waiting)
        assertEquals("error", status(3, "online", library))
        // The 503 for album 3 pauses the batch before album 5 is looked up.
        assertFalse(album(5, library).has("online"))
        assertTrue(library.getJSONObject("enrich").getString("error").startsWith("MusicBrainz（musicbrainz.org）返回 HTTP 503，已有资料保留。查询已暂停"))
        val retryAt = prefs.getLong("retryAt-MUSICBRAINZ", 0)
        assertTrue(retryAt > started)
        run("enrich", 4, 5)
        library = finish("enrich")
        // A 403 for album 4 stops the batch the same way and moves retryAt further out.
        assertTrue(album(4, library).getJSONObject("online").getString("error").contains("HTTP 403"))
        assertFalse(album(5, library).has("online"))
        assertTrue(prefs.getLong("retryAt-MUSICBRAINZ", 0) > retryAt)
    }

    @Test
    fun cancelStopsTheRunningLookupAndKeepsWhatWasFetched() {
        open()
        run("enrich", 1, 3, 5)
        // Only one lookup runs at a time, so credits is refused while enrich runs.
        assertEquals("已有资料查询正在运行，请等待完成或取消", run("credits", 1).getString("error"))
        until { it.getJSONObject("enrich").getInt("completed") >= 1 }
        assertTrue(api("/api/library/cancel-metadata").getJSONObject("result").getBoolean("ok"))
        val library = finish("enrich")
        assertEquals("matched", status(1, "online", library))
        assertFalse(album(3, library).has("online") || album(5, library).has("online"))
        // Cancelling after the first album keeps its match and leaves the other two unchecked, so
        // completed stays 1.
        assertEquals("查询已取消，已取得的资料保留" to 1, library.getJSONObject("enrich").let { it.getString("error") to it.getInt("completed") })
    }

    @Test
    fun aScanStartsEnrichOnlyWhenOnlineWithAContact() {
        open(configured = false)
        api("/api/config", contact.put("onlineEnabled", false))
        scan()
        scan() // the scan executor runs one scan (and its afterScan) at a time
        // With online off neither scan started enrich, so its block has no total.
        assertFalse(library().getJSONObject("enrich").has("total"))
        api("/api/config", contact)
        scan()
        // With online on and a contact, the scan itself starts enrich over all five albums.
        assertEquals(5, until { it.getJSONObject("enrich").optInt("completed") >= 1 }.getJSONObject("enrich").getInt("total"))
        assertEquals("matched", status(1, "online", library()))
        api("/api/library/cancel-metadata")
        finish("enrich")
    }
}
