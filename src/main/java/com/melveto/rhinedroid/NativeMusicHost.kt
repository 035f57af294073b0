/*
 * Connects a WebView music page to a Media3 MediaController bound to PlaybackService and to the
 * MediaStore-backed LibraryRepository. JSON commands from the page enter through command, are
 * checked, and act on the controller, the service or the repository, with replies and errors going
 * back through send. publish builds one player snapshot from the controller and the shared fields
 * playbackError, queueDirty and requestedVolume. It runs after player events and commands, and
 * every 500 ms while visible. close must be called last, and the posted callbacks check closed.
 */
package com.melveto.rhinedroid

import android.content.ComponentName
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.WebResourceResponse
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Owns the Android player, MediaStore repository and WebView music command dispatch. */
internal class NativeMusicHost(
    private val activity: MainActivity,
    private val send: (JSONObject) -> Unit,
    private val requestPermission: () -> Unit,
    private val rotate: () -> Unit,
) {
    private val repository = LibraryRepository.get(activity)
    private val catalog = (activity.application as RhineApplication).catalog
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The session connection is built asynchronously, so controller stays null until the listener
     * in init runs. Until then, commands that need a player fail with a "connecting" error.
     */
    private val future: ListenableFuture<MediaController> = MediaController.Builder(
        activity,
        SessionToken(activity, ComponentName(activity, PlaybackService::class.java)),
    ).buildAsync()
    private var controller: MediaController? = null
    /**
     * Copy of the last "ready" message. It is replayed to the service once the controller
     * connects, because PlaybackService.getInstance() may be null when "ready" arrives.
     */
    private var audioConfig: JSONObject? = null
    /**
     * When true, the next publish sends the full list of queue media ids and clears the flag.
     * Otherwise queue goes out as null, so the list is only resent after a timeline change or
     * "ready".
     */
    private var queueDirty = true
    /**
     * Takes precedence over player.playerError in publish. It is cleared on item transition, on
     * "play", on toggling an idle player and on "stop".
     */
    private var playbackError: String? = null
    private var visible = false
    /**
     * Volume in 0..1 that is reported when the service gives no volume of its own. It is applied
     * to the controller only while nothing is loaded. Its default matches the "ready" fallback of
     * 0.65.
     */
    private var requestedVolume = 0.65f
    private var closed = false

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Volume-only changes do not need a state push.
            if (events.size() == 1 && events.contains(Player.EVENT_VOLUME_CHANGED)) return
            // A timeline change can alter the queue contents, so the next publish resends them.
            if (events.contains(Player.EVENT_TIMELINE_CHANGED)) queueDirty = true
            publish()
        }

        override fun onPlayerError(error: PlaybackException) {
            RhineLog.error("audio-playback", error)
            playbackError = "无法播放此音频（${error.errorCodeName}）。请确认文件仍存在且格式受设备支持。"
            publish()
        }

        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            // An error from the previous item must not stick to the new current item.
            playbackError = null
        }
    }

    /**
     * Rechecks closed and permission when it runs, because it executes 1.2 s after the change that
     * scheduled it.
     */
    private val refresh = Runnable { if (!closed && repository.permitted()) repository.scan() }
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Dropping the pending run before reposting merges a burst of MediaStore changes into
            // one scan. For example, changes at 0 ms and 800 ms give a single scan at 2000 ms.
            handler.removeCallbacks(refresh)
            handler.postDelayed(refresh, 1_200)
        }
    }
    /**
     * Keeps the shown position moving by publishing every 500 ms. It stops rescheduling itself
     * once visible is false or closed is true.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (visible && !closed) {
                publish()
                handler.postDelayed(this, 500)
            }
        }
    }

    init {
        // notifyForDescendants is true, so changes to individual audio rows under the collection
        // also trigger a rescan.
        activity.contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer)
        // Posting to the main handler makes send run on the main looper, and the message is
        // dropped once closed.
        catalog.onChanged = { handler.post { if (!closed) send(JSONObject().put("type", "metadata-updated")) } }
        repository.onChanged = { event -> handler.post { if (!closed) send(event) } }
        future.addListener(Runnable {
            if (closed) return@Runnable
            try {
                // get() throws if the connection failed, and the catch then tells the page to
                // reopen the app.
                val connected = future.get()
                // Only apply the requested volume while nothing is loaded yet.
                if (connected.currentMediaItem == null) connected.volume = requestedVolume
                connected.addListener(listener)
                controller = connected
                // Replays settings and the foreground state that arrived before the connection
                // existed.
                audioConfig?.let { PlaybackService.getInstance()?.configure(it) }
                PlaybackService.getInstance()?.foreground(visible)
                publish()
            } catch (error: Exception) {
                send(JSONObject().put("type", "error").put("error", "音频服务连接失败，请重新打开应用。"))
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * Returns null for other paths, for cover ids that do not parse as Long, and for covers the
     * repository has no bytes for. For example, "/native/cover/42" looks up repository.cover(42).
     */
    fun resource(path: String): WebResourceResponse? = when {
        // no-store makes each request rebuild the library JSON from the repository.
        path == "/native/library" -> WebResourceResponse(
            "application/json",
            "UTF-8",
            200,
            "OK",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(repository.library().toString().toByteArray(Charsets.UTF_8)),
        )
        path.startsWith("/native/cover/") -> path.removePrefix("/native/cover/").toLongOrNull()?.let {
            repository.cover(it)?.let { bytes ->
                WebResourceResponse(
                    "image/jpeg",
                    null,
                    200,
                    "OK",
                    mapOf("Cache-Control" to "private, max-age=3600"),
                    ByteArrayInputStream(bytes),
                )
            }
        }
        else -> null
    }

    @Throws(JSONException::class)
    fun command(message: JSONObject) {
        // An id of 0 means no success reply is sent. Failures with id 0 go out as type "error"
        // instead of "response".
        val id = message.optInt("id", 0)
        // Library calls are answered from the catalog callback, outside the try/catch below, and
        // never receive the generic ok reply.
        if (message.optString("type") == "library-api") {
            catalog.api(message) { result ->
                if (!closed) {
                    val reply = JSONObject().put("type", "response").put("id", id)
                    result.onSuccess { reply.put("result", it) }.onFailure { reply.put("error", it.message ?: "资料操作失败") }
                    send(reply)
                }
            }
            return
        }
        try {
            val action = message.getString("type")
            RhineLog.event("music-command", JSONObject().put("action", action))
            when (action) {
                "ready" -> {
                    val nextVolume = message.optDouble("volume", 0.65)
                    // A failed require throws IllegalArgumentException. The catch sends it back as
                    // the reply error.
                    require(nextVolume.isFinite() && nextVolume in 0.0..1.0)
                    requestedVolume = nextVolume.toFloat()
                    // Parsing the serialized text stores a separate object, so later changes to
                    // message do not alter audioConfig.
                    audioConfig = JSONObject(message.toString())
                    PlaybackService.getInstance()?.configure(message)
                    controller?.let { player ->
                        if (player.currentMediaItem == null) player.volume = requestedVolume
                    }
                    queueDirty = true
                    publish()
                    if (repository.permitted()) repository.scan()
                }
                "choose-folder" -> activity.chooseMusicFolder()
                "cancel-scan" -> repository.cancel()
                "remove-folder" -> repository.removeTree(message.getString("uri"))
                "scan" -> when {
                    repository.mediaPermitted() -> repository.scan()
                    else -> requestPermission()
                }
                "play" -> with(controller ?: error("音频服务正在连接，请稍后重试。")) {
                    if (!repository.permitted()) error("请先授权并扫描音乐库。")
                    val tracks = message.getJSONArray("tracks")
                    require(tracks.length() in 1..10_000) { "播放队列大小无效。" }
                    // Duplicates are removed while keeping the first occurrence, so index refers
                    // to the deduplicated list. For example, tracks [a,b,a,c] with trackId c give
                    // ids [a,b,c] and index 2.
                    val ids = (0 until tracks.length()).map(tracks::getString).distinct()
                    val index = ids.indexOf(message.getString("trackId"))
                    val playable = repository.playableTrackIds()
                    // If any id is no longer playable, the whole request is rejected and the
                    // current queue stays as it was.
                    require(index >= 0 && ids.all(playable::contains)) { "曲目已不在曲库中，请重新扫描。" }
                    playbackError = null
                    // The new queue starts at position 0 of the chosen item. When the service
                    // instance is null, nothing is replaced and the command fails.
                    PlaybackService.getInstance()?.switchTrack {
                        setMediaItems(ids.map { MediaItem.Builder().setMediaId(it).build() }, index, 0)
                        prepare()
                        play()
                    } ?: error("音频服务正在连接")
                }
                "volume" -> {
                    val value = message.getDouble("volume").also { require(it.isFinite() && it in 0.0..1.0) }
                    requestedVolume = value.toFloat()
                    // Only the volume key is sent to the service, and publish then reports the
                    // service's own volume when it has one.
                    PlaybackService.getInstance()?.configure(JSONObject().put("volume", value))
                    publish()
                }
                "orientation" -> rotate()
                "audio-settings" -> {
                    (PlaybackService.getInstance() ?: error("音频服务正在连接")).configure(message)
                    publish()
                }
                "audio-outputs" -> publish()
                "toggle" -> {
                    // Cancels any running transition before the player state is read.
                    PlaybackService.getInstance()?.cancelTransition()
                    withPlayer {
                        when {
                            playbackState == Player.STATE_IDLE -> {
                                // An idle player has to be prepared before it can play; if
                                // preparing leaves it ended, playback restarts at the start. A
                                // retry after a failure drops the failure's error.
                                playbackError = null
                                prepare()
                                if (playbackState == Player.STATE_ENDED) seekTo(0)
                                play()
                            }
                            // Restart from the beginning once playback has ended.
                            playbackState == Player.STATE_ENDED -> {
                                seekTo(0)
                                play()
                            }
                            // playWhenReady also covers buffering, where isPlaying is false, so
                            // toggling then pauses instead of calling play again.
                            isPlaying || playWhenReady ->
                                pause()
                            else ->
                                play()
                        }
                    }
                }
                "previous" -> withPlayer {
                    PlaybackService.getInstance()?.switchTrack { seekToPrevious() }
                }
                "next" -> withPlayer {
                    // Without a next item, nothing is switched and only publish runs.
                    if (hasNextMediaItem()) PlaybackService.getInstance()?.switchTrack { seekToNextMediaItem() }
                }
                "seek" -> {
                    val seconds = message.getDouble("seconds")
                    require(seconds.isFinite() && seconds >= 0)
                    // Seconds are converted to milliseconds and clamped to the duration, so 125.5
                    // s on a 120000 ms track seeks to 120000. The seek is skipped while the
                    // duration is unset or zero.
                    withPlayer { if (duration > 0) seekTo((seconds * 1000).toLong().coerceIn(0, duration)) }
                }
                "stop" -> withPlayer {
                    // The order pause, seek, stop, clear leaves an empty idle player at position
                    // 0. Clearing playbackError afterwards lets publish report "idle".
                    PlaybackService.getInstance()?.cancelTransition()
                    pause()
                    seekTo(0)
                    stop()
                    clearMediaItems()
                    playbackError = null
                }
                "fullscreen" -> activity.toggleImmersive()
                "app-settings" -> activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")),
                )
                else -> error("未知的原生命令。")
            }
            // Only reached when no step above threw.
            if (id > 0) send(JSONObject().put("type", "response").put("id", id).put("ok", true))
        } catch (error: Exception) {
            RhineLog.error("music-command", error)
            // Failures always get a reply, even when id is 0, so the page sees errors from
            // uncorrelated commands.
            val reply = JSONObject().put("type", if (id > 0) "response" else "error").put("id", id)
            send(reply.put("error", error.localizedMessage ?: "操作失败，请重试。"))
        }
    }

    fun permissionResult(granted: Boolean) {
        RhineLog.event("music-permission", JSONObject().put("granted", granted))
        if (granted) {
            repository.scan()
        } else {
            send(
                JSONObject().put("type", "library-status")
                    .put("running", false).put("error", "未获得音乐权限。可在系统应用设置中允许读取音乐后重试。"),
            )
        }
    }

    private fun withPlayer(block: MediaController.() -> Unit) {
        (controller ?: error("音频服务正在连接。请稍后重试。")).block()
        publish()
    }

    fun publish() {
        // Before the controller connects, publish does nothing.
        val player = controller ?: return
        val current = player.currentMediaItem
        val error = playbackError ?: player.playerError?.let {
            "无法播放此音频（${it.errorCodeName}）。请检查文件或重新扫描。"
        }
        val queue = if (queueDirty) JSONArray().apply {
            repeat(player.mediaItemCount) { put(player.getMediaItemAt(it).mediaId) }
        } else null
        // The flag is cleared on every publish, so a queue is sent once per change.
        queueDirty = false
        val audio = PlaybackService.getInstance()?.state()
        // The order sets precedence: an error outranks everything, so a failing item reports
        // "error" even while buffering.
        val transport = when {
            error != null -> "error"
            current == null -> "idle"
            player.playbackState == Player.STATE_BUFFERING -> "loading"
            player.isPlaying -> "playing"
            else -> "paused"
        }
        send(
            JSONObject()
                .put("type", "player")
                .put("track", current?.mediaId?.let(repository::track) ?: JSONObject.NULL)
                .put("queue", queue)
                .put("currentIndex", player.currentMediaItemIndex)
                .put("playing", player.isPlaying)
                .put("loading", player.playbackState == Player.STATE_BUFFERING)
                .put("transport", transport)
                .put("currentTime", player.currentPosition.coerceAtLeast(0) / 1_000.0)
                .put("duration", if (player.duration != C.TIME_UNSET) player.duration.coerceAtLeast(0) / 1_000.0 else 0)
                .put("volume", audio?.optDouble("volume", requestedVolume.toDouble()) ?: requestedVolume.toDouble())
                .put("audio", audio)
                .put("error", error ?: JSONObject.NULL),
        )
    }

    fun resume() {
        visible = true
        PlaybackService.getInstance()?.foreground(true)
        // Removing before posting keeps repeated resume calls from starting a second tick loop.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun pause() {
        visible = false
        PlaybackService.getInstance()?.foreground(false)
        handler.removeCallbacks(tick)
    }

    fun close() {
        // Set first so callbacks already queued on the handler see closed and do nothing.
        closed = true
        pause()
        // Stop serving an Activity that no longer exists.
        repository.onChanged = null
        catalog.onChanged = null
        handler.removeCallbacks(refresh)
        activity.contentResolver.unregisterContentObserver(observer)
        controller?.removeListener(listener)
        // Releases the connected controller, or cancels the connection if it is still pending.
        MediaController.releaseFuture(future)
    }
}
