/*
 * Animates a single value with a quintic curve that starts from the current value, velocity and
 * acceleration, so retargeting mid-motion keeps slope and curvature continuous. to samples the
 * present state, makes it the new origin, and sets the target, start and duration. sample
 * evaluates the curve until the duration elapses and then reports the target at rest. Because
 * start begins far in the past, a new instance is settled at its initial value.
 */
package com.melveto.rhinedroid

import kotlin.math.pow

class ArchiveScalar(initial: Double = 0.0) {
    data class Sample(
        val value: Double,
        val velocity: Double = 0.0,
        val acceleration: Double = 0.0,
    )

    fun settled(now: Double): Boolean = now - start >= duration

    fun sample(now: Double): Sample {
        if (settled(now)) {
            return Sample(target)
        }

        val time = ((now - start) / duration).coerceIn(0.0, 1.0)
        // The a3, a4 and a5 coefficients make the curve reach the target at normalised time 1 with
        // zero velocity and zero acceleration; their own terms sum to displacement.
        val displacement = target - origin -
            velocity * duration - acceleration * duration * duration / 2.0
        val finalVelocity = -velocity - acceleration * duration
        val finalAcceleration = -acceleration
        val a3 = 10.0 * displacement - 4.0 * finalVelocity * duration +
            duration * finalAcceleration * duration / 2.0
        val a4 = -15.0 * displacement + 7.0 * finalVelocity * duration -
            duration * finalAcceleration * duration
        val a5 = 6.0 * displacement - 3.0 * finalVelocity * duration +
            duration * finalAcceleration * duration / 2.0
        val value = origin + velocity * duration * time +
            acceleration * duration * duration * time * time / 2.0 +
            a3 * time.pow(3) + a4 * time.pow(4) + a5 * time.pow(5)
        // Dividing by duration and by duration squared converts slopes in normalised time into
        // per-second rates.
        val dValue = velocity + acceleration * duration * time +
            (3.0 * a3 * time * time + 4.0 * a4 * time.pow(3) +
                5.0 * a5 * time.pow(4)) / duration
        val dAcceleration = acceleration +
            (6.0 * a3 * time + 12.0 * a4 * time * time +
                20.0 * a5 * time.pow(3)) / (duration * duration)
        return Sample(value, dValue, dAcceleration)
    }

    fun to(value: Double, now: Double, seconds: Double) {
        val current = sample(now)
        // Zero or negative seconds jumps straight to the value with cleared rates. The 1 ms floor
        // on duration keeps the divisions finite and settles the value after 1 ms.
        origin = if (seconds <= 0.0) value else current.value
        velocity = if (seconds <= 0.0) 0.0 else current.velocity
        acceleration = if (seconds <= 0.0) 0.0 else current.acceleration
        target = value
        start = now
        duration = seconds.coerceAtLeast(1.0e-3)
    }

    var target: Double = initial
        private set
    private var origin = initial
    private var velocity = 0.0
    private var acceleration = 0.0
    private var start = -1_000_000_000.0
    private var duration = 1.0e-3
}
