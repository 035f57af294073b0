/*
 * Blends a fixed day colour toward a fixed night colour by a progress clamped to 0..1. The result
 * is available as three 0..1 channels or as an opaque packed ARGB int; linear applies the
 * sRGB-to-linear transfer curve to one channel.
 */
package com.melveto.rhinedroid

import kotlin.math.pow
import kotlin.math.roundToInt

object ArchivePalette {
    private val day = intArrayOf(232, 229, 225)
    private val night = intArrayOf(8, 18, 31)

    fun channels(progress: Double): DoubleArray {
        val amount = progress.coerceIn(0.0, 1.0)
        return DoubleArray(3) { index ->
            (day[index] + (night[index] - day[index]) * amount) / 255.0
        }
    }

    fun linear(value: Double): Float {
        return (if (value <= 0.04045) value / 12.92 else
            ((value + 0.055) / 1.055).pow(2.4)).toFloat()
    }

    fun color(progress: Double): Int {
        // Example: progress 0.5 gives red 232 + (8 - 232) * 0.5 = 120.
        val rgb = channels(progress).map { (it * 255.0).roundToInt() }
        return (0xFF shl 24) or (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
    }
}
