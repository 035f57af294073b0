// Stands in for the metadata services MetadataCatalog asks over https: MusicBrainz (release search and
// release detail), QQ Music (musicu.fcg: song search and SongProducer), Wikipedia (generator=search with
// extracts and pageprops, zh and en) and Wikidata (wbgetentities). An HTTPS server on 127.0.0.1:443
// answers them by searching stubs/host/metadata.json with each request's own terms; an entry with
// "status" (and "retryAfter") makes its service answer that HTTP status when a request reaches it.
// The JVM maps the five host names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/host/hosts) and trusts
// the server's own certificate (-Djavax.net.ssl.trustStore=stubs/host/metadata-trust.p12).
package com.melveto.rhinedroid.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.Normalizer
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads metadata.json and binds the HTTPS listener once, then sends each request to a per-service
 * builder chosen by its Host header and path. Each builder picks entries from the loaded data by
 * normalized substring matching and shapes them like that service's JSON. failure() turns the
 * first picked entry that has a status into that status, and a request that throws while being
 * answered gets a 400.
 */
object MetadataServer {
    private const val STARTED = "rhinedroid.metadata.server"
    private lateinit var data: JSONObject

    /** Starts the server once per JVM (the flag is a system property, shared by every sandbox). */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(STARTED) != null) return
        System.setProperty(STARTED, "127.0.0.1:443")
        val dir = File(System.getProperty("rhinedroid.stubs") ?: "stubs/host")
        data = JSONObject(File(dir, "metadata.json").readText())
        val password = "rhinedroid".toCharArray()
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { File(dir, "metadata-server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers, null, null) }
        try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newFixedThreadPool(4) { Thread(it, "metadata-server").apply { isDaemon = true } }
                createContext("/") { exchange -> exchange.use { answer(it) } }
                start()
            }
        } catch (error: java.net.BindException) {
            System.err.println("metadata server: 127.0.0.1:443 is taken (${error.message}); lookups go to whoever holds it")
        }
    }

    private class Reply(val status: Int, val body: JSONObject, val retryAfter: String? = null)

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val query = params(exchange.requestURI.rawQuery)
        val path = exchange.requestURI.path
        val reply = runCatching {
            when {
                host == "musicbrainz.org" && path == "/ws/2/release" -> releaseSearch(query)
                host == "musicbrainz.org" && path.startsWith("/ws/2/release/") -> release(path.removePrefix("/ws/2/release/"), query)
                host == "u.y.qq.com" && path == "/cgi-bin/musicu.fcg" && exchange.requestMethod == "POST" ->
                    qq(JSONObject(exchange.requestBody.readBytes().decodeToString()))
                host.endsWith(".wikipedia.org") && path == "/w/api.php" && query["generator"] == "search" ->
                    wikipedia(host.substringBefore('.'), query)
                host == "www.wikidata.org" && path == "/w/api.php" && query["action"] == "wbgetentities" -> wikidata(query)
                else -> Reply(404, JSONObject().put("error", "no such resource"))
            }
        }.getOrElse { Reply(400, JSONObject().put("error", it.toString())) }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.retryAfter?.let { exchange.responseHeaders.add("Retry-After", it) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun norm(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase().replace(Regex("[\\s\\p{P}\\p{S}]"), "")

    /** Every whitespace-separated term of [search] occurs in [text] (both normalized). */
    private fun hits(search: String, text: String) = search.split(Regex("\\s+")).map(::norm).filter(String::isNotEmpty)
        .let { terms -> terms.isNotEmpty() && terms.all { it in norm(text) } }

    private fun entries(kind: String) = data.optJSONArray(kind)?.let { list -> (0 until list.length()).map(list::getJSONObject) }.orEmpty()

    /** The first entry reached that says its service answers with an error status, as that answer. */
    private fun failure(reached: List<JSONObject>) = reached.firstOrNull { it.has("status") }?.let {
        Reply(it.getInt("status"), JSONObject().put("error", "status ${it.getInt("status")}"), it.optString("retryAfter").ifEmpty { null })
    }

    private fun artist(name: String) = JSONObject().put("name", name)

    private fun relations(list: JSONArray?) = JSONArray((0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }.map {
        JSONObject().put("type", it.getString("type")).put("artist", artist(it.getString("artist")))
    })

    // MusicBrainz: /ws/2/release?query=release:"…" AND artist:"…" (Lucene fields, quoted phrases).
    private fun releaseSearch(query: Map<String, String>): Reply {
        val fields = Regex("(\\w+):\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(query["query"].orEmpty())
            .map { it.groupValues[1] to it.groupValues[2].replace(Regex("\\\\(.)"), "$1") }.toList()
        require(fields.isNotEmpty()) { "query needs field:\"phrase\" terms" }
        // The real search ranks with Lucene scoring, but here a release matches only if each
        // phrase occurs in the normalized text, and any field other than release or artist matches
        // nothing. The reply also lacks the count, offset and per-release score that MusicBrainz
        // search results carry.
        val found = entries("releases").filter { release ->
            fields.all { (field, phrase) ->
                when (field) {
                    "release" -> norm(phrase) in norm(release.getString("title"))
                    "artist" -> norm(phrase) in norm(release.getString("artist"))
                    else -> false
                }
            }
        }.take(query["limit"]?.toIntOrNull() ?: 25)
        failure(found)?.let { return it }
        return Reply(200, JSONObject().put("releases", JSONArray(found.map {
            summary(it).put("release-group", JSONObject().put("id", it.getString("group")))
        })))
    }

    private fun summary(release: JSONObject) = JSONObject().put("id", release.getString("id")).put("title", release.getString("title"))
        .put("artist-credit", JSONArray().put(JSONObject().put("artist", artist(release.getString("artist")))))

    private fun release(id: String, query: Map<String, String>): Reply {
        val release = entries("releases").firstOrNull { it.getString("id") == id } ?: return Reply(404, JSONObject().put("error", "Not Found"))
        failure(listOf(release))?.let { return it }
        val inc = query["inc"].orEmpty().split('+', ' ').toSet()
        val value = summary(release)
        if ("artist-rels" in inc) value.put("relations", relations(release.optJSONArray("credits")))
        if ("genres" in inc) value.put("genres", (release.optJSONArray("genres") ?: JSONArray()).let { genres ->
            JSONArray((0 until genres.length()).map { JSONObject().put("name", genres.getString(it)) })
        })
        if ("recordings" in inc) {
            val tracks = release.optJSONArray("tracks") ?: JSONArray()
            // All tracks go into one medium here, while MusicBrainz lists one medium per disc,
            // each with its own track list.
            value.put("media", JSONArray().put(JSONObject().put("tracks", JSONArray((0 until tracks.length()).map { index ->
                val track = tracks.getJSONObject(index)
                val recording = JSONObject()
                if ("recording-level-rels" in inc) recording.put("relations", relations(track.optJSONArray("credits")))
                JSONObject().put("title", track.getString("title")).put("recording", recording)
            }))))
        }
        return Reply(200, value)
    }

    // QQ Music: one POST carrying named calls {module, method, param}; each answers under its key.
    private fun qq(request: JSONObject): Reply {
        val reply = JSONObject().put("code", 0)
        val reached = mutableListOf<JSONObject>()
        request.keys().asSequence().filter { it != "comm" }.toList().forEach { key ->
            val call = request.getJSONObject(key)
            val param = call.optJSONObject("param") ?: JSONObject()
            val songs = entries("songs")
            val data = when (call.optString("module") to call.optString("method")) {
                "music.search.SearchCgiService" to "DoSearchForQQMusicDesktop" -> {
                    val found = songs.filter { song ->
                        val singers = song.getJSONArray("singers")
                        hits(param.optString("query"), song.getString("name") + " " + (0 until singers.length()).joinToString(" ") { singers.getString(it) })
                    }.take(param.optInt("num_per_page", 10))
                    reached += found
                    JSONObject().put("body", JSONObject().put("song", JSONObject().put("list", JSONArray(found.map { song ->
                        val singers = song.getJSONArray("singers")
                        JSONObject().put("mid", song.getString("mid")).put("name", song.getString("name")).put("interval", song.optInt("interval"))
                            .put("album", JSONObject().put("name", song.optString("album")))
                            .put("singer", JSONArray((0 until singers.length()).map { JSONObject().put("name", singers.getString(it)) }))
                    }))))
                }
                "music.sociality.KolWorksTag" to "SongProducer" -> {
                    val song = songs.firstOrNull { it.getString("mid") == param.optString("songmid") }
                    song?.let { reached += it }
                    val credits = song?.optJSONObject("credits") ?: JSONObject()
                    JSONObject().put("Lst", JSONArray(credits.keys().asSequence().map { role ->
                        val names = credits.getJSONArray(role)
                        JSONObject().put("Title", role).put("Producers", JSONArray((0 until names.length()).map { JSONObject().put("Name", names.getString(it)) }))
                    }.toList()))
                }
                else -> null
            }
            reply.put(key, if (data == null) JSONObject().put("code", 2001) else JSONObject().put("code", 0).put("data", data))
        }
        return failure(reached) ?: Reply(200, reply)
    }

    // Wikipedia: action=query&generator=search&gsrsearch=…&prop=extracts|pageprops (formatversion 2).
    private fun wikipedia(language: String, query: Map<String, String>): Reply {
        val props = query["prop"].orEmpty().split('|').toSet()
        val found = entries("pages").filter { page ->
            page.getString("lang") == language && hits(query["gsrsearch"].orEmpty(), page.getString("title") + " " + page.getString("extract"))
        }.take(query["gsrlimit"]?.toIntOrNull() ?: 10)
        failure(found)?.let { return it }
        val value = JSONObject()
        if (found.isEmpty()) return Reply(200, value)
        val chars = query["exchars"]?.toIntOrNull() ?: Int.MAX_VALUE
        return Reply(200, value.put("query", JSONObject().put("pages", JSONArray(found.map { page ->
            val item = JSONObject().put("title", page.getString("title"))
            if ("extracts" in props) page.getString("extract").let { item.put("extract", if (it.length > chars) it.take(chars) + "…" else it) }
            if ("pageprops" in props) item.put("pageprops", JSONObject().apply {
                page.optString("item").takeIf(String::isNotEmpty)?.let { put("wikibase_item", it) }
                if (page.optBoolean("disambiguation")) put("disambiguation", "")
            })
            item
        }))))
    }

    // Wikidata: action=wbgetentities&ids=Q1|Q2&props=labels|aliases|claims&languages=…
    private fun wikidata(query: Map<String, String>): Reply {
        val props = query["props"].orEmpty().split('|').toSet()
        val languages = query["languages"].orEmpty().split('|').toSet()
        val ids = query["ids"].orEmpty().split('|').filter(String::isNotEmpty)
        val found = ids.associateWith { id -> entries("entities").firstOrNull { it.getString("id") == id } }
        failure(found.values.filterNotNull())?.let { return it }
        val entities = JSONObject()
        // An id with no entry is left out of entities here, while wbgetentities answers such an id
        // with an entity marked missing.
        found.forEach { (id, entity) ->
            if (entity == null) return@forEach
            val value = JSONObject()
            val labels = entity.optJSONObject("labels") ?: JSONObject()
            val aliases = entity.optJSONObject("aliases") ?: JSONObject()
            if ("labels" in props) value.put("labels", JSONObject().apply {
                labels.keys().forEach { if (it in languages) put(it, JSONObject().put("value", labels.getString(it))) }
            })
            if ("aliases" in props) value.put("aliases", JSONObject().apply {
                aliases.keys().forEach { language ->
                    val names = aliases.getJSONArray(language)
                    if (language in languages) put(language, JSONArray((0 until names.length()).map { JSONObject().put("value", names.getString(it)) }))
                }
            })
            if ("claims" in props) value.put("claims", JSONObject().apply {
                val claims = entity.optJSONObject("claims") ?: JSONObject()
                claims.keys().forEach { property ->
                    val values = claims.getJSONArray(property)
                    put(property, JSONArray((0 until values.length()).map { index ->
                        val raw = values.getString(index)
                        val datavalue = when {
                            Regex("Q[0-9]+").matches(raw) -> JSONObject().put("value", JSONObject().put("id", raw))
                            raw.startsWith("+") -> JSONObject().put("value", JSONObject().put("time", raw))
                            else -> JSONObject().put("value", raw)
                        }
                        // A claim holds only rank and the datavalue's value here, while Wikidata
                        // statements also carry an id and a mainsnak with snaktype, property and
                        // the datavalue's type.
                        JSONObject().put("rank", "normal").put("mainsnak", JSONObject().put("datavalue", datavalue))
                    }))
                }
            })
            entities.put(id, value)
        }
        return Reply(200, JSONObject().put("entities", entities))
    }
}
