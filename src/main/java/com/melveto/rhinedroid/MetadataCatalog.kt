/*
 * Keeps a cache of per-album metadata found online and lays it over the library's album JSON, and
 * runs lookup jobs against MusicBrainz, QQ Music and Wikipedia/Wikidata. Requests from the UI
 * arrive through api() on one executor, and a lookup job runs on a second, so a long job never
 * blocks config changes or cancel. Each album's result goes through commit(), which writes the
 * whole cache atomically and then swaps the in-memory copy; overlay() reads that copy under the
 * same lock. Progress lives in the volatile status object, which is always replaced and never
 * changed in place, and onChanged is posted to the main thread after each change. All network
 * calls pass through get(), which waits out per-source pacing and retry times stored in
 * preferences.
 */
package com.melveto.rhinedroid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance owns both executors, the cache and the job state, so every job and its cancellation
 * must go through the same instance.
 */
class MetadataCatalog(private val context: Context) {
    /**
     * A getter, so each use calls LibraryRepository.get(context) again rather than keeping a
     * reference.
     */
    private val library: LibraryRepository get() = LibraryRepository.get(context)
    private val prefs = context.getSharedPreferences("metadata", Context.MODE_PRIVATE)
    /**
     * The cache file maps album id to that album's saved fields; AtomicFile means a failed write
     * leaves the old file intact.
     */
    private val store = AtomicFile(File(context.filesDir, "album-metadata.json"))
    /**
     * Only valid after loadCache(); replaced as a whole by commit() and never edited in place.
     */
    private var records = JSONObject()
    private var loaded = false
    /**
     * Runs at most one lookup job at a time, together with the running check in start().
     */
    private val jobs = Executors.newSingleThreadExecutor()
    /**
     * Serializes api() calls so they run in order and off the main thread.
     */
    private val requests = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Every update builds a new JSONObject from a copy, so readers on other threads never see a
     * partly built object.
     */
    @Volatile private var status = JSONObject()
    /**
     * Holds the SystemClock.elapsedRealtime() of the last request per source; in this class only
     * the job thread reaches it, through get().
     */
    private val lastRequests = mutableMapOf<MetadataSource, Long>()
    private val jobLock = Any()
    /**
     * Kind of the active job, or null when idle; set under jobLock and cleared in the job's
     * finally block.
     */
    @Volatile private var running: String? = null
    @Volatile private var canceled = false
    /**
     * The in-flight connection, kept so cancel() can disconnect it from another thread.
     */
    @Volatile private var connection: HttpsURLConnection? = null

    /**
     * Always invoked through main.post, so listeners run on the main thread.
     */
    var onChanged: (() -> Unit)? = null

    /**
     * Reads the file once; after that commit() keeps records current. A missing file gives an
     * empty cache quietly, and only a file that exists but cannot be read or parsed is logged.
     */
    @Synchronized
    private fun loadCache() {
        if (loaded) return
        records = runCatching { JSONObject(store.openRead().bufferedReader().use { it.readText() }) }.getOrElse {
            if (store.baseFile.exists()) RhineLog.error("metadata-cache", it)
            JSONObject()
        }
        loaded = true
    }

    /**
     * Fingerprint of the local album, e.g. title "A", artist "B", modified 123 gives
     * ["A","B",123]; saved online fields only apply while this string matches.
     */
    private fun identity(album: JSONObject) = JSONArray()
        .put(album.optString("title")).put(album.optString("artist")).put(album.optLong("modified")).toString()

    /**
     * Mutates and returns the library JSON passed in. Saved fields are copied onto each album only
     * when its stored identity matches the album now, while the bookkeeping keys queriedAt,
     * genreOverride and identity are never copied. A non-blank genre override is applied whether
     * or not the identity matches.
     */
    @Synchronized
    fun overlay(value: JSONObject): JSONObject {
        loadCache()
        val albums = value.getJSONArray("albums")
        for (i in 0 until albums.length()) {
            val album = albums.getJSONObject(i)
            // Albums with no cache entry are left as the library reported them.
            val saved = records.optJSONObject(album.getString("id")) ?: continue
            val keys = saved.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if ((key == "genreOverride" || saved.optString("identity") == identity(album)) && key != "queriedAt" && key != "genreOverride" && key != "identity") {
                    // Producers are merged rather than replaced, so credits from the library and
                    // from the cache both survive.
                    if (key == "producers") {
                        val current = album.optJSONArray(key) ?: JSONArray()
                        val previous = saved.getJSONArray(key)
                        val merged = JSONArray()
                        // Entries are deduplicated on name|role|source|trackId with the album's
                        // current list first, so a saved duplicate never overrides a current
                        // entry.
                        val seen = linkedSetOf<String>()
                        ((0 until current.length()).map { current.getJSONObject(it) } + (0 until previous.length()).map { previous.getJSONObject(it) })
                            .forEach { entry ->
                                val key = listOf("name", "role", "source", "trackId").joinToString("|") { entry.optString(it) }
                                if (seen.add(key)) merged.put(entry)
                            }
                        album.put(key, merged)
                    } else {
                        album.put(key, saved.get(key))
                    }
                }
            }
            // The override outlives a rescan that changes the album's identity.
            if (saved.optString("genreOverride").isNotBlank()) {
                album.put("genreId", saved.getString("genreOverride"))
            }
        }
        // Called after overrides are applied, so the rebuild sees the overridden genreId values.
        library.rebuildGenres(value)
        value.put("onlineEnabled", prefs.getBoolean("onlineEnabled", false))
        // The job that ran last keeps its summary under its own kind even after it ends; the other
        // two kinds report running false.
        listOf("introductions", "credits", "enrich").forEach {
            value.put(it, if (status.optString("kind") == it) JSONObject(status.toString()) else JSONObject().put("running", false))
        }
        return value
    }

    /**
     * Merges patch into the album's entry on a deep copy of the cache, writes the full copy to
     * disk and only then makes it live, so memory and file stay the same if the write fails.
     */
    @Synchronized
    private fun commit(id: String, patch: JSONObject) {
        loadCache()
        val next = JSONObject(records.toString())
        val current = next.optJSONObject(id) ?: JSONObject()
        // When the patch brings a different identity, the old entry is dropped and only
        // genreOverride is kept; e.g. a retagged album loses stale producers but keeps the user's
        // genre.
        val base = if (patch.has("identity") && patch.optString("identity") != current.optString("identity")) JSONObject().put("genreOverride", current.opt("genreOverride")) else current
        patch.keys().forEach { base.put(it, patch.get(it)) }
        next.put(id, base)
        var output: FileOutputStream? = null
        try {
            output = store.startWrite()
            output.write(next.toString().toByteArray())
            store.finishWrite(output)
            // Reached only after finishWrite, so a failed write leaves records unchanged.
            records = next
        } catch (error: Exception) {
            // Discards the partial temp file, then rethrows so the job counts the failure.
            store.failWrite(output)
            throw error
        }
    }

    /**
     * Starts background enrichment after a library scan, but only when online lookup is on and a
     * contact is set.
     */
    fun afterScan() {
        if (prefs.getBoolean("onlineEnabled", false) && prefs.getString("contact", "").orEmpty().isNotBlank()) {
            // Errors such as a job already running or an empty library are ignored here.
            runCatching { start("enrich", null, false) }
        }
    }

    /**
     * The flag is checked between albums, before each request attempt and while waiting in
     * awaitSource; disconnect aborts a request already in flight.
     */
    fun cancel() {
        canceled = true
        connection?.disconnect()
    }

    /**
     * Returns at once; the route runs on the requests executor and the Result, success or
     * exception, is posted to the main thread.
     */
    fun api(message: JSONObject, reply: (Result<Any>) -> Unit) = requests.execute {
        val result = runCatching {
            when (val route = message.getString("route")) {
                "/api/config" -> {
                    // Without a body the route only reads the settings back.
                    message.optJSONObject("body")?.let {
                        val contact = it.optString("musicBrainzContact").trim()
                        // Accepts 3 to 240 characters with no control characters, containing '@'
                        // or starting with an HTTPS scheme.
                        require(contact.length in 3..240 && contact.none(Char::isISOControl) && ('@' in contact || contact.startsWith("https://"))) { "请填写有效联系邮箱或 HTTPS 项目网址" }
                        prefs.edit().putString("contact", contact).putBoolean("onlineEnabled", it.optBoolean("onlineEnabled")).apply()
                    }
                    JSONObject().put("musicBrainzContact", prefs.getString("contact", ""))
                        .put("musicBrainzConfigured", !prefs.getString("contact", "").isNullOrBlank())
                        .put("onlineEnabled", prefs.getBoolean("onlineEnabled", false))
                }
                "/api/album/genre" -> checkNotNull(message.optJSONObject("body")).let {
                    // The album must exist, and the genre must be 1 to 80 characters with no
                    // control characters.
                    val id = it.getString("albumId"); require(library.album(id) != null)
                    val genre = it.getString("genre").trim(); require(genre.length in 1..80 && genre.none(Char::isISOControl))
                    commit(id, JSONObject().put("genreOverride", genre)); JSONObject().put("ok", true)
                }
                "/api/library/cancel-metadata" -> { cancel(); JSONObject().put("ok", true) }
                "/api/library/credits", "/api/library/enrich", "/api/library/introductions" -> {
                    // The last path segment picks the job kind, e.g. /api/library/credits gives
                    // credits; a missing force flag means false.
                    val body = message.optJSONObject("body"); start(route.substringAfterLast('/'), body?.optJSONArray("albumIds"), body?.optBoolean("force") ?: false); JSONObject().put("ok", true)
                }
                else -> error("不支持的资料操作")
            }
        }
        main.post { reply(result) }
    }

    /**
     * Runs on the requests thread: it validates the request, claims the single job slot and queues
     * the loop on jobs. Failures before the job is queued reach the caller through api()'s Result.
     */
    private fun start(kind: String, ids: JSONArray?, force: Boolean) {
        if (kind == "enrich") require(prefs.getString("contact", "").orEmpty().isNotBlank()) { "请先在 MusicBrainz 设置中填写联系信息" }
        val albums = library.library().getJSONArray("albums")
        // Null ids means every album; duplicate ids collapse in the set.
        val selected = ids?.let { (0 until it.length()).map(it::getString).toSet() }
        val targets = (0 until albums.length()).map(albums::getJSONObject).filter { selected == null || it.getString("id") in selected }
        require(targets.isNotEmpty()) { "没有可查询的专辑" }
        // Every requested id must exist in the library, otherwise nothing starts.
        if (selected != null) require(targets.map { it.getString("id") }.toSet().containsAll(selected))
        // Check and set happen under one lock, so two concurrent starts cannot both pass.
        synchronized(jobLock) {
            check(running == null) { "已有资料查询正在运行，请等待完成或取消" }
            canceled = false
            running = kind
        }
        status = JSONObject().put("kind", kind).put("running", true).put("completed", 0).put("total", targets.size).put("updated", 0).put("notFound", 0).put("failed", 0)
        jobs.execute {
            var completed = 0; var updated = 0; var notFound = 0; var failed = 0
            // Key under which each kind records its outcome status in the result.
            val outcomeKey = when (kind) { "credits" -> "creditsLookup"; "introductions" -> "introduction"; else -> "online" }
            try {
                for (album in targets) {
                    if (canceled) break
                    val albumId = album.getString("id")
                    // An album removed from the library during the job stops the whole job as if
                    // canceled.
                    if (library.album(albumId) == null) { canceled = true; break }
                    val fingerprint = identity(album)
                    // A timestamp only counts when the saved identity still matches, so a changed
                    // album is queried again.
                    val last = synchronized(this) {
                        records.optJSONObject(albumId)?.takeIf { it.optString("identity") == fingerprint }
                            ?.optJSONObject("queriedAt")?.optLong(kind) ?: 0
                    }
                    // 7 × 86,400,000 ms is seven days; an album queried for this kind three days
                    // ago is counted as completed and skipped unless force is set.
                    if (!force && System.currentTimeMillis() - last < 7 * 86400000L) { completed++; continue }
                    status = JSONObject(status.toString()).put("currentAlbum", album.optString("title"))
                    var stopAfterPublish = false
                    val result = try {
                        when (kind) { "credits" -> credits(album); "introductions" -> introduction(album); else -> enrich(album) }
                    } catch (error: Exception) {
                        // Errors caused by cancellation end the loop without being recorded.
                        if (canceled) break
                        RhineLog.error("metadata-$kind", error)
                        failed++
                        val requestError = error as? MetadataRequestException
                        // Retryable errors and HTTP 403 stop the job after this album's error is
                        // saved, leaving later albums for a later run.
                        stopAfterPublish = requestError?.retryable == true || requestError?.httpStatus == 403
                        if (stopAfterPublish) status = JSONObject(status.toString()).put("error", "${error.message}。查询已暂停，再次查询将复用已完成专辑的缓存。")
                        // Prefers the source named by the request error; otherwise falls back to
                        // this kind's default source.
                        val source = requestError?.source?.label ?: when (kind) {
                            "credits" -> "QQ Music"; "introductions" -> "维基百科 / Wikidata"; else -> "MusicBrainz"
                        }
                        JSONObject().put(
                            outcomeKey,
                            JSONObject().put("status", "error").put("error", error.message?.take(240)).put("checkedAt", stamp()).put("source", source)
                        )
                    }
                    // A cancel during the lookup discards this album's result unsaved.
                    if (canceled) break
                    val saved = synchronized(this) { records.optJSONObject(albumId)?.takeIf { it.optString("identity") == fingerprint } }
                    // Keeps other kinds' timestamps for this album and stamps only the current
                    // kind.
                    val timestamps = JSONObject(saved?.optJSONObject("queriedAt")?.toString() ?: "{}"); timestamps.put(kind, System.currentTimeMillis())
                    val itemStatus = result.optJSONObject(outcomeKey)?.optString("status")
                    // An error outcome gets no new timestamp for this kind.
                    if (itemStatus != "error") result.put("queriedAt", timestamps)
                    result.put("identity", fingerprint)
                    // Runs on the job thread; an exception here goes to the outer catch and ends
                    // the job.
                    commit(albumId, result)
                    // A null, not-found or uncertain status counts as notFound; errors were
                    // already counted in failed.
                    when (itemStatus) { "matched", "partial" -> updated++; "error" -> Unit; else -> notFound++ }
                    completed++
                    status = JSONObject(status.toString()).put("completed", completed).put("updated", updated).put("notFound", notFound).put("failed", failed)
                    main.post { onChanged?.invoke() }
                    // The break comes after commit and the progress update, so the error result is
                    // saved and shown.
                    if (stopAfterPublish) break
                }
            } catch (error: Exception) {
                status = JSONObject(status.toString()).put("error", error.message); RhineLog.error("metadata-job", error)
            } finally {
                // A cancel message takes the place of any earlier error in the final status.
                status = JSONObject(status.toString()).put("running", false).put("completed", completed).put("error", if (canceled) "查询已取消，已取得的资料保留" else status.opt("error"))
                // Frees the slot so start() can run the next job.
                running = null
                main.post { onChanged?.invoke() }
            }
        }
    }

    private fun stamp() = java.time.Instant.now().toString()

    private fun encode(value: String) = java.net.URLEncoder.encode(value, "UTF-8")

    /**
     * Blocks the job thread until both the stored retry time and the per-source gap have passed,
     * then records the request time. Ends by throwing when canceled.
     */
    private fun awaitSource(source: MetadataSource) {
        val delay = MetadataRequestPolicy.interval(source, !prefs.getString("contact", "").orEmpty().isBlank())
        while (!canceled) {
            val now = System.currentTimeMillis()
            // Wall-clock retry times from preferences: the source's own key and the shared
            // "retryAt" key, whichever is later.
            val until = maxOf(prefs.getLong(source.retryKey, 0), prefs.getLong("retryAt", 0))
            val last = lastRequests[source]
            // The longer of the two waits; e.g. with a 1000 ms interval and the last request 400
            // ms ago the wait is 600 ms, covered by three sleeps.
            val wait = maxOf(until - now, if (last != null) last + delay - SystemClock.elapsedRealtime() else 0)
            if (wait <= 0) {
                // Clears a retry notice shown earlier once waiting is over.
                if (status.has("retryAt")) { status = JSONObject(status.toString()).apply { remove("retryAt"); remove("waitingSource") }; main.post { onChanged?.invoke() } }
                lastRequests[source] = SystemClock.elapsedRealtime(); return
            }
            // Publishes the retry time only when it changes, so the 250 ms loop does not flood
            // onChanged.
            if (until > now && status.optLong("retryAt") != until) { status = JSONObject(status.toString()).put("retryAt", until).put("waitingSource", source.label); main.post { onChanged?.invoke() } }
            // Sleeps at most 250 ms at a time, so a cancel is noticed quickly.
            Thread.sleep(minOf(wait, 250))
        }
        throw IllegalStateException("查询已取消")
    }

    /**
     * Sends a GET, or a JSON POST when post is given, and returns the parsed body. Pacing and
     * retries are handed to MetadataRequestPolicy.execute, with awaitSource as the wait step and
     * the attempt number passed to each try.
     */
    private fun get(url: String, post: JSONObject? = null): JSONObject {
        val target = URI(url)
        // Only HTTPS is accepted, which the HttpsURLConnection cast below also relies on.
        require(target.scheme == "https")
        val source = MetadataSource.fromHost(target.host)
        return MetadataRequestPolicy.execute({ awaitSource(source) }) { attempt ->
            check(!canceled) { "查询已取消" }
            // Published in connection so cancel() can disconnect it; the finally block clears it.
            val exchange = (URL(url).openConnection() as HttpsURLConnection).also { connection = it }
            try {
                exchange.connectTimeout = 8000
                exchange.readTimeout = 8000
                // Redirects are not followed, so a 3xx response fails as a non-200 status.
                exchange.instanceFollowRedirects = false
                // The contact is put in the User-Agent when one is set.
                exchange.setRequestProperty("User-Agent", "RhineDroid/0.4.8 (${prefs.getString("contact", "").orEmpty().ifBlank { "Android local music metadata lookup" }})")
                exchange.setRequestProperty("Accept", "application/json")
                if (post != null) {
                    exchange.requestMethod = "POST"
                    exchange.doOutput = true
                    exchange.setRequestProperty("Content-Type", "application/json")
                    // Only qq() sends POST bodies, so the Referer goes only to that service.
                    exchange.setRequestProperty("Referer", "https://y.qq.com/")
                    exchange.outputStream.use { it.write(post.toString().toByteArray()) }
                }
                val responseCode = exchange.responseCode
                // Reads the body only for HTTP 200, with a cap of 2 × 1024 × 1024 = 2,097,152
                // bytes passed to MetadataResponse.read.
                val json = if (responseCode == 200) exchange.inputStream.use { JSONObject(String(MetadataResponse.read(it, 2 * 1024 * 1024))) } else null
                val apiCode = json?.optJSONObject("error")?.optString("code")
                // An HTTP 200 whose JSON has an error code is also a failure.
                if (responseCode != 200 || apiCode != null) {
                    val error = MetadataRequestException(source, target.host, responseCode, null, apiCode)
                    // A retry time is derived from Retry-After, the current time and the attempt
                    // number only for retryable errors and 403. It is saved in preferences, which
                    // awaitSource reads before any later request.
                    val retryAt = if (error.retryable || responseCode == 403) MetadataRequestPolicy.retryAt(exchange.getHeaderField("Retry-After"), System.currentTimeMillis(), attempt) else null
                    if (retryAt != null) prefs.edit().putLong(source.retryKey, retryAt).apply()
                    RhineLog.event("metadata-http-error", JSONObject().put("source", source.label).put("host", target.host).put("path", target.path).put("httpStatus", responseCode).put("apiCode", apiCode).put("attempt", attempt + 1).put("retryAt", retryAt))
                    // The thrown exception carries retryAt; the one built above was only used to
                    // decide retryability.
                    throw MetadataRequestException(source, target.host, responseCode, retryAt, apiCode)
                }
                checkNotNull(json)
            } finally { connection = null; exchange.disconnect() }
        }
    }

    /**
     * Every MusicBrainz call requires a contact and asks for JSON.
     */
    private fun mb(path: String, query: String): JSONObject {
        require(prefs.getString("contact", "").orEmpty().isNotBlank()) { "请先填写 MusicBrainz 联系信息" }
        return get("https://musicbrainz.org/ws/2/$path?fmt=json&$query")
    }

    /**
     * Searches releases by title and artist, keeps those MetadataMatch.album accepts, and goes on
     * only if they share one release group. It then collects credit relations for the release and
     * for recordings matched to local tracks.
     */
    private fun enrich(album: JSONObject): JSONObject {
        // Backslashes are escaped before quotes so the added backslashes are not doubled; e.g. He
        // said "Hi" becomes He said \"Hi\".
        fun quoted(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")
        fun collect(people: JSONArray, release: String, relations: JSONArray?, track: JSONObject? = null) {
            if (relations == null) return
            for (j in 0 until relations.length()) {
                val relation = relations.getJSONObject(j)
                relation.optJSONObject("artist")?.let {
                    val role = relation.optString("type")
                    // Only relation types matching the regex become producer entries, tagged with
                    // the track when they come from a recording.
                    if (Regex("producer|engineer|mix|master|arranger|composer", RegexOption.IGNORE_CASE).containsMatchIn(role)) people.put(JSONObject().put("name", it.optString("name")).put("role", role).put("source", "MusicBrainz").put("trackId", track?.optString("id")).put("trackTitle", track?.optString("title")).put("url", "https://musicbrainz.org/release/$release"))
                }
            }
        }
        val query = "release:\"${quoted(album.getString("title"))}\" AND artist:\"${quoted(album.getString("artist"))}\""
        val search = mb("release", "limit=8&query=${encode(query)}")
        val releases = search.optJSONArray("releases") ?: JSONArray()
        val matches = (0 until releases.length()).map(releases::getJSONObject).filter {
            val credits = it.optJSONArray("artist-credit") ?: JSONArray()
            val names = (0 until credits.length()).map { item -> credits.getJSONObject(item).optJSONObject("artist")?.optString("name").orEmpty() }
            MetadataMatch.album(album.getString("title"), album.getString("artist"), it.optString("title"), names)
        }
        val groups = matches.map { it.optJSONObject("release-group")?.optString("id") }.distinct()
        // No accepted release gives not-found; accepted releases from more than one release group
        // give uncertain, since the pick would be ambiguous.
        if (matches.isEmpty() || groups.size > 1) {
            return JSONObject().put("online", JSONObject().put("status", if (matches.isEmpty()) "not-found" else "uncertain").put("checkedAt", stamp()))
        }
        val id = matches.first().getString("id")
        // The id must be 36 hex digits or hyphens before it goes into the request path.
        require(Regex("[0-9a-f-]{36}").matches(id))
        val detail = mb("release/$id", "inc=artist-credits+recordings+recording-level-rels+artist-rels+release-groups+genres")
        val producers = JSONArray()
        collect(producers, id, detail.optJSONArray("relations"))
        val media = detail.optJSONArray("media") ?: JSONArray()
        val tracks = album.getJSONArray("tracks")
        for (m in 0 until media.length()) {
            val remote = media.getJSONObject(m).optJSONArray("tracks") ?: continue
            for (t in 0 until remote.length()) {
                val item = remote.getJSONObject(t)
                // A remote track is attached only when exactly one local track has the same
                // normalized title; zero or several matches skip it.
                val local = (0 until tracks.length()).map(tracks::getJSONObject).filter { MetadataMatch.normalized(it.optString("title")) == MetadataMatch.normalized(item.optString("title")) }.singleOrNull() ?: continue
                collect(producers, id, item.optJSONObject("recording")?.optJSONArray("relations"), local)
            }
        }
        val old = album.optJSONArray("producers") ?: JSONArray()
        // Old MusicBrainz entries are replaced by the fresh ones; entries from other sources are
        // kept.
        for (i in 0 until old.length()) if (old.getJSONObject(i).optString("source") != "MusicBrainz") producers.put(old.getJSONObject(i))
        val value = JSONObject().put("producers", producers).put("online", JSONObject().put("status", "matched").put("releaseId", id).put("checkedAt", stamp()).put("sourceUrl", "https://musicbrainz.org/release/$id"))
        // The first remote genre is used only when the local genreId is "device".
        detail.optJSONArray("genres")?.takeIf { it.length() > 0 }?.let { if (album.optString("genreId") == "device") value.put("genreId", it.getJSONObject(0).optString("name", "device")) }
        return value
    }

    /**
     * Sends one request to the QQ Music endpoint and returns its data block, failing unless that
     * block's code is 0.
     */
    private fun qq(module: String, method: String, param: JSONObject): JSONObject {
        // The search module is keyed by its own name; other modules go under req_0 with an added
        // comm block.
        val key = if (module == "music.search.SearchCgiService") module else "req_0"
        val request = JSONObject().put(key, JSONObject().put("module", module).put("method", method).put("param", param))
        if (key == "req_0") request.put("comm", JSONObject().put("ct", 24).put("cv", 0).put("format", "json").put("uin", 0))
        val response = get("https://u.y.qq.com/cgi-bin/musicu.fcg", request).getJSONObject(key)
        // A missing code defaults to -1, so it also fails.
        check(response.optInt("code", -1) == 0) { "QQ Music 服务暂时不可用" }
        return response.getJSONObject("data")
    }

    /**
     * Looks up each track on QQ Music, picks a candidate with MetadataMatch.track and gathers its
     * credited people. The status depends on how many tracks gave at least one credit.
     */
    private fun credits(album: JSONObject): JSONObject {
        val credits = JSONArray(); val tracks = album.getJSONArray("tracks"); var matched = 0
        for (i in 0 until tracks.length()) {
            check(!canceled)
            val track = tracks.getJSONObject(i)
            // Albums with a treeUri compare the track's tagAlbum; others compare albumTitle.
            val local = MetadataMatch.Track("local", track.getString("title"), track.getString("artist"), track.optString(if (album.has("treeUri")) "tagAlbum" else "albumTitle"), track.optDouble("duration", 0.0))
            // Tracks rejected by MetadataMatch.knownArtist are skipped without a request, and they
            // count against a full match.
            if (!MetadataMatch.knownArtist(local.artist)) continue
            val songs = qq("music.search.SearchCgiService", "DoSearchForQQMusicDesktop", JSONObject().put("search_type", 0).put("query", "${local.title} ${local.artist}").put("page_num", 1).put("num_per_page", 20))
                .getJSONObject("body").getJSONObject("song").getJSONArray("list")
            val candidates = (0 until minOf(20, songs.length())).map { index ->
                val song = songs.getJSONObject(index)
                val singers = song.optJSONArray("singer") ?: JSONArray()
                MetadataMatch.Track(song.optString("mid"), song.optString("name"), (0 until singers.length()).joinToString("/") { singers.getJSONObject(it).optString("name") }, song.optJSONObject("album")?.optString("name").orEmpty(), song.optDouble("interval", 0.0))
            }
            // No confident candidate means this track adds no credits.
            val found = MetadataMatch.track(local, candidates) ?: continue
            val data = qq("music.sociality.KolWorksTag", "SongProducer", JSONObject().put("songmid", found.id))
            val lists = data.getJSONArray("Lst"); val before = credits.length()
            for (m in 0 until lists.length()) {
                val item = lists.getJSONObject(m); val role = item.optString("Title").trim(); val people = item.optJSONArray("Producers") ?: continue
                for (p in 0 until people.length()) {
                    val name = people.getJSONObject(p).optString("Name").trim()
                    if (name.isNotBlank() && role.isNotBlank()) credits.put(JSONObject().put("name", name.take(240)).put("role", role.take(100)).put("source", "QQ Music").put("trackId", track.getString("id")).put("trackTitle", local.title).put("url", "https://y.qq.com/n/ryqq/songDetail/${found.id}"))
                }
            }
            // A track counts as matched only if it added at least one credit.
            if (credits.length() > before) matched++
        }
        // E.g. credits for 4 of 10 tracks give partial, 10 of 10 give matched and 0 give
        // not-found.
        val status = when { matched == tracks.length() -> "matched"; matched > 0 -> "partial"; else -> "not-found" }
        val result = JSONObject().put("creditsLookup", JSONObject().put("status", status).put("source", "QQ Music").put("checkedAt", stamp()).put("matchedTracks", matched).put("totalTracks", tracks.length()))
        if (credits.length() > 0) {
            val old = album.optJSONArray("producers") ?: JSONArray()
            // Old QQ Music entries are replaced; other sources are kept. With no new credits the
            // producers field is left untouched.
            for (i in 0 until old.length()) if (old.getJSONObject(i).optString("source") != "QQ Music") credits.put(old.getJSONObject(i))
            result.put("producers", credits)
        }
        return result
    }

    /**
     * Searches Chinese then English Wikipedia, links the results to Wikidata items, and checks
     * title, performer and year. It returns the intro of the first language that yields exactly
     * one match.
     */
    private fun introduction(album: JSONObject): JSONObject {
        fun values(entity: JSONObject?, property: String): List<Any> {
            val items = entity?.optJSONObject("claims")?.optJSONArray(property) ?: return emptyList()
            return (0 until items.length()).mapNotNull { index ->
                val claim = items.getJSONObject(index)
                // Deprecated claims are ignored; other ranks are returned as raw datavalue values.
                if (claim.optString("rank") == "deprecated") null else claim.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.opt("value")
            }
        }
        fun labels(entity: JSONObject?): List<String> {
            if (entity == null) return emptyList()
            val names = entity.optJSONObject("labels") ?: JSONObject(); val aliases = entity.optJSONObject("aliases") ?: JSONObject()
            // Labels and aliases in all returned languages are pooled as candidate names.
            return names.keys().asSequence().map { names.getJSONObject(it).optString("value") }.toList() + aliases.keys().asSequence().flatMap { key ->
                val items = aliases.getJSONArray(key); (0 until items.length()).asSequence().map { items.getJSONObject(it).optString("value") }
            }.toList()
        }
        var sawCandidate = false
        for (language in listOf("zh", "en")) {
            val search = "https://$language.wikipedia.org/w/api.php?action=query&format=json&formatversion=2&maxlag=5&generator=search&gsrnamespace=0&gsrlimit=5&gsrsearch=${encode("${album.getString("title")} ${album.getString("artist")}")}&prop=extracts%7Cpageprops&exintro=1&explaintext=1&exchars=1200"
            val pages = get(search).optJSONObject("query")?.optJSONArray("pages") ?: continue
            // Disambiguation pages are dropped.
            val candidates = (0 until pages.length()).map(pages::getJSONObject).filter { it.optJSONObject("pageprops")?.has("disambiguation") != true }
            // Only ids of the form Q followed by digits are kept, without duplicates.
            val ids = candidates.mapNotNull { it.optJSONObject("pageprops")?.optString("wikibase_item") }.filter { Regex("Q[0-9]+").matches(it) }.distinct()
            if (ids.isEmpty()) continue
            val albumEntities = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json&maxlag=5&props=labels%7Caliases%7Cclaims&languages=zh%7Czh-hans%7Czh-hant%7Cen&ids=${ids.joinToString("%7C")}").getJSONObject("entities")
            // At most 30 performer ids go into the follow-up request.
            val artistIds = ids.flatMap { values(albumEntities.optJSONObject(it), "P175") }.mapNotNull { (it as? JSONObject)?.optString("id") }.distinct().take(30)
            if (artistIds.isEmpty()) continue
            val artistEntities = get("https://www.wikidata.org/w/api.php?action=wbgetentities&format=json&maxlag=5&props=labels%7Caliases&languages=zh%7Czh-hans%7Czh-hant%7Cen&ids=${artistIds.joinToString("%7C")}").getJSONObject("entities")
            val matches = candidates.filter { page ->
                val id = page.optJSONObject("pageprops")?.optString("wikibase_item").orEmpty()
                val entity = albumEntities.optJSONObject(id)
                // A trailing bracketed album-type qualifier is stripped from the page title, e.g.
                // "Foo (album)" becomes "Foo".
                val names = listOf(page.optString("title").replace(Regex("\\s*[（(][^（）()]*?(?:album|专辑|專輯|EP)[）)]$", RegexOption.IGNORE_CASE), "")) + labels(entity)
                val artists = values(entity, "P175").flatMap { labels(artistEntities.optJSONObject((it as? JSONObject)?.optString("id").orEmpty())) }
                // Takes the year from each P577 time value, e.g. +2001-05-01T00:00:00Z gives 2001.
                val years = values(entity, "P577").mapNotNull { (it as? JSONObject)?.optString("time")?.removePrefix("+")?.take(4)?.toIntOrNull() }
                // The year check passes when the local year is 0, no years are listed, or the
                // local year is among them; a blank extract never matches.
                names.any { name -> MetadataMatch.album(album.optString("title"), album.optString("artist"), name, artists) } &&
                    (album.optInt("year") == 0 || years.isEmpty() || album.getInt("year") in years) && page.optString("extract").isNotBlank()
            }
            // Two or more matches are treated as ambiguous and the next language is tried.
            if (matches.size == 1) {
                val page = matches.single(); val title = page.getString("title")
                // The description is capped at 4000 characters.
                return JSONObject().put("description", page.getString("extract").take(4000)).put(
                    "descriptionSource",
                    JSONObject()
                        .put("name", if (language == "zh") "维基百科" else "Wikipedia")
                        .put("url", "https://$language.wikipedia.org/wiki/${encode(title.replace(' ', '_'))}")
                        .put("checkedAt", stamp())
                        .put("license", "CC BY-SA，以来源页为准")
                ).put(
                    "introduction",
                    JSONObject().put("status", "matched").put("checkedAt", stamp())
                )
            }
            sawCandidate = sawCandidate || candidates.isNotEmpty()
        }
        // Candidates from a language that stopped early for lack of ids or performers do not count
        // towards uncertain.
        return JSONObject().put("introduction", JSONObject().put("status", if (sawCandidate) "uncertain" else "not-found").put("checkedAt", stamp()))
    }
}
