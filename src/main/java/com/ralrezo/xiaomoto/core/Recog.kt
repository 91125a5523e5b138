package com.ralrezo.xiaomoto.core

import com.ralrezo.xiaomoto.net.AmapClient

/**
 * 违法短信或截图文字的识别（parse），以及按识别结果用高德 Web 服务定位（locate）。
 */
object Recog {
    /** 省级行政区全称；排序时放在市县之后。 */
    val provinces = setOf(
        "北京市", "天津市", "上海市", "重庆市", "河北省", "山西省", "辽宁省", "吉林省", "黑龙江省",
        "江苏省", "浙江省", "安徽省", "福建省", "江西省", "山东省", "河南省", "湖北省", "湖南省",
        "广东省", "海南省", "四川省", "贵州省", "云南省", "陕西省", "甘肃省", "青海省", "台湾省",
        "内蒙古自治区", "广西壮族自治区", "西藏自治区", "宁夏回族自治区", "新疆维吾尔自治区",
        "香港特别行政区", "澳门特别行政区",
    )

    /** 一个定位候选：排名结果、对应的里程尝试、定位依据和分数。 */
    data class ScoredPlace(val ranked: RankedPlace, val attempt: StakeAttempt?, val how: String, val score: Int)

    /** 文中的一个桩号及其所在位置。 */
    data class Found(val span: IntRange, val stake: RoadStake)

    private val kStake = Regex("""(?i)(?<![A-Z])K(\d{1,4})(?:\+(\d{1,3}))?""")
    private val kmStake = Regex("""(?i)(?<![0-9A-Z.])(\d{1,4}(?:\.\d+)?)\s*(?:公里|千米|KM)(?:\s*(\d{1,3})\s*米)?""")
    private val facilityTypes = listOf("隧道", "收费站", "服务区", "停车区", "互通", "枢纽", "立交", "大桥", "桥")
    private val portalWords = Regex("入口|出口|进口")
    private val heading = Regex("""(?:往|向|开往|去往)[\u4e00-\u9fff]{1,8}?方向|上行|下行""")

    // 桩号与路段号匹配时加分，使黏连里程的正确切分胜出。
    private const val stakeBonus = 80

    fun parse(text: String): TicketParse {
        val norm = TextNormalize.collapseSpaces(TextNormalize.halfwidth(text)).trim()
        val stakes = stakesIn(norm).map { it.stake }
        val glued = QueryCleaner.gluedStakes(norm).map {
            val metres = Regex("""\+(\d{1,3})""").find(it.stake)?.groupValues?.get(1)?.toInt()
            RecogGlued(it.roadCode, it.kilometre + (metres ?: 0) / 1000.0, metres)
        }
        val roadName = QueryCleaner.roadName(norm)
        val facility = QueryCleaner.facilityName(norm)
        val admin = listOfNotNull(QueryCleaner.adminRegion(norm), provinceIn(norm))
            .map { name -> provinces.firstOrNull { it.startsWith(name) } ?: name }
            .distinct()
            .sortedWith(ProvinceComparator())
        return TicketParse(
            norm = norm,
            code = glued.firstOrNull()?.code ?: QueryCleaner.roadCodes(norm).firstOrNull(),
            roadName = roadName,
            nameCanon = roadName?.removeSuffix("公路"),
            nameHow = roadName?.let { "text" },
            stakes = stakes,
            glued = glued,
            range = stakes.size >= 2,
            direction = heading.find(norm)?.value,
            facility = facility,
            facilityType = facility?.let { name -> facilityTypes.firstOrNull { name.endsWith(it) } },
            portal = portalWords.find(norm)?.value,
            admin = admin,
        )
    }

    /**
     * 先按 primary 定位，找不到再按 fallback。高德没有结果时返回 null；
     * Key、白名单、次数等错误以 AmapException 抛出（消息即高德的提示）。
     */
    fun locate(primary: String, fallback: String, key: String): LocatedPoint? {
        for (text in listOf(primary, fallback).map { it.trim() }.filter { it.isNotEmpty() }.distinct()) {
            locateText(text, key)?.let { return it }
        }
        return null
    }

    private fun locateText(text: String, key: String): LocatedPoint? {
        val recog = parse(text)
        val found = stakesIn(recog.norm)
        val city = recog.admin.firstOrNull()
        val start = pick(queryText(recog, found.firstOrNull(), glued = true), city, key) ?: return null
        val end = if (recog.range) pick(queryText(recog, found[1], glued = false), city, key) else null
        val place = start.scored.ranked.place
        val coord = place.wgs84
        val endCoord = end?.scored?.ranked?.place?.wgs84
        val attempt = start.scored.attempt
        val roadCode = attempt?.roadCode ?: start.query.roadCode ?: recog.code
        val stake = attempt?.let { a -> QueryCleaner.gluedStakes(a.address).firstOrNull { it.roadCode == a.roadCode }?.stake }
            ?: QueryCleaner.stakeToken(start.query.cleaned)
        return LocatedPoint(
            latitude = coord.latitude,
            longitude = coord.longitude,
            exact = start.exact,
            roadCode = roadCode.orEmpty(),
            roadName = (start.query.roadName ?: recog.roadName).orEmpty(),
            stake = stake.orEmpty(),
            method = if (place.id.startsWith("geo-")) "geocode" else "search",
            how = start.scored.how,
            direction = recog.direction.orEmpty(),
            address = listOf(place.name, place.address).filter { it.isNotBlank() }.distinct().joinToString(" "),
            endLatitude = endCoord?.latitude,
            endLongitude = endCoord?.longitude,
            confidence = if (start.exact) "exact" else "ambiguous",
        )
    }

    private class Pick(val scored: ScoredPlace, val exact: Boolean, val query: ParsedQuery)

    /** 一段查询文字的最佳候选；同名候选分数相近且不在一处时不算精确。 */
    private fun pick(text: String, city: String?, key: String): Pick? {
        val query = QueryCleaner.parse(text)
        val plan = QueryCleaner.locatePlan(query)
        val hint = plan.admin ?: city
        val attempts = if (QueryCleaner.needsRoadGeocode(query)) QueryCleaner.stakeAttempts(query) else emptyList()
        // 与搜索框一样，地理编码结果排在搜索结果之前。
        val places = LinkedHashMap<String, PlaceCandidate>()
        for (attempt in attempts) AmapClient.geocode(key, attempt.address, hint).forEach { places.putIfAbsent(it.id, it) }
        for (keywords in plan.keywords) {
            AmapClient.search(key, keywords, hint, AmapRequest.types(query)).forEach { places.putIfAbsent(it.id, it) }
        }
        if (places.isEmpty()) return null
        val candidates = places.values.toList()
        val facility = QueryCleaner.facilityName(query.cleaned.ifBlank { query.original }) != null
        val scored = if (attempts.isEmpty()) {
            PlaceRanker.rank(candidates, query, hint).map { ScoredPlace(it, null, how(it.place, false, facility), it.score) }
        } else {
            attempts.flatMap { attempt ->
                PlaceRanker.rank(candidates, attempt.query, hint).map {
                    val matched = QueryCleaner.matchesStake(it.place, attempt.roadCode, attempt.kilometre)
                    ScoredPlace(it, attempt.takeIf { matched }, how(it.place, matched, facility), it.score + if (matched) stakeBonus else 0)
                }
            }
        }.sortedWith(ScoreDescendingComparator()).distinctBy { it.ranked.place.id }
        val best = PlaceChoice.uniqueBest(scored.map { it.ranked.copy(score = it.score) })
        // A named stake that no candidate matches leaves the pick for a look by hand.
        val stakeKept = attempts.isEmpty() || scored.first().attempt != null
        return Pick(scored.first(), best != null && stakeKept, scored.first().attempt?.query ?: query)
    }

    private fun how(place: PlaceCandidate, stakeMatched: Boolean, facility: Boolean): String = when {
        stakeMatched -> "by-stake"
        place.id.startsWith("geo-") -> "by-road"
        facility -> "by-facility"
        else -> "by-name"
    }

    /** 用识别出的路段号、路名、桩号和设施拼出简短的查询；都没有时用整段文字。 */
    private fun queryText(recog: TicketParse, stake: Found?, glued: Boolean): String {
        val gluedStake = if (glued) QueryCleaner.gluedStakes(recog.norm).firstOrNull() else null
        val parts = listOfNotNull(
            gluedStake?.let { "${it.roadCode} ${it.stake}" } ?: recog.code,
            recog.roadName,
            stake?.takeIf { gluedStake == null }?.let { recog.norm.substring(it.span) },
            recog.facility,
        )
        return if (parts.isEmpty()) recog.norm else parts.joinToString(" ")
    }

    private fun stakesIn(norm: String): List<Found> {
        val k = kStake.findAll(norm).map {
            val metres = it.groupValues[2].toIntOrNull()
            Found(it.range, RoadStake(it.groupValues[1].toDouble() + (metres ?: 0) / 1000.0, metres))
        }
        val km = kmStake.findAll(norm).map {
            val metres = it.groupValues[2].toIntOrNull()
            Found(it.range, RoadStake(it.groupValues[1].toDouble() + (metres ?: 0) / 1000.0, metres))
        }
        return (k + km).toList().sortedWith(SpanStartComparator())
    }

    // 文中最先出现的省级名称（简称也算），给出全称。
    private fun provinceIn(norm: String): String? {
        val compact = norm.replace(" ", "")
        return provinces.map { it to it.take(if (it.startsWith("黑龙江") || it.startsWith("内蒙古")) 3 else 2) }
            .filter { compact.contains(it.second) }
            .minByOrNull { compact.indexOf(it.second) }?.first
    }
}
