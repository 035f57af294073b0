/*
 * Linearly ramps a level in 0..1 toward a target over a given time span; callers pass the same
 * clock value to to, sample and settled.
 */
package com.melveto.rhinedroid

class AudioEnvelope(initial: Float = 1f) {
    var target = initial
        private set
    private var from = initial
    private var start = 0L
    private var duration = 0L

    fun sample(now: Long): Float = if (duration == 0L) target else from + (target - from) * ((now - start).toFloat() / duration).coerceIn(0f, 1f)
    fun settled(now: Long): Boolean = now - start >= duration

    fun to(value: Float, now: Long, milliseconds: Long) {
        require(value.isFinite() && value in 0f..1f && milliseconds >= 0)
        // Starting from the sampled level makes a retarget during a ramp continue smoothly instead
        // of jumping.
        from = sample(now)
        target = value
        start = now
        duration = milliseconds
    }
}
