package com.melveto.rhinedroid

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONArray
import org.json.JSONObject

/** Plays the queued library tracks; owns the volume, track-change fades and the output device. */
@OptIn(UnstableApi::class) // ForwardingPlayer and setPreferredAudioDevice are marked unstable.
class PlaybackService : MediaSessionService() {
    /**
     * Static, so MainActivity and other callers reach the service without binding to it.
     */
    companion object {
        private var instance: PlaybackService? = null

        /** The running service, or null before onCreate and after onDestroy. */
        fun getInstance(): PlaybackService? = instance
    }

    private val handler = Handler(Looper.getMainLooper())
    private val envelope = AudioEnvelope()
    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null
    /**
     * The volume the user chose, 0 to 1; the player gets this times the envelope.
     */
    private var requestedVolume = 1.0
    /**
     * Fade length in milliseconds; 0 switches tracks at once with no fade.
     */
    private var transition = 0L
    /**
     * Id of the chosen output device, or "" when the system chooses.
     */
    private var output = ""
    private var visible = false
    /**
     * Track change waiting for the fade-out to reach 0; several changes are chained into one.
     */
    private var pending: (() -> Unit)? = null

    /**
     * Steps the fade about every 16 ms while the envelope moves, and stops once it settles, so an
     * idle service posts nothing.
     */
    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Once the fade-out has reached 0 the track change runs, then the same fade brings the
            // volume back up.
            if (envelope.settled(now)) pending?.let { action ->
                pending = null
                // A failure here has no command left to answer, so it is logged instead of
                // ending the main thread.
                runCatching(action).onFailure { RhineLog.error("track-switch", it) }
                // The fade-in uses the transition value current at this moment, so a configure
                // during the fade-out already applies.
                envelope.to(1f, now, transition)
            }
            apply(now)
            if (!envelope.settled(now)) handler.postDelayed(this, 16)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
        // With handleAudioFocus the player pauses and ducks for calls and other apps by itself.
        player = ExoPlayer.Builder(this).setAudioAttributes(attributes, true).build()
        // Controllers see the requested volume; the envelope only scales what reaches the player,
        // so a volume set through the controller and one set through configure are the same value.
        val shown = object : ForwardingPlayer(player) {
            // The float is read through its decimal text so 0.65f is kept as 0.65, not
            // 0.6499999761581421.
            override fun setVolume(value: Float) {
                requestedVolume = value.toString().toDouble()
                apply(SystemClock.uptimeMillis())
            }

            override fun getVolume(): Float = requestedVolume.toFloat()
        }
        session = MediaSession.Builder(this, shown).setCallback(object : MediaSession.Callback {
            // Controllers send mediaId-only items; the library gives each its URI and metadata,
            // and ids it no longer allows drop out.
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
            ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                LibraryRepository.get(this@PlaybackService).mediaItems(mediaItems.map { it.mediaId }).toMutableList(),
            )
        }).build()
        // Published last, so getInstance never returns a service without its player and session.
        instance = this
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Keys absent from the message keep their value. Every present key is checked before any is
     * applied, so one bad value leaves all settings unchanged.
     */
    fun configure(message: JSONObject) {
        // A non-number makes getDouble throw JSONException; an out-of-range value throws
        // IllegalArgumentException; either way nothing below runs.
        val nextVolume = if (message.has("volume")) message.getDouble("volume").also {
            require(it.isFinite() && it in 0.0..1.0) { "音量必须在 0 到 1 之间。" }
        } else requestedVolume
        val nextTransition = if (message.has("transition")) message.getDouble("transition").also {
            require(it.isFinite() && it in 0.0..10_000.0) { "淡入淡出时长必须在 0 到 10000 毫秒之间。" }
        }.toLong() else transition
        // "" leaves the choice to the system; any other id must name an output present now.
        val device = if (message.has("output")) message.getString("output").let { id ->
            if (id.isEmpty()) null
            else requireNotNull(outputs().firstOrNull { it.id.toString() == id }) { "找不到该音频输出设备。" }
        } else null
        // Reached only after every present key passed its check.
        requestedVolume = nextVolume
        transition = nextTransition
        // Only a present "output" key touches the device; a missing key keeps the current choice.
        if (message.has("output")) {
            output = device?.id?.toString() ?: ""
            player.setPreferredAudioDevice(device)
        }
        apply(SystemClock.uptimeMillis())
    }

    /**
     * Changes made while a fade-out is already running are queued behind the pending one, so two
     * quick "next" commands both run when the volume reaches 0.
     */
    fun switchTrack(action: () -> Unit) {
        // No fade when it is disabled or nothing is audible. cancelTransition first runs any
        // queued change, so earlier commands still run before this one.
        if (transition == 0L || !player.isPlaying) {
            cancelTransition()
            action()
            return
        }
        val previous = pending
        // Example: with A pending, a new B makes pending run A then B.
        pending = previous?.let { first -> { first(); action() } } ?: action
        val now = SystemClock.uptimeMillis()
        // A fade-out already under way keeps its course; a fade-in turns back down from its
        // current level.
        if (previous == null) envelope.to(0f, now, transition)
        // Removed before posting, so only one tick chain ever runs.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    /**
     * Jumps the volume back to full and runs a queued change at once instead of after the fade.
     */
    fun cancelTransition() {
        val action = pending
        pending = null
        handler.removeCallbacks(tick)
        val now = SystemClock.uptimeMillis()
        envelope.to(1f, now, 0)
        apply(now)
        // Runs last, after pending is cleared, so a switchTrack called from inside the action
        // starts fresh instead of joining this chain.
        action?.invoke()
    }

    /**
     * While the interface is visible the page is the player's face and no media notification is
     * shown. Hiding it hands the current state to media3's notification at once, which also puts
     * the service in the foreground while playback is engaged.
     */
    fun foreground(visible: Boolean) {
        // True only on a visible-to-hidden change; hiding twice does nothing more.
        val hidden = this.visible && !visible
        this.visible = visible
        val current = session ?: return
        // Only a session the service already tracks can get a notification.
        if (hidden && current in sessions) {
            // media3 1.8 starts in the foreground while the user engages playback: play requested
            // and the player ready or buffering.
            val engaged = player.playWhenReady &&
                (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)
            try {
                // super is called directly, skipping this class's onUpdateNotification override.
                super.onUpdateNotification(current, engaged)
            } catch (error: IllegalStateException) {
                // Android 12+ refuses a foreground start from the background; playback goes on
                // without the notification.
                RhineLog.error("playback-notification", error)
            }
        }
    }

    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        // While visible, media3's notification updates are dropped.
        if (!visible) super.onUpdateNotification(session, startInForegroundRequired)
    }

    fun state(): JSONObject {
        val outputs = JSONArray()
        // The selected output comes first in the list.
        outputs().map { it.id.toString() to it }.sortedWith(SelectedFirstComparator(output))
            .forEach { (id, device) -> outputs.put(JSONObject().put("id", id).put("name", name(device))) }
        return JSONObject()
            .put("volume", requestedVolume)
            .put("transition", transition)
            .put("output", output)
            .put("outputs", outputs)
    }

    override fun onDestroy() {
        // The tick is stopped first, so no tick touches the player after it is released.
        handler.removeCallbacks(tick)
        pending = null
        // media3 keeps live session ids in a static registry, so an unreleased session would make
        // the next service's session with the same id fail.
        session?.release()
        session = null
        player.release()
        // Cleared only if no newer service has replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun apply(now: Long) {
        // Example: requested 0.8 with the envelope at 0.5 gives player volume 0.4.
        player.volume = (requestedVolume * envelope.sample(now)).toFloat()
    }

    private fun outputs(): List<AudioDeviceInfo> =
        (getSystemService(AUDIO_SERVICE) as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()

    /**
     * Devices with a blank product name are shown by their numeric id.
     */
    private fun name(device: AudioDeviceInfo): String =
        device.productName?.toString()?.takeIf(String::isNotBlank) ?: "输出 ${device.id}"
}
