// Stand-in for the device's audio output behind android.media.AudioTrack. Robolectric's
// ShadowAudioTrack takes every written frame as played at once, so a track would end as soon as it
// is decoded; a device plays the frames at the track's sample rate. Here the playback head moves
// with the run's clock while the track plays, never past the frames written, stops on pause and
// stop, and returns to 0 on flush; timestamps report that head at the clock's time.
package com.melveto.rhinedroid.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var since = -1L

    private fun head(now: Long): Long {
        val running = if (since >= 0) (now - since) * track.sampleRate / 1000 else 0
        return minOf(played + running, super.getPlaybackHeadPosition().toLong())
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head(SystemClock.uptimeMillis()).toInt()

    @Implementation
    protected fun native_start() {
        if (since < 0) since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() = hold()

    @Implementation
    protected fun native_stop() = hold()

    private fun hold() {
        played = head(SystemClock.uptimeMillis())
        since = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
        if (since >= 0) since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_get_timestamp(values: LongArray): Int {
        val now = SystemClock.uptimeMillis()
        values[0] = head(now)
        values[1] = now * 1_000_000
        return AudioTrack.SUCCESS
    }
}
