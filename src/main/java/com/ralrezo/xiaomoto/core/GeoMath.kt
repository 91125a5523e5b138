package com.ralrezo.xiaomoto.core

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle (haversine) distance in metres. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
    }

    /** Initial bearing, 0..360 clockwise from north. */
    fun bearingDegrees(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
        val p1 = Math.toRadians(fromLat)
        val p2 = Math.toRadians(toLat)
        val dLon = Math.toRadians(toLon - fromLon)
        val y = sin(dLon) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Smallest angle between two bearings, 0..180. */
    fun angleDelta(a: Double, b: Double): Double {
        val d = abs(a - b) % 360.0
        return if (d > 180.0) 360.0 - d else d
    }

    /**
     * Metres from the rider to the segment, and where along it (0 at start, 1 at end, clamped) the
     * nearest point lies. Works in a flat projection around the start, fine for road-section lengths.
     */
    fun alongSegment(
        lat: Double,
        lon: Double,
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double,
    ): Pair<Double, Double> {
        val k = cos(Math.toRadians(startLat))
        val ex = (endLon - startLon) * k
        val ey = endLat - startLat
        val px = (lon - startLon) * k
        val py = lat - startLat
        val len2 = ex * ex + ey * ey
        val frac = if (len2 == 0.0) 0.0 else ((px * ex + py * ey) / len2).coerceIn(0.0, 1.0)
        val nearLat = startLat + frac * (endLat - startLat)
        val nearLon = startLon + frac * (endLon - startLon)
        return distanceMeters(lat, lon, nearLat, nearLon) to frac
    }

    /** The point that many metres north and east of (lat, lon). */
    fun offset(lat: Double, lon: Double, northMeters: Double, eastMeters: Double): CoordinateConverter.Coord {
        val dLat = Math.toDegrees(northMeters / EARTH_RADIUS_M)
        val dLon = Math.toDegrees(eastMeters / (EARTH_RADIUS_M * cos(Math.toRadians(lat))))
        return CoordinateConverter.Coord(lat + dLat, lon + dLon)
    }
}
