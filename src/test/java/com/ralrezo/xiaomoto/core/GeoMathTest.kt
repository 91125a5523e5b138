/*
 * Checks GeoMath's distance, bearing, offset, angle-difference and point-to-segment helpers
 * against hand-worked values, and checks CoordinateConverter's WGS-84/GCJ-02 conversion as a round
 * trip. Each test stands alone and compares doubles with explicit tolerances. A change to the
 * earth model or a formula therefore shows up as a metre-scale miss.
 */
package com.ralrezo.xiaomoto.core

import com.ralrezo.xiaomoto.core.CoordinateConverter.Coord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoMathTest {
    @Test
    fun distancesBearingsAndOffsets() {
        // One degree along a meridian or the equator is 111.195 km on a 6371 km sphere.
        assertEquals(111_195.0, GeoMath.distanceMeters(30.0, 120.0, 31.0, 120.0), 1.0)
        assertEquals(111_195.0, GeoMath.distanceMeters(0.0, 10.0, 0.0, 11.0), 1.0)
        // Beijing to Shanghai, about 1067 km.
        assertEquals(1_067_000.0, GeoMath.distanceMeters(39.9087, 116.3975, 31.2304, 121.4737), 3_000.0)

        // Bearings are compass degrees clockwise from north. A due-west bearing comes back as 270
        // rather than -90, so results are kept in 0 to 360.
        assertEquals(0.0, GeoMath.bearingDegrees(0.0, 0.0, 1.0, 0.0), 1e-9)
        assertEquals(90.0, GeoMath.bearingDegrees(0.0, 0.0, 0.0, 1.0), 1e-9)
        assertEquals(180.0, GeoMath.bearingDegrees(1.0, 0.0, 0.0, 0.0), 1e-9)
        assertEquals(270.0, GeoMath.bearingDegrees(0.0, 1.0, 0.0, 0.0), 1e-9)

        // The offset arguments are metres north, then metres east. The -1000 on the next line
        // therefore moves 1 km west, which the 270° bearing below confirms.
        val north = GeoMath.offset(30.0, 120.0, 1000.0, 0.0)
        val east = GeoMath.offset(30.0, 120.0, 0.0, -1000.0)
        assertEquals(1000.0, GeoMath.distanceMeters(30.0, 120.0, north.latitude, north.longitude), 0.5)
        assertEquals(1000.0, GeoMath.distanceMeters(30.0, 120.0, east.latitude, east.longitude), 0.5)
        assertEquals(270.0, GeoMath.bearingDegrees(30.0, 120.0, east.latitude, east.longitude), 0.01)
    }

    @Test
    fun angleDeltaIsSmallestAngleAcrossNorth() {
        // The result is symmetric and never above 180. For example, 0° against 269° gives 91, not
        // 269.
        assertEquals(20.0, GeoMath.angleDelta(350.0, 10.0), 1e-9)
        assertEquals(20.0, GeoMath.angleDelta(10.0, 350.0), 1e-9)
        assertEquals(180.0, GeoMath.angleDelta(90.0, 270.0), 1e-9)
        assertEquals(91.0, GeoMath.angleDelta(0.0, 269.0), 1e-9)
    }

    @Test
    fun alongSegmentBeforeOnAndPast() {
        // A segment running east along 30°N, about 963 m long.
        val seg = doubleArrayOf(30.0, 120.0, 30.0, 120.01)
        // Returns a pair: metres from the point to the nearest spot on the segment, and that
        // spot's fraction along the segment, from 0 at the start to 1 at the end.
        fun along(lat: Double, lon: Double) = GeoMath.alongSegment(lat, lon, seg[0], seg[1], seg[2], seg[3])

        // A point before the start clamps to fraction 0, so its distance is simply the distance to
        // the start endpoint.
        val (beforeM, beforeFrac) = along(30.0, 119.995)
        assertEquals(0.0, beforeFrac, 1e-9)
        assertEquals(GeoMath.distanceMeters(30.0, 119.995, 30.0, 120.0), beforeM, 0.5)

        // 120.0025 is a quarter of the 0.01° span, so the fraction is 0.25. The 0.001° step north
        // is about 111195 / 1000 ≈ 111.2 m.
        val (onM, onFrac) = along(30.001, 120.0025)
        assertEquals(0.25, onFrac, 1e-3)
        assertEquals(111.2, onM, 0.5)

        // A point past the end clamps to fraction 1 and measures to the end endpoint.
        val (pastM, pastFrac) = along(30.0, 120.02)
        assertEquals(1.0, pastFrac, 1e-9)
        assertEquals(GeoMath.distanceMeters(30.0, 120.02, 30.0, 120.01), pastM, 0.5)
    }

    @Test
    fun gcj02RoundTripInChinaAndPassthroughOutside() {
        // For points in China the shift is between 100 and 1000 m. Converting back lands within 1
        // m, so gcj02ToWgs84 only approximately inverts the forward shift.
        for (wgs in listOf(Coord(39.9087, 116.3975), Coord(22.5431, 114.0579), Coord(43.8256, 87.6168))) {
            val gcj = CoordinateConverter.wgs84ToGcj02(wgs)
            val shift = GeoMath.distanceMeters(wgs.latitude, wgs.longitude, gcj.latitude, gcj.longitude)
            assertTrue("shift $shift", shift in 100.0..1000.0)
            val back = CoordinateConverter.gcj02ToWgs84(gcj)
            assertTrue(GeoMath.distanceMeters(wgs.latitude, wgs.longitude, back.latitude, back.longitude) < 1.0)
        }
        // Outside China both directions return the coordinate unchanged, and exact equality is
        // checked.
        val tokyo = Coord(35.6812, 139.7671)
        assertEquals(tokyo, CoordinateConverter.wgs84ToGcj02(tokyo))
        assertEquals(tokyo, CoordinateConverter.gcj02ToWgs84(tokyo))
    }
}
