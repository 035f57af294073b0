/*
 * Stateless functions that compute a scripted height field and camera from a time value.
 * openingHeight carries a travelling wave packet into the shoulder profile, which it matches
 * exactly from time 26.72 onward. camera combines the intro time with detail and overview blend
 * weights into a position, an aim point and a span. It places aim points using shoulder,
 * openingHeight and introEntryZ. smooth supplies the easing for most of these timed ramps and for
 * ArchiveCameraMotion.
 */
package com.melveto.rhinedroid

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object ArchivePose {
    const val PLACEMENT_SECONDS = 1.380952380952381

    /**
     * Because the fields are arrays, the generated equals and hashCode compare array references,
     * not their contents.
     */
    data class Camera(
        val position: DoubleArray,
        val aim: DoubleArray,
        val span: Double,
    )

    /**
     * Projects the camera-to-point offset onto the camera-to-aim axis. The axis length is floored
     * at 1e-3 so the division stays finite when position equals aim. The result is floored at 0.1,
     * so a point behind the camera still gives a positive distance.
     */
    fun focusDistance(camera: Camera, point: DoubleArray): Double {
        val axis = DoubleArray(3) { camera.aim[it] - camera.position[it] }
        val length = sqrt(axis.sumOf { it * it }).coerceAtLeast(1e-3)
        val along = DoubleArray(3) { point[it] - camera.position[it] }
            .zip(axis)
            .sumOf { (a, b) -> a * b } / length
        return along.coerceAtLeast(0.1)
    }

    /**
     * Quintic smoothstep 6x^5 - 15x^4 + 10x^3 on the clamped input, with zero slope and curvature
     * at both ends. Examples: 0.5 maps to 0.5 and 0.25 maps to about 0.104.
     */
    fun smooth(value: Double): Double {
        val x = value.coerceIn(0.0, 1.0)
        return x * x * x * (10.0 + x * (-15.0 + x * 6.0))
    }

    /**
     * The wake starts later by 0.065 per unit of |row|, and the envelope shrinks as |row| grows,
     * with a floor of -0.42. Once the wake starts, the height rises over 0.62 s and adds a
     * decaying sine ringing whose amount grows from 0.06 to 0.18 after time 26.2.
     */
    private fun shoulderAt(row: Double, time: Double): Double {
        val wake = time - 25.05 - abs(row) * 0.065
        val frame = 2.15 - (sqrt(row * row + 1.0) - 1.0) * 0.17
        val envelope = max(-0.42, frame)
        val oscillation = if (wake <= 0.0) 0.0 else
            sin(5.1 * wake) * exp(-wake * 1.3)
        val settle = smooth((time - 26.2) / 0.36) * 0.12 + 0.06
        return (smooth(wake / 0.62) + smooth(wake / 0.16) * oscillation * settle) * envelope
    }

    /**
     * Samples the profile at the fixed time 26.56 and weights it by a Gaussian across lane: the
     * weight is 1 at lane 0 and tends to 0.25. At lane 0.55 it is about 0.705.
     */
    fun shoulder(row: Double, lane: Double): Double {
        val lateral = exp(-0.5 * (lane / 0.55).pow(2))
        val laneWeight = 0.25 + 0.75 * lateral

        return shoulderAt(row, 26.56) * laneWeight
    }

    fun introEntryZ(time: Double): Double {
        val progress = ((time - 21.92) / 0.75).coerceIn(0.0, 1.0)
        // Quadratic ease-out from -23 at time 21.92 to 0 at 22.67. Example: time 22.295 gives -23
        // * 0.25 = -5.75.
        return -23.0 * (1.0 - progress).pow(2)
    }

    private fun bell(x: Double, width: Double): Double {
        return exp(-0.5 * (x / width).pow(2))
    }

    private fun packet(x: Double): Double {
        return 2.5 * bell(x, 3.8) - 0.58 * bell(x - 6.0, 3.5)
    }

    /**
     * The first packet moves toward higher phase at 19 per second and fades from birth 2.15. The
     * split packet moves the opposite way at 24 per second between birth 2.17 and about 4.35. From
     * 24.95 release fades the wave out, and select shifts the shoulder toward its lane-weighted
     * form. The final settle ramp ends on shoulder(row, lane).
     */
    fun openingHeight(row: Double, lane: Double, time: Double): Double {
        val birth = time - 22.0
        val phase = 12.0 + row + lane * 0.65
        val first = packet(phase - 3.0 - 19.0 * birth) *
            (1.0 - smooth((birth - 2.15) / 0.65))
        val split = packet(phase - 32.0 + 24.0 * (birth - 2.3)) *
            smooth((birth - 2.17) / 0.32) *
            (1.0 - smooth((birth - 3.5) / 0.85))
        val wave = smooth(birth / 0.32) * (first + split)
        val release = smooth((time - 24.95) / 0.45)
        val select = smooth((time - 25.4) / 0.95)
        val laneWeight = 0.25 + 0.75 * bell(lane, 0.55)
        // While release has risen and select has not, the shoulder is sampled up to 0.3 s ahead.
        val selected = shoulderAt(row, time + 0.3 * release * (1.0 - select))
        val emergent = 0.62 * wave * (1.0 - release) +
            selected * (1.0 + (laneWeight - 1.0) * select)
        val finalShoulder = shoulder(row, lane)
        val settle = smooth((time - 25.3) / 1.42)
        return emergent + (finalShoulder - emergent) * settle
    }

    fun camera(
        width: Int,
        height: Int,
        detail: Double,
        overview: Double,
        intro: Double? = null,
    ): Camera {
        // max(1, height) keeps the aspect finite for a zero height, and aspects below 1.05 take
        // the portrait layout.
        val aspect = width.toDouble() / max(1, height)
        val vertical = aspect < 1.05
        // A null intro puts every intro ramp at 1, the settled pose; detail and overview are not
        // clamped.
        val emergence = if (intro == null) 1.0 else smooth((intro - 22.6) / 1.6)
        val windMotion = if (intro == null) 1.0 else smooth((intro - 24.25) / 2.25)
        val yawTop = 89.0 - 22.0 * emergence - 8.0 * windMotion
        val pitchTop = if (intro == null) 25.0 else 3.0 +
            40.0 * smooth((intro - 21.96) / 0.22) -
            8.0 * emergence - 16.0 * windMotion + 6.0 * smooth((intro - 25.3) / 1.42)
        // Yaw blends from yawTop to 8 by detail, then toward 28 by overview; pitch does the same
        // toward 20 and 43. With a null intro yawTop is 59 and pitchTop is 25.
        val yaw = ((yawTop * (1.0 - detail) + 8.0 * detail) +
            (28.0 - (yawTop * (1.0 - detail) + 8.0 * detail)) * overview)
        val pitch = ((pitchTop * (1.0 - detail) + 20.0 * detail) +
            (43.0 - (pitchTop * (1.0 - detail) + 20.0 * detail)) * overview)
        val azimuth = yaw * PI / 180.0
        val elevation = pitch * PI / 180.0
        // front, right and up are mutually perpendicular unit vectors; because position is aim +
        // front * distance, front points from the aim to the camera.
        val front = doubleArrayOf(
            -sin(azimuth) * cos(elevation),
            sin(elevation),
            cos(azimuth) * cos(elevation),
        )
        val right = doubleArrayOf(cos(azimuth), 0.0, sin(azimuth))
        val up = doubleArrayOf(
            sin(azimuth) * sin(elevation),
            cos(elevation),
            -cos(azimuth) * sin(elevation),
        )
        val pullTop = (10.8 - 0.5 * emergence) * (1.0 - windMotion) +
            7.33 * windMotion
        val pullClose = pullTop * (1.0 - detail) + 5.9 * detail
        // Up to a height of about 474 px the floor of 100 applies, so the second term is height *
        // 0.037.
        val closePull = max(
            6.3 / aspect,
            height * 3.7 / max(100.0, height * 0.54 - 156.0),
        )
        // Landscape views narrower than 16:9 widen the span proportionally; portrait views blend
        // 8.4 / aspect toward closePull by detail; neither goes below pullClose.
        val span = if (vertical) {
            max(pullClose, 8.4 / aspect + (closePull - 8.4 / aspect) * detail)
        } else {
            max(pullClose, pullClose * (16.0 / 9.0) / aspect)
        }
        // Rises from 0 at 16:9 to 1 at 21:9.
        val wide = smooth((aspect - 16.0 / 9.0) / 0.5555555555555558)
        val prelude = doubleArrayOf(
            -1.091,
            (-2.55 + 0.4 * emergence) * (1.0 - windMotion) -
                0.045 * windMotion,
            -1.999 * windMotion + 2.48 + 2.17,
        )
        // In landscape, pavilion is the same array as prelude and is shifted in place below, so
        // overture needs its own copy.
        val overture = prelude.copyOf()
        val screenBlend = if (intro == null) 1.0 else {
            smooth((intro - 25.3) / 1.42)
        }
        if (intro != null) {
            val detachedRight = -2.05 * smooth((intro - 24.2) / 0.8)
            val settleDepth = smooth((intro - 25.4) / 0.95)
            val detachDepth = detachedRight * (1.0 - settleDepth)
            for (index in 0..2) {
                overture[index] += right[index] * detachDepth
            }
            if (intro >= 25.05) {
                val strikeDepth = smooth((intro - 25.4) / 1.05)
                val cueFirst = smooth((intro - 25.58) / 0.82) * 0.4
                val cueFall = smooth((intro - 27.55) / 1.3) * 2.95
                val cueLift = cueFirst + cueFall + (0.9 - (cueFirst + cueFall)) *
                    screenBlend
                val cueAt = doubleArrayOf(
                    -2.225,
                    openingHeight(0.0, 0.0, intro) - 4.6 + cueLift + 3.525,
                    introEntryZ(intro),
                )
                val arrive = smooth((intro - 25.05) / 0.35)
                // Screen-space offsets in pixels, scaled to world units by the span.
                for (index in 0..2) {
                    // Example: with pullClose 7.33, 120 px becomes about 0.81 world units.
                    cueAt[index] += right[index] *
                        (120.0 + 322.0 * strikeDepth) / (1080.0 / pullClose) +
                        up[index] *
                        (-200.0 - 52.0 * strikeDepth) / (1080.0 / pullClose)
                    overture[index] += (cueAt[index] - overture[index]) * arrive
                }
            }
        }
        val pavilion = if (vertical) {
            doubleArrayOf(
                0.0,
                shoulder(0.0, 0.0) - 4.6 + 0.4 + 1.85,
                0.0,
            )
        } else {
            prelude
        }
        val pavilionLeft = if (vertical) 0.0 else 0.035 * wide
        val pavilionFloor = if (vertical) -0.14 else 0.08 + 0.02 * wide
        for (index in 0..2) {
            pavilion[index] += right[index] * pavilionLeft * span * aspect +
                up[index] * pavilionFloor * span
            // screenBlend pulls overture onto pavilion from 25.3 over 1.42 s; with a null intro it
            // is 1, so overture equals pavilion.
            overture[index] += (pavilion[index] - overture[index]) * screenBlend
        }

        val closeAim = doubleArrayOf(
            0.0,
            shoulder(0.0, 0.0) - 4.6 + 3.47 + 1.85,
            0.0,
        )
        val closeRight = if (vertical) 0.0 else 0.25
        // In portrait, the close aim rises by 34 / height of the span, so short screens lift it
        // more.
        val closeUp = if (vertical) 34.0 / height + 0.27 else 0.49
        for (index in 0..2) {
            closeAim[index] += right[index] * closeRight * span * aspect +
                up[index] * (closeUp - 0.5) * span
        }

        val aim = DoubleArray(3) {
            overture[it] + (closeAim[it] - overture[it]) * detail
        }
        val overviewAim = doubleArrayOf(0.0, -1.8, 0.67)
        val blendedAim = DoubleArray(3) {
            aim[it] + (overviewAim[it] - aim[it]) * overview
        }
        aim.indices.forEach { aim[it] = blendedAim[it] }
        val overviewSpan = max(
            16.8, 17.5 / aspect,
        )
        val spanTop = (28.0 + 7.0 * emergence) * (1.0 - windMotion) +
            140.0 * windMotion
        val stageSpan = spanTop * (1.0 - detail) + 72.0 * detail
        // With a null intro spanTop is 140, so the distance is 140 at detail 0 and 72 at detail 1,
        // and it moves toward 172 as overview rises.
        val distance = stageSpan + (172.0 - stageSpan) *
            overview
        val position = DoubleArray(3) {
            aim[it] + front[it] * distance
        }
        return Camera(position, aim, span + (overviewSpan - span) * overview)
    }
}
