// Stand-in for the display's vsync on the main thread while the run's Choreographer is paused
// (ShadowChoreographer.setPaused(true): frames come only as the run's clock advances, as on a device,
// so an endless animation cannot hold Host.idle forever). Robolectric hands each paused vsync to one
// receiver only, the first one registered (ExoPlayer's frame-release Choreographer thread here), so
// the main thread's frames never come; here the main thread's receiver gets its own vsync one frame
// after it asks. Unpaused (Robolectric's default) and other threads keep Robolectric's behaviour.
package com.melveto.rhinedroid.stubs

import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayEventReceiver
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "android.view.DisplayEventReceiver", isInAndroidSdk = false)
class HostDisplay : ShadowDisplayEventReceiver() {
    private val main = Handler.createAsync(Looper.getMainLooper())
    private var frame = 0
    private val vsync = Runnable {
        onVsync(SystemClock.uptimeNanos(), frame++, vsyncData.invoke(null, ShadowChoreographer.getFrameDelay().toNanos()))
    }

    /** One vsync a frame after the first request; the request stays pending until it comes. */
    @Implementation
    fun scheduleVsync() {
        val direct = reflector(Receiver::class.java, realReceiver)
        if (!ShadowChoreographer.isPaused() || direct.getQueue() !== Looper.getMainLooper().queue) return direct.scheduleVsync()
        if (!main.hasCallbacks(vsync)) main.postDelayed(vsync, ShadowChoreographer.getFrameDelay().toMillis())
    }

    @ForType(className = "android.view.DisplayEventReceiver")
    interface Receiver {
        @Direct
        fun scheduleVsync()

        @Accessor("mMessageQueue")
        fun getQueue(): MessageQueue
    }

    private companion object {
        /** Robolectric's VsyncEventData for a frame interval (the receiver needs one from API 33). */
        val vsyncData = Class.forName(ShadowDisplayEventReceiver::class.java.name + "\$NativeDisplayEventReceiver")
            .getDeclaredMethod("newVsyncEventData", Long::class.javaPrimitiveType).apply { isAccessible = true }
    }
}
