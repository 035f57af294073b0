/*
 * Animates up to 217 shelf cells, each stored as a four-float slot with three used axes, along
 * quintic curves from the current motion state to a target where the cell arrives at rest.
 * retarget samples the in-flight motion of every slot, matches new cells to old ones by a packed
 * lane/row key and rewrites the arrays, start and duration. sample then evaluates that state at a
 * later time.
 */
package com.melveto.rhinedroid

import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.pow

class ShelfMotion {
    data class Sample(val position: Float, val velocity: Float = 0f, val acceleration: Float = 0f)

    val origin = FloatArray(868)
    val velocity = FloatArray(868)
    val acceleration = FloatArray(868)
    val target = FloatArray(868)
    var start = 0f
        private set
    var duration = .001f
        private set
    private var keys = emptyList<Long>()

    fun settled(now: Float) = now - start >= duration

    // Quintic blend from the stored motion state to the target, arriving at rest when the duration ends.
    fun sample(index: Int, axis: Int, now: Float): Sample {
        // Each slot is four floats wide, and axes 0 to 2 are used, so 868 floats hold 217 slots.
        val i = index * 4 + axis
        if (settled(now)) return Sample(target[i])
        val t = (now - start).coerceIn(0f, duration)
        // d is the distance still missing after coasting on the current velocity and acceleration,
        // v is the velocity still to cancel, and a is the acceleration still to cancel.
        val d = target[i] - origin[i] - velocity[i] * duration - acceleration[i] * duration * duration / 2f
        val v = -velocity[i] - acceleration[i] * duration
        val a = -acceleration[i]
        val c3 = (10f * d - 4f * v * duration + a * duration * duration / 2f) / duration.pow(3)
        val c4 = (-15f * d + 7f * v * duration - a * duration * duration) / duration.pow(4)
        val c5 = (6f * d - 3f * v * duration + a * duration * duration / 2f) / duration.pow(5)
        return Sample(
            origin[i] + velocity[i] * t + acceleration[i] * t * t / 2f + c3 * t.pow(3) + c4 * t.pow(4) + c5 * t.pow(5),
            velocity[i] + acceleration[i] * t + 3f * c3 * t * t + 4f * c4 * t.pow(3) + 5f * c5 * t.pow(4),
            acceleration[i] + 6f * c3 * t + 12f * c4 * t * t + 20f * c5 * t.pow(3)
        )
    }

    fun retarget(cells: List<ShelfLayout.Cell>, detail: Float, now: Float, seconds: Float, dx: Float = 0f, dz: Float = 0f) {
        val previous = keys.withIndex().associate { it.value to it.index }
        // All old motion is sampled before the loop overwrites the arrays.
        val oldValues = Array(keys.size) { slot -> Array(3) { sample(slot, it, now) } }
        val focused = oldValues.getOrNull(108)
        // Lane in the high 32 bits, row in the low 32 bits.
        val nextKeys = cells.map { it.physicalLane.toLong().shl(32) xor (it.physicalRow.toLong() and 0xffffffffL) }
        cells.forEachIndexed { i, cell ->
            val depth = cell.z / 0.62f
            val wave = ArchivePose.shoulder(depth.toDouble(), cell.x / 5.2).toFloat()
            // Only cell 108 is lifted by detail; fallback subtracts the lift again.
            val fixed = if (i == 108) 0.9f + 2.57f * detail else 0f
            val targetValues = floatArrayOf(cell.x, -4.6f + wave + fixed, cell.z)
            val before = previous[nextKeys[i]]?.let(oldValues::get)
            for (axis in 0..2) {
                val fallback = targetValues[1] - fixed
                val position = when (axis) {
                    0 -> targetValues[0] + dx.coerceIn(-5.2f, 5.2f) + (focused?.get(0)?.position ?: 0f)
                    2 -> targetValues[2] + dz.coerceIn(-9.3f, 9.3f) + (focused?.get(2)?.position ?: 0f)
                    else -> fallback
                }
                val sample = before?.get(axis) ?: Sample(position)
                val offset = i * 4 + axis
                target[offset] = targetValues[axis]
                // With no earlier keys or a zero duration, the cell snaps to its target.
                origin[offset] = if (seconds <= 0f || previous.isEmpty()) targetValues[axis] else sample.position
                velocity[offset] = if (seconds <= 0f) 0f else sample.velocity
                acceleration[offset] = if (seconds <= 0f) 0f else sample.acceleration
            }
        }
        keys = nextKeys
        start = now
        // The lower bound keeps the divisions by duration in sample finite.
        duration = seconds.coerceAtLeast(.001f)
    }

    companion object {
        /**
         * Lanes 3 and rows 32 give hypot(3, 4) = 5, so 1.4 + 4/7 ≈ 1.97 seconds; results stay
         * within 1.4 to 2.4.
         */
        fun duration(lanes: Float, rows: Float): Float {
            val distance = hypot(lanes, rows / 8f)
            return 1.4f + ((distance - 1f) / 7f).coerceIn(0f, 1f)
        }

        fun occurrence(index: Int, center: Int, count: Int, direction: Int = 0): Int {
            if (count <= 0) return 0
            // Gives the value nearest center that is congruent to index modulo count. Index 2,
            // center 10 and count 4 give 10, or 14 when direction is positive.
            val nearby = floor((center - index).toDouble() / count + 0.5).toInt() * count + index
            return if (direction > 0 && nearby <= center) nearby + count
            else if (direction < 0 && nearby >= center) nearby - count
            else nearby
        }
    }
}
