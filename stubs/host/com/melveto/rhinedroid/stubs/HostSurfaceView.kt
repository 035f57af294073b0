// Stand-in for the device's compositor side of a SurfaceView, which Robolectric lacks (its holder
// has no Surface and it never calls the holder's callbacks): the holder owns a valid Surface, and
// show fires surfaceCreated (the first time) and surfaceChanged with a size, as the compositor does
// when the view's surface appears or is resized.
package com.melveto.rhinedroid.stubs

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    val compositor = Compositor()

    @Implementation
    override fun getHolder(): SurfaceHolder = compositor

    class Compositor : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        private var created = false

        override fun getSurface(): Surface = surface

        /** The surface appears (first time) or changes to [width] x [height]. */
        fun show(width: Int, height: Int) {
            if (!created) {
                created = true
                callbacks.toList().forEach { it.surfaceCreated(this) }
            }
            callbacks.toList().forEach { it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height) }
        }
    }
}
