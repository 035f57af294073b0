/*
 * Eases the camera from its last sampled pose toward each new target over 0.32 seconds after a
 * resize. resize stores the current pose and time as the blend origin. Each sample interpolates
 * position, aim and span by the smoothed progress, drops the origin once progress reaches 1 or
 * immediate is set, and records the result in pose. Before any pose has been sampled the origin
 * stays null, so sample returns the target as given.
 */
package com.melveto.rhinedroid

class ArchiveCameraMotion {
    var pose: ArchivePose.Camera? = null
        private set

    private var from: ArchivePose.Camera? = null
    private var start = 0.0

    fun resize(now: Double) {
        from = pose
        start = now
    }

    fun sample(target: ArchivePose.Camera, now: Double, immediate: Boolean = false): ArchivePose.Camera {
        val origin = from
        // Example: 0.16 s after resize the ratio is 0.5, and smooth maps it to 0.5, so the result
        // lies halfway between origin and target.
        val progress = if (immediate) 1.0 else ArchivePose.smooth((now - start) / 0.32)
        val value = if (origin == null || progress >= 1.0) {
            target
        } else {
            ArchivePose.Camera(
                DoubleArray(3) { index ->
                    origin.position[index] +
                        (target.position[index] - origin.position[index]) * progress
                },
                DoubleArray(3) { index ->
                    origin.aim[index] +
                        (target.aim[index] - origin.aim[index]) * progress
                },
                origin.span + (target.span - origin.span) * progress,
            )
        }
        if (progress >= 1.0 || immediate) {
            from = null
        }
        pose = value
        return value
    }

    /**
     * True from a resize that had a pose until the first sample whose progress reaches 1.
     */
    val moving: Boolean
        get() = from != null
}
