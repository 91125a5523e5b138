/*
 * Scores place candidates against a parsed query by adding fixed bonuses and penalties, then sorts
 * them by score, highest first, with place id breaking exact ties. rank passes each candidate's
 * position in the input list to score. score records one reason string for each rule that fires.
 * regionMatches compares the city hint with the place's province, city and district.
 */
package com.ralrezo.xiaomoto.core

object PlaceRanker {

    /**
     * The facility check skips 收费站 because toll places get their own rule.
     */
    private val facilityWords = listOf("隧道", "收费站", "服务区", "互通", "枢纽", "立交", "大桥", "桥")

    fun rank(places: List<PlaceCandidate>, query: ParsedQuery, cityHint: String?): List<RankedPlace> {
        // A null hint becomes empty, which turns off the region bonus.
        val hint = cityHint?.let { TextNormalize.collapseSpaces(it) }.orEmpty()
        return places.mapIndexed { index, place -> score(place, query, hint, index) }
            .sortedWith(compareByDescending<RankedPlace> { it.score }.thenBy { it.place.id })
    }

    private fun score(
        place: PlaceCandidate,
        query: ParsedQuery,
        cityHint: String,
        inputIndex: Int,
    ): RankedPlace {
        var score = 0
        val reasons = mutableListOf<String>()
        // The road code, road name and stake checks all search this one joined string.
        val text = listOf(place.name, place.address, place.province, place.city, place.district).joinToString(" ")

        val keywords = query.keywords
        when {
            // Address matching runs only when the name does not match. The reverse test needs a
            // name of at least two characters.
            keywords.isNotEmpty() && (place.name.contains(keywords) || (keywords.contains(place.name) && place.name.length >= 2)) -> {
                score += 40
                reasons.add("名称包含 $keywords")
            }

            keywords.isNotEmpty() && place.address.contains(keywords) -> {
                score += 15
                reasons.add("地址包含 $keywords")
            }
        }

        // If the keywords are 新安收费站 and the place is 新安东站, the core 新安 is in the name and adds 15.
        val tollCore = keywords.replace("收费站", "")
        if (tollCore.length >= 2 && place.name.contains(tollCore)) {
            if (reasons.none { it.startsWith("名称包含") }) {
                score += 15
                reasons.add("名称含 $tollCore")
            }
        }

        val foundRoadCodes = QueryCleaner.roadCodes(text)
        when {
            query.roadCode != null && foundRoadCodes.contains(query.roadCode) -> {
                score += 100
                reasons.add("匹配公路编号 ${query.roadCode}")
            }

            // Places that show only other road codes lose 100. Places with no road code keep their
            // score.
            query.roadCode != null && foundRoadCodes.isNotEmpty() -> {
                score -= 100
                reasons.add("结果含其他公路编号 ${foundRoadCodes.joinToString("、")}")
            }
        }

        query.roadName?.let { roadName ->
            if (text.contains(roadName)) {
                score += 60
                reasons.add("匹配路名 $roadName")
            }
        }

        // When the cleaned text is blank, the stake is read from the original query.
        val km = QueryCleaner.stakeKilometre(query.cleaned.ifBlank { query.original })
        if (km != null) {
            // Removing spaces and uppercasing lets 12 km match as 12KM.
            val compact = text.replace(" ", "").uppercase()
            if (compact.contains("${km}公里") || compact.contains("${km}千米") || compact.contains("${km}KM")) {
                score += 80
                reasons.add("桩号 $km 公里")
            } else if (QueryCleaner.bareStake(query)) {
                score -= 80
                reasons.add("没有这个桩号")
            }
        }

        if (cityHint.isNotEmpty() && regionMatches(cityHint, place.province, place.city, place.district)) {
            score += 40
            reasons.add("城市或省份与提示一致")
        }

        val isTollPlace =
            place.typeCode.startsWith("1802") || place.name.contains("收费站") || place.typeName.contains("收费站")
        when {
            query.wantsToll && isTollPlace -> {
                score += 25
                reasons.add("收费站类型")
            }

            query.wantsToll && !isTollPlace -> {
                score -= 15
                reasons.add("不像收费站")
            }
        }

        // Only the first facility word in list order counts, so the bonus is added at most once.
        val matchedFacility =
            facilityWords.firstOrNull { word ->
                word != "收费站" &&
                    (query.original.contains(word) || query.keywords.contains(word)) &&
                    (place.name.contains(word) || place.typeName.contains(word))
            }
        if (matchedFacility != null) {
            score += 50
            reasons.add("道路设施 $matchedFacility")
        }

        // Earlier search results win ties
        score -= inputIndex
        // Every result gets at least one reason.
        if (reasons.isEmpty()) {
            reasons.add("按搜索顺序")
        }
        return RankedPlace(place, score, reasons)
    }

    private fun regionMatches(cityHint: String, vararg regions: String): Boolean {
        val hint = TextNormalize.regionKey(cityHint)
        // Hints shorter than two characters after regionKey never match.
        if (hint.length < 2) return false
        return regions.asSequence().map { TextNormalize.regionKey(it) }.any { region ->
            region.isNotEmpty() && (region.contains(hint) || hint.contains(region))
        }
    }
}
