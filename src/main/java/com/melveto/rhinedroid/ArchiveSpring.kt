/*
 * Moves value toward a target each frame with a critically damped spring, updating value and
 * velocity in place. For a fixed target, one step of dt gives the same state as two steps of dt /
 * 2. Callers choose rate, and can test settled against position and speed tolerances.
 */
package com.melveto.rhinedroid

import kotlin.math.abs
import kotlin.math.exp

class ArchiveSpring(var value: Double = 0.0) {
    var velocity = 0.0

    fun update(target: Double, dt: Double, rate: Double = 9.0, immediate: Boolean = false) {
        if (immediate) {
            value = target
            velocity = 0.0
            return
        }
        // Closed-form critically damped step; a negative dt gives no decay.
        val stretch = value - target
        // pulse combines velocity with rate times the offset; when both are zero the step leaves
        // the value on the target.
        val pulse = velocity + rate * stretch
        val damping = exp(-rate * dt.coerceAtLeast(0.0))
        value = target + (stretch + pulse * dt) * damping
        velocity = (velocity - rate * pulse * dt) * damping
    }

    /**
     * The value counts as settled only when both the offset and the speed are within their
     * tolerances.
     */
    fun settled(target: Double, position: Double = 0.008, speed: Double = 0.035): Boolean =
        abs(value - target) < position && abs(velocity) < speed
}
