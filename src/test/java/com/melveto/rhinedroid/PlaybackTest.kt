/*
 * Robolectric tests that drive playback only through page messages. Each test starts the activity
 * through Host, posts typed JSON messages with `post`, and checks the matching "response" event
 * and the latest "player" event that Host records. Device time moves only when a test calls
 * Host.pass, so `until` polls the latest player event while stepping that clock. Tests that need
 * music call `start`, which also scans the sample library through MusicDevice. Fades are checked
 * by reading the service's ExoPlayer volume directly through reflection.
 */
package com.melveto.rhinedroid

import android.app.Activity
import android.app.NotificationManager
import androidx.media3.common.Player
import com.melveto.rhinedroid.stubs.AudioOutputs
import com.melveto.rhinedroid.stubs.Host
import com.melveto.rhinedroid.stubs.MusicDevice
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    // Sample tracks (0.5 s WAV files each): 3 Lanterns, 2 Pier, 1 Tide.
    private val queue = JSONArray(listOf("device-track-3", "device-track-2", "device-track-1"))

    /**
     * Returns the response whose id matches this post. The id is one more than the number of
     * events recorded so far, so it stays above the ids of earlier posts as long as each of them
     * recorded a response. If no matching response was recorded, `last` throws
     * NoSuchElementException, so a handler that never answers fails the test at this line.
     */
    private fun post(activity: Activity, type: String, vararg fields: Pair<String, Any>): JSONObject {
        val id = Host.events(activity).size + 1
        Host.post(activity, JSONObject(fields.toMap()).put("type", type).put("id", id))
        return Host.events(activity).last { it.optString("type") == "response" && it.optInt("id") == id }
    }

    /**
     * Throws NoSuchElementException when no player event has been recorded yet.
     */
    private fun player(activity: Activity) = Host.events(activity).last { it.optString("type") == "player" }

    /**
     * Keeps the array's order, which later tests compare directly.
     */
    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("id") }

    /** Lets device time pass in 10 ms steps until the last player event satisfies [done]. */
    private fun until(activity: Activity, done: (JSONObject) -> Boolean): JSONObject {
        // The 30 s limit is measured in real time, not device time. A player that never reaches
        // the wanted state therefore fails with its last event in the message instead of looping
        // forever.
        val end = System.currentTimeMillis() + 30_000
        while (!done(player(activity))) {
            check(System.currentTimeMillis() < end) { "timed out at ${player(activity)}" }
            // Device time moves in 10 ms steps. The short real sleep after each step lets work
            // outside the test thread catch up before the next check.
            Host.pass(10)
            Thread.sleep(5)
        }
        return player(activity)
    }

    private fun playing(activity: Activity) = until(activity) { it.getString("transport") == "playing" }

    /** The service's ExoPlayer; its volume is the requested volume times the fade. */
    private fun exo() = ReflectionHelpers.getField<Player>(PlaybackService.getInstance(), "player")
    private fun gain() = exo().volume

    /**
     * Tests that only need the activity destructure just the first element, as in `val (activity)
     * = start()`.
     */
    private fun start(): Pair<Activity, File> = Host.start().get().let { it to MusicDevice.scanned(it) }

    @Test
    fun readySetsTheVolumeWhileNothingIsLoaded() {
        val activity = Host.start().get()
        assertTrue(post(activity, "ready", "volume" to 0.4).getBoolean("ok"))
        val state = player(activity)
        assertEquals("idle", state.getString("transport"))
        assertEquals(0.4, state.getDouble("volume"), 0.0)
        assertEquals(0.4f, gain())
        // Out-of-range volume: 1.5 is refused, and the service state below still reports 0.4, so a
        // refused message changes nothing.
        assertTrue(post(activity, "ready", "volume" to 1.5).has("error"))
        assertEquals(0.4, PlaybackService.getInstance()!!.state().getDouble("volume"), 0.0)
    }

    @Test
    fun playQueuesTheTracksWithoutDuplicatesFromTheChosenOne() {
        val (activity) = start()
        // device-track-3 appears twice. The queue checked below keeps only its first occurrence
        // and preserves the order, which gives index 1 for device-track-2.
        val tracks = JSONArray(listOf("device-track-3", "device-track-2", "device-track-3", "device-track-1"))
        assertTrue(post(activity, "play", "tracks" to tracks, "trackId" to "device-track-2").getBoolean("ok"))
        assertEquals(queue.toString(), Host.events(activity).last { it.has("queue") }.getJSONArray("queue").toString())
        val state = playing(activity)
        assertEquals(1, state.getInt("currentIndex"))
        assertEquals("Pier", state.getJSONObject("track").getString("title"))
        assertEquals(0.5, state.getDouble("duration"), 0.0)
        // Polling until currentTime exceeds 0 shows that the position really advances, not just
        // that the transport reports "playing".
        assertTrue(until(activity) { it.getDouble("currentTime") > 0 }.getBoolean("playing"))
    }

    @Test
    fun playRefusesAStaleIdOrAnEmptyQueueAndQueuesNothing() {
        val (activity) = start()
        val stale = JSONArray(listOf("device-track-3", "device-track-99"))
        assertEquals("曲目已不在曲库中，请重新扫描。", post(activity, "play", "tracks" to stale, "trackId" to "device-track-3").getString("error"))
        assertEquals("播放队列大小无效。", post(activity, "play", "tracks" to JSONArray(), "trackId" to "device-track-3").getString("error"))
        // Neither refused play loaded anything into ExoPlayer: stale ids and empty queues are
        // checked before any media item is added.
        assertEquals(0, exo().mediaItemCount)
    }

    @Test
    fun playWithoutLibraryPermissionIsRefused() {
        // No MusicDevice.scan happens here, so play is refused for lack of a scanned library.
        val activity = Host.start().get()
        val reply = post(activity, "play", "tracks" to queue, "trackId" to "device-track-3")
        assertEquals("请先授权并扫描音乐库。", reply.getString("error"))
    }

    @Test
    fun togglePausesResumesAndRestartsAnEndedTrack() {
        val (activity) = start()
        post(activity, "play", "tracks" to JSONArray().put("device-track-1"), "trackId" to "device-track-1")
        playing(activity)
        post(activity, "toggle")
        val paused = until(activity) { it.getString("transport") == "paused" }.getDouble("currentTime")
        // While paused, 200 ms of device time must leave the position exactly where it was.
        Host.pass(200)
        assertEquals(paused, player(activity).getDouble("currentTime"), 0.0)
        post(activity, "toggle")
        assertTrue(playing(activity).getDouble("currentTime") >= paused)
        // At the end the player stays ended (shown paused) until toggle plays it from the start.
        until(activity) { it.getDouble("currentTime") == 0.5 && !it.getBoolean("playing") }
        post(activity, "toggle")
        assertTrue(playing(activity).getDouble("currentTime") < 0.5)
    }

    @Test
    fun nextAndPreviousMoveThroughTheQueueAndSeekIsCapped() {
        val (activity) = start()
        post(activity, "play", "tracks" to queue, "trackId" to "device-track-2")
        playing(activity)
        post(activity, "next")
        assertEquals("Tide", playing(activity).getJSONObject("track").getString("title"))
        // A next on the last item (index 2) is still answered "ok", but the index stays at 2, as
        // the following assertion shows.
        assertTrue(post(activity, "next").getBoolean("ok"))
        assertEquals(2, player(activity).getInt("currentIndex"))
        post(activity, "previous")
        post(activity, "previous")
        assertEquals(0, playing(activity).getInt("currentIndex"))
        // Negative seeks are refused.
        assertTrue(post(activity, "seek", "seconds" to -1).has("error"))
        post(activity, "next")
        post(activity, "next")
        playing(activity)
        // 90.5 s is far past the 0.5 s track, so the position is capped at the track's end, and
        // the player stays on index 2 instead of moving on.
        post(activity, "seek", "seconds" to 90.5)
        assertEquals(2, player(activity).getInt("currentIndex"))
        assertEquals(0.5, player(activity).getDouble("currentTime"), 0.01)
    }

    @Test
    fun stopClearsTheQueue() {
        val (activity) = start()
        post(activity, "play", "tracks" to queue, "trackId" to "device-track-3")
        playing(activity)
        post(activity, "stop")
        val state = player(activity)
        assertEquals("idle", state.getString("transport"))
        assertEquals(JSONObject.NULL, state.get("track"))
        // The most recent queue event must be empty, not only the player state.
        assertEquals("[]", Host.events(activity).last { it.has("queue") }.getJSONArray("queue").toString())
    }

    @Test
    fun audioSettingsAndOutputsReachThePlayerEvent() {
        // Outputs 2 and 9 are reported in this order, as the first assertion below checks.
        AudioOutputs.set(mapOf(2 to "Speaker", 9 to "USB DAC"))
        val activity = Host.start().get()
        post(activity, "audio-outputs")
        assertEquals(listOf("2", "9"), ids(player(activity).getJSONObject("audio").getJSONArray("outputs")))
        post(activity, "audio-settings", "transition" to 800, "output" to "9")
        post(activity, "volume", "volume" to 0.3)
        val audio = player(activity).getJSONObject("audio")
        assertEquals(0.3, audio.getDouble("volume"), 0.0)
        assertEquals(800, audio.getInt("transition"))
        assertEquals("9", audio.getString("output"))
        // Once output 9 is chosen it is listed first, ahead of the order it was reported in.
        assertEquals(listOf("9", "2"), ids(audio.getJSONArray("outputs")))
        assertEquals("USB DAC", audio.getJSONArray("outputs").getJSONObject(0).getString("name"))
    }

    @Test
    fun aTrackChangeFadesOutAndInAndToggleOrStopCancelsTheFade() {
        val (activity) = start()
        post(activity, "play", "tracks" to queue, "trackId" to "device-track-3")
        playing(activity)
        post(activity, "audio-settings", "transition" to 200)
        post(activity, "next")
        Host.pass(100)
        assertEquals(0, player(activity).getInt("currentIndex"))
        // The gain only confirms that a fade is under way. With the default volume 0.65, a
        // straight 200 ms ramp at 100 ms gives 0.325, inside this band, while index 0 shows the
        // skip has not happened yet.
        assertTrue(gain() in 0.2f..0.45f)
        // A second change during the fade-out runs after the first once the volume reaches 0.
        post(activity, "next")
        // By 250 ms the fade-out has ended. Both queued skips have taken effect (index 0 to 2),
        // and the fade-in is still low.
        Host.pass(150)
        assertEquals(2, player(activity).getInt("currentIndex"))
        assertTrue(gain() < 0.3f)
        Host.pass(200)
        // After the full 200 ms transition the gain is back at the requested 0.65.
        assertEquals(0.65f, gain())
        post(activity, "previous")
        Host.pass(50)
        post(activity, "toggle")
        // A toggle during the fade-out pauses on the new index (1) and restores the full gain at
        // once instead of leaving it partly faded.
        assertEquals(1 to 0.65f, player(activity).getInt("currentIndex") to gain())
        assertFalse(player(activity).getBoolean("playing"))
        post(activity, "toggle")
        playing(activity)
        post(activity, "previous")
        Host.pass(50)
        post(activity, "stop")
        // A stop during a fade also restores the full gain.
        assertEquals(0.65f, gain())
        assertEquals("idle", player(activity).getString("transport"))
    }

    @Test
    fun aPlaybackErrorShowsUntilTheNextItemPlays() {
        val (activity, music) = start()
        // Keeps the original Tide bytes so the file can be restored later in the test.
        val tide = File(music, "device/a1.wav").readBytes()
        // Only the a3 and a1 files are corrupted, so track 2 (Pier) is the one item in the queue
        // that can still play.
        listOf("a3", "a1").forEach { File(music, "device/$it.wav").writeText("not audio ".repeat(100)) }
        post(activity, "play", "tracks" to queue, "trackId" to "device-track-3")
        val failed = until(activity) { it.getString("transport") == "error" }
        // The message must start with the fixed prefix that names the ExoPlayer error code,
        // whatever follows it.
        assertTrue(failed.getString("error").startsWith("无法播放此音频（ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED）"))
        // The player stays idle on the failed item; next moves on and toggle prepares and plays.
        post(activity, "next")
        post(activity, "toggle")
        val state = playing(activity)
        assertEquals("Pier", state.getJSONObject("track").getString("title"))
        assertEquals(JSONObject.NULL, state.get("error"))
        // Toggle retries a failed track once its file is readable again, without the old error.
        post(activity, "next")
        until(activity) { it.getString("transport") == "error" }
        // Restores the Tide bytes, so the toggle below can prepare the same item again.
        File(music, "device/a1.wav").writeBytes(tide)
        post(activity, "toggle")
        assertEquals("Tide", playing(activity).getJSONObject("track").getString("title"))
    }

    @Test
    fun theInterfaceGetsAPlayerEventEvery500MillisecondsWhileVisible() {
        val run = Host.start()
        val activity = run.get()
        fun count() = Host.events(activity).count { it.optString("type") == "player" }
        val before = count()
        Host.pass(2_000)
        // 2000 ms of device time at one event every 500 ms gives exactly 4 events.
        assertEquals(4, count() - before)
        run.pause()
        val paused = count()
        Host.pass(2_000)
        // While the activity is paused, no periodic player events are sent.
        assertEquals(paused, count())
        run.resume()
        Host.pass(1_000)
        // Only a lower bound: after resuming, at least two ticks must arrive within 1000 ms.
        assertTrue(count() - paused >= 2)
    }

    @Test
    fun hidingTheInterfaceHandsPlaybackToTheMediaNotification() {
        val run = Host.start()
        val activity = run.get()
        MusicDevice.scanned(activity)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        post(activity, "play", "tracks" to queue, "trackId" to "device-track-3")
        playing(activity)
        // While the interface is visible, playback shows no notification.
        assertEquals(0, notifications.allNotifications.size)
        run.pause()
        assertEquals(1, notifications.allNotifications.size)
        // Pausing the activity posts one notification and puts the service in the foreground with
        // a notification.
        assertNotNull(shadowOf(PlaybackService.getInstance()).lastForegroundNotification)
    }

    @Test
    fun configureChecksEveryValueBeforeApplyingAny() {
        AudioOutputs.set(mapOf(2 to "Speaker"))
        val activity = Host.start().get()
        post(activity, "audio-settings", "transition" to 800, "output" to "2")
        // Unknown output 5 refuses the whole message, so the valid transition 300 is not applied
        // either.
        assertTrue(post(activity, "audio-settings", "transition" to 300, "output" to "5").has("error"))
        // The volume of 0.2 is valid, but transition 20000 is not, so the volume stays at its
        // default 0.65 (checked below).
        assertTrue(post(activity, "audio-settings", "volume" to 0.2, "transition" to 20_000).has("error"))
        assertTrue(post(activity, "volume", "volume" to -0.1).has("error"))
        val audio = player(activity).getJSONObject("audio")
        assertEquals(Triple(800, "2", 0.65), Triple(audio.getInt("transition"), audio.getString("output"), audio.getDouble("volume")))
        // An empty output id is accepted and stored as an empty selection.
        post(activity, "audio-settings", "output" to "")
        assertEquals("", player(activity).getJSONObject("audio").getString("output"))
        // The fade is a straight ramp that turns back from where it is.
        val envelope = AudioEnvelope()
        envelope.to(0f, 0, 200)
        // The numbers fit a ramp that starts at 1: going to 0 over 200 ms, 50 ms in gives 1 −
        // 50/200 = 0.75.
        assertEquals(0.75f, envelope.sample(50))
        envelope.to(1f, 100, 100)
        // At 100 ms the ramp is at 0.5. Turning toward 1 over 100 ms gives 0.5 + 0.5 × 50/100 =
        // 0.75 at 150 ms, and the ramp has settled by 200.
        assertEquals(0.75f, envelope.sample(150))
        assertTrue(envelope.settled(200))
    }
}
