/*
 * Checks that PointCodec's JSON and GPX encodings, and PointRepository's own file, carry every
 * EnforcementPoint field through a round trip. It also checks that foreign or unknown input is
 * read or rejected with PointCodecException, and how merging by id treats updatedAt. Every
 * repository gets a new TemporaryFolder directory, so tests share no files. Building a second
 * PointRepository on the same directory shows what was written to disk.
 */
package com.ralrezo.xiaomoto.data

import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PointCodec
import com.ralrezo.xiaomoto.core.PointCodecException
import com.ralrezo.xiaomoto.core.PointSource
import com.ralrezo.xiaomoto.core.PointType
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PointCodecTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The fixture stresses encoding: XML-special characters in the name, CRLF in the notes, quotes
     * in ocrText, a millisecond timestamp, tiny and negative coordinates, and a segment end with a
     * community count.
     */
    private val points = listOf(
        EnforcementPoint(
            id = "p1", name = "G15 沈海高速 <收费站> & 出口", type = PointType.BANNED_TOLL, roadCode = "G15",
            notes = "第一行\r\n第二行", latitude = 31.2304, longitude = 121.4737, fineYuan = 200, penaltyPoints = 3,
            source = PointSource.OCR, createdAt = Instant.parse("2024-05-01T08:00:00Z"),
            updatedAt = Instant.parse("2024-05-02T09:30:15.250Z"), isCommunity = true, located = false,
            ocrText = "\"原文\"",
        ),
        EnforcementPoint(
            id = "s1", name = "区间测速", type = PointType.BANNED_SEGMENT, latitude = 0.00001, longitude = -0.5,
            endLatitude = 30.01, endLongitude = 120.02, communitySourceCount = 4,
        ),
    )

    /**
     * Returns a repository in its own new folder, filled by upserting each point in order.
     */
    private fun repoWith(list: List<EnforcementPoint>) = PointRepository(tmp.newFolder()).apply { list.forEach(::upsert) }

    @Test
    fun jsonAndGpxExportsImportAsTheSamePoints() {
        val dir = tmp.newFolder()
        val source = PointRepository(dir).apply { points.forEach(::upsert) }
        // The export names its coordinate system as wgs84 and uses snake_case keys.
        val json = source.exportJSON(includeCommunity = false)
        assertTrue(json.contains("\"coord\":\"wgs84\"") && json.contains("\"road_code\":\"G15\""))
        for (text in listOf(json, source.exportGPX(includeCommunity = false))) {
            val target = PointRepository(tmp.newFolder())
            // importText returns the count read. Equality with the fixture means every field
            // survived each format.
            assertEquals(2, target.importText(text))
            assertEquals(points, target.local.value)
        }
        // The repository's own file reads back too.
        assertEquals(points, PointRepository(dir).local.value)
    }

    @Test
    fun foreignGpxAndUnknownJsonKeysAreRead() {
        // Waypoints from elsewhere carry no ids or known types. The type falls back to OTHER, and
        // each point gets its own non-empty id.
        val gpx = """<gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">
            <wpt lat="39.9" lon="116.4"><name>A</name><type>Waypoint</type></wpt>
            <wpt lat="39.8" lon="116.3"><name>B</name></wpt></gpx>"""
        val read = PointCodec.decodeGPX(gpx)
        assertEquals(listOf("A", "B"), read.map { it.name })
        assertEquals(PointType.OTHER, read[0].type)
        assertTrue(read[0].id.isNotEmpty() && read[0].id != read[1].id)

        // Unknown keys, top-level or inside a point, are ignored, and missing fields take the
        // EnforcementPoint defaults.
        val json = """{"version":2,"extra":[1],"points":[{"id":"x","type":"camera","future":{"a":1}}]}"""
        assertEquals(listOf(EnforcementPoint(id = "x", type = PointType.CAMERA)), PointCodec.decodeJSON(json))
    }

    @Test
    fun mergingReplacesByIdUnlessOlderAndAppendsNewIds() {
        val t = Instant.parse("2024-01-01T00:00:00Z")
        val a = EnforcementPoint(id = "a", name = "a", updatedAt = t)
        val b = EnforcementPoint(id = "b", name = "b", updatedAt = t)
        // The incoming older b is dropped, the same-age a replaces the existing one so ties go to
        // the incoming side, and the new id c is appended. Existing order is kept.
        val merged = PointCodec.merging(
            listOf(a, b),
            listOf(
                b.copy(name = "older", updatedAt = t.minusSeconds(1)),
                a.copy(name = "same age"),
                EnforcementPoint(id = "c"),
            ),
        )
        assertEquals(listOf("same age", "b", ""), merged.map { it.name })
        assertEquals(listOf("a", "b", "c"), merged.map { it.id })

        val repo = repoWith(listOf(a, b))
        // A newer upsert replaces the point in place rather than appending it.
        repo.upsert(b.copy(name = "newer", updatedAt = t.plusSeconds(1)))
        assertEquals(listOf("a", "newer"), repo.local.value.map { it.name })
    }

    @Test
    fun badTextThrowsPointCodecException() {
        val repo = PointRepository(tmp.newFolder())
        // The inputs are plain text, points that is not an array, an unparseable timestamp and
        // truncated XML. Each must raise PointCodecException.
        for (text in listOf("hello", "{\"points\":3}", "{\"points\":[{\"created_at\":\"yesterday\"}]}", "<gpx><wpt")) {
            assertThrows(text, PointCodecException::class.java) { repo.importText(text) }
        }
        assertThrows(PointCodecException::class.java) { PointCodec.decodeJSON("[1,2]") }
        assertThrows(PointCodecException::class.java) { PointCodec.decodeGPX("<gpx><wpt lat=\"x\" lon=\"1\"/></gpx>") }
        // Failed imports leave the repository empty, so nothing from a failed text is partly kept.
        assertEquals(emptyList<EnforcementPoint>(), repo.local.value)
    }

    @Test
    fun anUnreadablePointsFileOutlivesTheNextWrite() {
        val dir = tmp.newFolder()
        // The file is cut off mid-string, so it cannot be parsed.
        val torn = """{"version":2,"points":[{"id":"p1","name":"青口"""
        File(dir, "points.json").writeText(torn)
        PointRepository(dir).upsert(points[1])
        // After the write, the unreadable text still exists unchanged in some file of the
        // directory, so it was not overwritten.
        assertTrue(dir.listFiles()!!.any { it.readText() == torn })
    }
}
