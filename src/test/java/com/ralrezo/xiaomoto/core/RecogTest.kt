/*
 * Runs Recog and TicketParser over sample SMS and screenshot text, then calls Recog.locate to see
 * how a stake range, a glued stake, a toll or an unknown place resolves and how errors surface.
 * amapStandIn points the shared AmapRequest.host at StubServer.baseUrl before every test. The test
 * that repoints the host cannot leak into the next one, because that reset runs again.
 */
package com.ralrezo.xiaomoto.core

import com.ralrezo.xiaomoto.StubServer
import com.ralrezo.xiaomoto.net.AmapException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RecogTest {
    /**
     * The message carries a stake range, a direction, a fine and points, so one text feeds both
     * the parsing and the locating tests.
     */
    private val sms = "【福州交警】您的摩托车闽A12345于2024年3月5日14:07在G15沈海高速K1960+000至K2000+000" +
        "往厦门方向处违反禁令标志指示，罚款200元记3分。"

    @Before
    fun amapStandIn() {
        AmapRequest.host = StubServer.baseUrl
    }

    /**
     * The second argument is a fallback text, left empty here. The unknown-place test shows it
     * used when the first text finds nothing.
     */
    private fun locate(text: String, key: String = StubServer.amapKey) = Recog.locate(text, "", key)

    /**
     * Fails with the searched text in the message instead of returning null.
     */
    private fun hit(text: String): LocatedPoint = checkNotNull(locate(text)) { "高德没找到 $text" }

    @Test
    fun smsWithStakeRangeBecomesOneRecord() {
        // A K-to-K range gives two stakes and sets range. TicketParser's single record uses the
        // same normalised text Recog produces.
        val parse = Recog.parse(sms)
        assertEquals("G15", parse.code)
        assertEquals("沈海高速", parse.roadName)
        assertEquals(listOf(RoadStake(1960.0, 0), RoadStake(2000.0, 0)), parse.stakes)
        assertTrue(parse.range)
        assertEquals("往厦门方向", parse.direction)
        val fields = TicketParser.parse(sms)
        assertEquals(TicketStyle.DETAIL, fields.style)
        assertEquals(parse.norm, fields.records.single().location)
        assertEquals(200, fields.fineYuan)
        assertEquals(3, fields.penaltyPoints)
    }

    @Test
    fun gluedStakeAndRegionsAreRead() {
        // Both glued splits are kept, but code is the first one, and glued digits do not become
        // stakes.
        val parse = Recog.parse("12123:您的车辆在福建省福州市G151960公里500米")
        assertEquals(listOf("G15", "G1519"), parse.glued.map { it.code })
        assertEquals("G15", parse.code)
        assertTrue(parse.stakes.isEmpty())
        // 市县在前，省级在后。
        assertEquals(listOf("福州", "福建省"), parse.admin)
    }

    @Test
    fun facilityWithPortal() {
        val parse = Recog.parse("交警提示:在青口收费站入口驾驶摩托车")
        assertEquals("青口收费站", parse.facility)
        assertEquals("收费站", parse.facilityType)
        assertEquals("入口", parse.portal)
    }

    @Test
    fun listScreenshotGivesOneRecordPerPlace() {
        val fields = TicketParser.parse(
            "违法记录\n驾驶摩托车违反禁令标志指示\nG15沈海高速1960公里500米\n2024-03-05 14:07:00\n罚款200元 记3分\n" +
                "机动车违反禁令标志指示\n青口收费站入口\n2024-03-06 09:12\n罚款100元 扣1分",
        )
        assertEquals(TicketStyle.LIST, fields.style)
        assertEquals(listOf("G15沈海高速1960公里500米", "青口收费站入口"), fields.records.map { it.location })
        assertEquals(listOf(200, 100), fields.records.map { it.fineYuan })
        assertEquals(listOf(3, 1), fields.records.map { it.penaltyPoints })
    }

    @Test
    fun detailScreenshotReadsLabels() {
        val fields = TicketParser.parse(
            "违法详情\n违法时间:2024-03-05 14:07:00\n违法地点\nG15沈海高速K1960+000\n" +
                "违法行为:驾驶摩托车违反禁令标志指示\n罚款金额:200元\n记分:3",
        )
        assertEquals(TicketStyle.DETAIL, fields.style)
        assertEquals("G15沈海高速K1960+000", fields.location)
        assertEquals("驾驶摩托车违反禁令标志指示", fields.violation)
        assertEquals(200, fields.fineYuan)
        assertEquals(3, fields.penaltyPoints)
        assertEquals("2024-03-05 14:07", TicketParser.formatWhen(fields.happenedAt!!))
    }

    @Test
    fun misreadDateLeavesOnlyTheTimeEmpty() {
        val fields = TicketParser.parse("违法时间:2024-13-45 14:07:00\n违法地点\n青口收费站入口\n罚款金额:200元")
        assertNull(fields.happenedAt)
        assertEquals("青口收费站入口", fields.location)
    }

    @Test
    fun stakeRangeIsLocatedExactly() {
        // The stake reported is the range's start, and the end latitude comes from the second
        // stake. The range runs from about 25.88 down to 25.70.
        val hit = hit(sms)
        assertTrue(hit.exact)
        assertEquals("by-stake", hit.how)
        assertEquals("K1960+000", hit.stake)
        assertEquals(25.88, hit.latitude, 0.01)
        assertEquals(25.70, hit.endLatitude!!, 0.01)
    }

    @Test
    fun gluedStakePicksTheSplitAmapKnows() {
        // Both G15 and G1519 are tried, and the split that locates is the one reported.
        val hit = hit("G151960公里")
        assertTrue(hit.exact)
        assertEquals("G15", hit.roadCode)
        assertEquals("1960公里", hit.stake)
    }

    @Test
    fun aStakeNoCandidateMatchesIsNotExact() {
        // No candidate carries kilometre 123, so a point still comes back but is marked ambiguous
        // instead of exact.
        val hit = hit("G15沈海高速K123+400")
        assertFalse(hit.exact)
        assertEquals("ambiguous", hit.confidence)
    }

    @Test
    fun sameNamedTollsFarApartAreNotExact() {
        // One toll name resolves exactly, while a name shared by places far apart is reported as
        // ambiguous.
        assertTrue(hit("沈海高速青口收费站").exact)
        val hit = hit("沈海高速城南收费站")
        assertFalse(hit.exact)
        assertEquals("ambiguous", hit.confidence)
    }

    @Test
    fun unknownPlaceFallsBackThenGivesNull() {
        // When both the text and the fallback are unknown, the result is null. A known fallback
        // still yields a point.
        assertNull(Recog.locate("杭州市西湖区文三路", "文三路数码港", StubServer.amapKey))
        assertNotNull(Recog.locate("杭州市西湖区文三路", "福州青口收费站", StubServer.amapKey))
    }

    @Test
    fun keyErrorCarriesAmapsMessage() {
        // A rejected key surfaces as AmapException carrying the service's own message.
        val error = assertThrows(AmapException::class.java) { locate("沈海高速青口收费站", "wrong-key") }
        assertTrue(error.message!!.contains("Key"))
    }

    @Test
    fun aPageThatIsNotJsonIsAnAmapError() {
        // Port 0 takes any free port. The page answers 200 with HTML, so only the body's format
        // can trip the client.
        val portal = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("<html>请先登录</html>".toByteArray()) } }
            start()
        }
        AmapRequest.host = "http://127.0.0.1:${portal.address.port}"
        // Search first for a toll; geocode first for a stake.
        try {
            // Both the search path and the geocode path must turn a non-JSON body into
            // AmapException. The finally stops the server even when an assertion fails.
            for (text in listOf("沈海高速青口收费站", sms)) assertThrows(AmapException::class.java) { locate(text) }
        } finally {
            portal.stop(0)
        }
    }
}
