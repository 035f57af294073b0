// Stand-in for the device's input method: the soft keyboard as the window's insets report it
// (an IME source over the lower part of the window), which Robolectric never shows by itself.
package com.melveto.rhinedroid.stubs

import android.app.Activity
import android.view.InsetsSource
import android.view.InsetsState
import android.view.WindowInsets

object Keyboard {
    /** Opens (or closes) the keyboard as the window manager would report it to the window. */
    fun show(activity: Activity, open: Boolean = true) {
        val controller = activity.window.decorView.viewRootImpl.insetsController
        val state = InsetsState(controller.state, true)
        if (open) {
            val window = activity.window.decorView
            state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(0, window.height / 2, window.width, window.height)
                .setVisible(true)
        } else {
            state.removeSource(InsetsSource.ID_IME)
        }
        controller.onStateChanged(state)
        Host.idle()
    }
}
