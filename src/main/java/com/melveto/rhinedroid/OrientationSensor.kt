package com.melveto.rhinedroid

import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

/**
 * Releases the orientation fixed by MainActivity.rotate() once the device is held that way, so
 * the device's own rotation applies again afterwards.
 */
class OrientationSensor(private val activity: MainActivity) : OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        // The angle is unknown while the device lies flat.
        if (orientation == ORIENTATION_UNKNOWN) return
        // Degrees away from upright or upside down: 0 when held as a portrait, 90 when sideways.
        val tilt = (orientation % 180).let { minOf(it, 180 - it) }
        // Any other request, including UNSPECIFIED after a release, never counts as held, so each
        // fixed orientation is released at most once.
        val held = when (activity.requestedOrientation) {
            // Example: orientation 350 gives 350 % 180 = 170, so tilt = min(170, 10) = 10, which
            // is held as a portrait.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> tilt <= TOLERANCE
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> tilt >= 90 - TOLERANCE
            else -> false
        }
        if (held) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private companion object {
        /** Within 30 degrees of the fixed orientation counts as held, e.g. 330 or 25 for a portrait. */
        const val TOLERANCE = 30
    }
}
