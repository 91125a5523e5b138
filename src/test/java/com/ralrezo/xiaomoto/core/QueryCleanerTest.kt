/*
 * Exercises how QueryCleaner reads free-text location queries. It pulls out whole road codes and
 * splits digits glued onto a code into code plus kilometre. It parses a query into road code, road
 * name and search keywords, then builds the locate plan and stake attempts from the parsed query.
 * The place helper varies only name and address, which is all matchesStake looks at here.
 */
package com.ralrezo.xiaomoto.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QueryCleanerTest {
    private fun place(name: String, address: String) =
        PlaceCandidate("p", name, address, "福建省", "福州市", "闽侯县", "190301", "道路名", 25.88, 119.35)

    @Test
    fun roadCodesTakeWholeCodesOnly() {
        // The full-width ｇ is normalised to G, and a code with an inner letter such as G4W2 is
        // kept whole.
        assertEquals(listOf("G15", "S20", "G4W2"), QueryCleaner.roadCodes("ｇ15沈海高速 S20外环 G4W2"))
        // A code whose digits run on into other digits, or that follows a letter as in AG15,
        // yields nothing.
        assertEquals(emptyList<String>(), QueryCleaner.roadCodes("G151960公里 AG15"))
    }

    @Test
    fun gluedDigitsSplitAtTwoFourOne() {
        // Even with a space, both readings come back, in this order: G15 with 1960 km and G1519
        // with 60 km.
        assertEquals(
            listOf(GluedStake("G15", "1960公里", 1960), GluedStake("G1519", "60公里", 60)),
            QueryCleaner.gluedStakes("G15 1960公里"),
        )
        // 里程不得有前导零，也不得超过 4500。
        assertEquals(listOf(GluedStake("G1501", "234+500", 234)), QueryCleaner.gluedStakes("G1501234+500"))
        assertEquals(emptyList<GluedStake>(), QueryCleaner.gluedStakes("G1512"))
    }

    @Test
    fun stakeQueryKeepsCodeAndRoadAsKeywords() {
        // The keywords keep the code together with the road name, while the stake kilometre is
        // read from the cleaned text.
        val query = QueryCleaner.parse("G15沈海高速K1960+000")
        assertEquals("G15", query.roadCode)
        assertEquals("沈海高速", query.roadName)
        assertEquals("G15沈海高速", query.keywords)
        assertTrue(QueryCleaner.needsRoadGeocode(query))
        assertTrue(QueryCleaner.bareStake(query))
        assertEquals(1960, QueryCleaner.stakeKilometre(query.cleaned))
        // The plan searches code plus road first, then road plus stake.
        assertEquals(listOf("G15沈海高速", "沈海高速K1960+000"), QueryCleaner.locatePlan(query).keywords)
    }

    @Test
    fun gluedQueryTriesEverySplit() {
        // roadCode takes the first split. The geocode address puts a space between code and stake,
        // and stakeAttempts tries every split in order.
        val query = QueryCleaner.parse("G151960公里")
        assertEquals("G15", query.roadCode)
        assertEquals("G15 1960公里", QueryCleaner.locatePlan(query).geocodeAddress)
        assertEquals(
            listOf("G15" to 1960, "G1519" to 60),
            QueryCleaner.stakeAttempts(query).map { it.query.roadCode to it.kilometre },
        )
    }

    @Test
    fun tollQueryDropsPlazaWords() {
        // The trailing 入口广场 is dropped, the road name is kept apart from the keywords, and a toll
        // query needs no road geocode.
        val query = QueryCleaner.parse("沪昆高速公路 杭州收费站入口广场")
        assertEquals("沪昆高速公路 杭州收费站", query.cleaned)
        assertEquals("沪昆高速公路", query.roadName)
        assertEquals("杭州收费站", query.keywords)
        assertTrue(query.wantsToll)
        assertFalse(QueryCleaner.needsRoadGeocode(query))
    }

    @Test
    fun facilityQueryGetsRegionAndName() {
        // The region comes out as 福州 without its 市 suffix, and only the facility name is searched.
        // A plain street address has no facility.
        val plan = QueryCleaner.locatePlan(QueryCleaner.parse("福建省福州市沈海高速相思岭隧道"))
        assertEquals("福州", plan.admin)
        assertEquals(listOf("相思岭隧道"), plan.keywords)
        assertNull(QueryCleaner.facilityName("杭州市西湖区文三路"))
    }

    @Test
    fun stakeMatchNeedsCodeAndKilometre() {
        // A match needs both the code and the kilometre to agree.
        val hit = place("沈海高速K1960+000", "G15沈海高速1960公里")
        assertTrue(QueryCleaner.matchesStake(hit, "G15", 1960))
        assertFalse(QueryCleaner.matchesStake(hit, "G4", 1960))
        assertFalse(QueryCleaner.matchesStake(hit, "G15", 2000))
    }
}
