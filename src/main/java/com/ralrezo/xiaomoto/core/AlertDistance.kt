package com.ralrezo.xiaomoto.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object AlertDistance {
    const val OUTER_MIN = 300.0
    const val OUTER_MAX = 80_000.0
    const val INNER_MIN = 50.0

    const val NEARBY_FLOOR_METERS = 15_000.0

    /**
     * The allowed outer distances: 100 m steps below 1 km, 500 m steps
     * below 5 km, 1 km steps below 20 km, then 5 km steps up to OUTER_MAX.
     */
    val outerStops: List<Double> = buildList {
        // The lists give 7 + 8 + 15 + 13 = 43 stops, from 300 m to 80 km.
        var m = OUTER_MIN
        while (m < 1_000.0) { add(m); m += 100.0 }
        while (m < 5_000.0) { add(m); m += 500.0 }
        while (m < 20_000.0) { add(m); m += 1_000.0 }
        while (m <= OUTER_MAX) { add(m); m += 5_000.0 }
    }

    /**
     * Returns the nearest stop's index. A strict < keeps the lower stop on ties, so 450 m gives
     * the index of 400.
     */
    fun indexOf(meters: Double): Int {
        var best = 0
        var bestGap = Double.POSITIVE_INFINITY
        for (i in outerStops.indices) {
            val gap = abs(outerStops[i] - meters)
            if (gap < bestGap) { bestGap = gap; best = i }
        }
        return best
    }

    /** The clamped outer distance, but never below NEARBY_FLOOR_METERS. */
    fun nearbyRadius(outerMeters: Double): Double =
        max(NEARBY_FLOOR_METERS, outerMeters.coerceIn(OUTER_MIN, OUTER_MAX))

    /**
     * For example, 300 m is raised to the 15 km floor and gives 15.
     */
    fun nearbyKilometers(outerMeters: Double): Int =
        (nearbyRadius(outerMeters) / 1_000.0).roundToInt()

    /** Below 1 km in whole metres, otherwise in kilometres with one decimal,
     *  dropped when it is zero. */
    fun format(meters: Double): String =
        if (meters < 1_000) "${meters.roundToInt()} 米"
        else {
            // Rounds to tenths first, so 1250 m gives "1.3 公里" and 2000 m gives "2 公里".
            val tenths = (meters / 100.0).roundToInt()
            val whole = tenths / 10
            val frac = tenths % 10
            val number = if (frac == 0) "$whole" else "$whole.$frac"
            "$number 公里"
        }
}
