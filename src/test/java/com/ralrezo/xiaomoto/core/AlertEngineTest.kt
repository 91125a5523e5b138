package com.ralrezo.xiaomoto.core

import org.junit.Assert.assertEquals
import org.junit.Test

class AlertEngineTest {
    private val camera = EnforcementPoint(id = "c", name = "卡口", type = PointType.CAMERA, latitude = 30.0, longitude = 120.0)

    /** Fixes south of (30, 120), each [metres south, heading, speed]; returns the bands fired per fix. */
    private fun ride(points: List<EnforcementPoint>, vararg fixes: Triple<Double, Double?, Double?>): List<List<String>> {
        var records = emptyMap<String, ApproachRecord>()
        return fixes.map { (south, heading, speed) ->
            val at = GeoMath.offset(30.0, 120.0, -south, 0.0)
            val (alerts, next) = AlertEngine.evaluate(at.latitude, at.longitude, heading, speed, points, AlertSettings(), records)
            records = next
            alerts.map { AlertEngine.stampKey(it.point.id, it.band) }
        }
    }

    private fun north(m: Double) = Triple(m, 0.0, 10.0)

    @Test
    fun eachRingFiresOnce() {
        assertEquals(
            listOf(listOf("c|outer"), listOf(), listOf("c|inner"), listOf()),
            ride(listOf(camera), north(1500.0), north(1000.0), north(450.0), north(300.0)),
        )
        // First seen inside the inner ring: one alert, not two.
        assertEquals(listOf(listOf("c|inner"), listOf()), ride(listOf(camera), north(400.0), north(100.0)))
    }

    @Test
    fun aTrustedHeadingDecidesAheadElseTheDistanceMustShrink() {
        // Heading away: the shrinking distance does not count.
        assertEquals(listOf(listOf<String>(), listOf()), ride(listOf(camera), Triple(1500.0, 180.0, 10.0), Triple(1400.0, 180.0, 10.0)))
        // Too slow to trust the heading: the first fix has nothing to compare, a 1 m step is not enough.
        assertEquals(
            listOf(listOf<String>(), listOf(), listOf("c|outer")),
            ride(listOf(camera), Triple(1500.0, 0.0, 1.0), Triple(1499.5, 0.0, 1.0), Triple(1400.0, null, null)),
        )
    }

    @Test
    fun segmentsAlertOnEntryAndMidWayButJoiningMidWaySkipsTheEntry() {
        // The segment runs north from (30, 120) for 4 km.
        val end = GeoMath.offset(30.0, 120.0, 4000.0, 0.0)
        val segment = camera.copy(id = "s", endLatitude = end.latitude, endLongitude = end.longitude)
        val entered = ride(listOf(segment), north(1000.0), north(-100.0), north(-1000.0))
        assertEquals(listOf(listOf("s|outer"), listOf(), listOf("s|inner")), entered)
        assertEquals(listOf(listOf("s|inner"), listOf()), ride(listOf(segment), north(-2000.0), north(-2100.0)))
    }

    @Test
    fun oneUpdateAnnouncesAtMostTheLimitNearestFirstAndTheRestNextTime() {
        val points = listOf(1800.0, 1200.0, 1500.0).mapIndexed { i, m ->
            val at = GeoMath.offset(30.0, 120.0, 0.0, m)
            camera.copy(id = "p$i", latitude = at.latitude, longitude = at.longitude)
        }
        // Standing at (30, 120) heading east, all three are ahead within the outer ring.
        assertEquals(
            listOf(listOf("p1|outer", "p2|outer"), listOf("p0|outer")),
            ride(points, Triple(0.0, 90.0, 10.0), Triple(0.0, 90.0, 10.0)),
        )
    }
}
