/*
 * Turns a free-text highway location query into a ParsedQuery and derives search and geocode
 * inputs from it. parse converts the text to halfwidth and collapses spaces, then takes a G/S road
 * code, a road name ending in a highway marker and toll-plaza phrasing out of it, and picks
 * keywords. locatePlan, stakeAttempts, bareStake and matchesStake read that ParsedQuery to build
 * keyword lists and geocode addresses and to check candidates against a kilometre stake. Road
 * codes glued to mileage digits are split by gluedStakes, which most stake helpers try before
 * other patterns. The object holds only fixed regexes and phrase lists, with no mutable state.
 */
package com.ralrezo.xiaomoto.core

/**
 * Platform-free query normalisation for location searches.
 */
object QueryCleaner {
    /**
     * Matches G or S plus 1–4 digits, with an optional W and one digit, not touching another
     * uppercase letter or digit before it or a digit after it; roadCodes applies it to uppercased
     * text.
     */
    private val codeExpression = Regex("""(?<![A-Z0-9])[GS]\d{1,4}(?:W\d?)?(?![0-9])""")
    private val gluedExpression = Regex("""(?i)(?<![A-Z0-9])([GS])(\d{3,8})((?:\+\d{1,3})?(?:公里|千米|KM)|\+\d{1,3})""")
    /**
     * Order matters: the longer plaza phrases come before 收费广场, so 出口收费广场 is removed whole instead
     * of leaving 出口 behind.
     */
    val plazaPhrases = listOf(
        "出口收费广场", "入口收费广场", "主线收费广场", "匝道收费广场",
        "收费广场", "入口广场", "出口广场", "收费亭",
        "入口车道", "出口车道", "ETC车道", "人工车道", "收费车道",
    )

    fun parse(raw: String): ParsedQuery {
        val normalized = TextNormalize.collapseSpaces(TextNormalize.halfwidth(raw)).trim()
        // 黏连里程先抽出路段号（未抽出则路段号取自 roadCodes）。
        val glued = gluedStakes(normalized).firstOrNull()
        // The glued code wins because codeExpression alone would read G4512公里 as G4512, while
        // gluedStakes first yields G45.
        val roadCode = glued?.roadCode ?: roadCodes(normalized).firstOrNull()
        val road = roadName(normalized)
        var cleaned = normalized
        plazaPhrases.forEach { cleaned = cleaned.replace(it, " ") }
        cleaned = cleaned.replace(Regex("""[()（）\[\]【】<>《》,，。、;；:：!！?？"“”‘’]"""), " ")
        cleaned = TextNormalize.collapseSpaces(cleaned).trim().trim(*charArrayOf('-', '—', '_', '·', '/', '|', '.'))
        var keywords = cleaned
        roadCode?.let { keywords = keywords.removeOnce(it) }
        road?.let { keywords = keywords.removeOnce(it) }
        keywords = TextNormalize.collapseSpaces(keywords).trim().trim(*charArrayOf('-', '—', '_', '·', '/', '|', '.'))
        // 去掉路段号和路名后只剩里程时，改用「路段号+路名」作关键词。
        if (roadCode != null && keywords.isStakeRemainder()) {
            listOfNotNull(roadCode, road).joinToString("").takeIf { it.isNotEmpty() }?.let { keywords = it }
        }
        // A toll-station name of up to 10 characters without whitespace, 省 or 市 replaces the
        // keywords outright.
        tollName(keywords)?.let { keywords = it }
        if (keywords.isEmpty()) keywords = cleaned.ifEmpty { normalized }

        // 收费站 is tested on normalized because plazaPhrases never removes it, so it still reflects
        // the user's wording.
        return ParsedQuery(raw, cleaned, keywords, roadCode, road, wantsToll = "收费站" in normalized || "收费站" in keywords)
    }

    fun roadCodes(text: String): List<String> =
        codeExpression.findAll(TextNormalize.halfwidth(text).uppercase()).map { it.value }.toList()

    fun locatePlan(query: ParsedQuery): LocatePlan {
        val base = query.cleaned.ifBlank { query.original }
        val admin = adminRegion(base)
        val facility = facilityName(base)
        val stake = gluedStakes(base).firstOrNull()?.stake ?: stakeToken(base)
        // Primary keyword order: facility name; else the keywords, unless a road name exists and
        // the keywords are only administrative units; else the road name; else the keywords.
        val primary = facility ?: query.keywords.takeUnless { query.roadName != null && adminOnly(query.keywords) } ?: query.roadName ?: query.keywords
        val keywords = mutableListOf(primary)
        // The second keyword is road name plus stake, or "code stake" without a name, added only
        // if it differs from the primary.
        if (query.roadCode != null && stake != null) {
            (query.roadName?.let { it + stake } ?: "${query.roadCode} $stake").takeIf { it !in keywords }?.let(keywords::add)
        }
        val geocodeAddress = gluedStakes(base).firstOrNull()?.let { "${it.roadCode} ${it.stake}" } ?: base
        return LocatePlan(admin, keywords, geocodeAddress)
    }

    /**
     * 拆分黏连在一起的路段号与里程数字：依次尝试在第 2、4、1 位切分，
     * 里程部分不得有前导零且须在 1~4500 内；没有匹配时返回空表。
     */
    fun gluedStakes(text: String): List<GluedStake> {
        val compact = text.replace(" ", "")
        val match = gluedExpression.find(compact) ?: return emptyList()
        val code = match.groupValues[1].uppercase()
        val digits = match.groupValues[2]
        val suffix = match.groupValues[3]
        return buildList {
        // For "G4512公里": split 2 gives G45 / 12公里 / 12, split 4 is skipped since it equals the
        // digit count, split 1 gives G4 / 512公里 / 512.
        for (split in listOf(2, 4, 1)) {
            if (split >= digits.length) continue
            val rest = digits.substring(split)
            if (rest.length > 1 && rest.startsWith('0')) continue            // 真实里程无前导零
            val km = rest.toIntOrNull() ?: continue
            if (km !in 1..4500) continue
            // The unit suffix stays on the stake text, while km holds only the integer digits
            // after the split.
            add(GluedStake("$code${digits.substring(0, split)}", "$rest$suffix", km))
        }
        }
    }

    /**
     * 里程地理编码的尝试序列：有黏连里程时每种切分各给一次尝试，否则只用定位计划的地址。
     */
    fun stakeAttempts(query: ParsedQuery): List<StakeAttempt> {
        val base = query.cleaned.ifBlank { query.original }
        val gluedAll = gluedStakes(base)
        if (gluedAll.isNotEmpty()) {
            val built = ArrayList<StakeAttempt>(gluedAll.size)
            for (glued in gluedAll) {
                built += StakeAttempt(
                    "${glued.roadCode} ${glued.stake}",
                    glued.roadCode,
                    glued.kilometre,
                    query.copy(roadCode = glued.roadCode),
                )
            }
            return built
        }
        val geocodeAddress = locatePlan(query).geocodeAddress
        // Without glued digits there is a single attempt, using the plan's address and the query's
        // own road code.
        return listOf(StakeAttempt(geocodeAddress, query.roadCode, stakeKilometre(base), query))
    }

    /**
     * 是否只给了道路与里程的裸里程查询：要收费站或含设施名的都不算。
     */
    fun bareStake(query: ParsedQuery): Boolean {
        if (query.wantsToll) return false
        val base = query.cleaned.ifBlank { query.original }
        if (facilityName(base) != null) return false
        return needsRoadGeocode(query) && stakeKilometre(base) != null
    }

    /**
     * 候选地点的名称或地址是否与里程相符：给了路段号时必须包含路段号，且须包含里程数。
     */
    fun matchesStake(place: PlaceCandidate, roadCode: String?, kilometre: Int?): Boolean {
        // A null kilometre never matches.
        val key = kilometre ?: return false
        val hay = (place.name + place.address).uppercase()
        // A blank road code is treated as absent rather than as a required substring.
        roadCode?.takeIf { it.isNotBlank() }?.let { if (!hay.contains(it.uppercase())) return false }
        return "${key}公里" in hay || "${key}千米" in hay || "${key}KM" in hay
    }

    /**
     * Markers are tried in order, so 高速公路 is kept whole before 高速 is tried; the first occurrence
     * with at least two Han characters before it wins.
     */
    fun roadName(text: String): String? {
        val markers = listOf("高速公路", "高速", "快速路")
        val chars = text.toList()
        for (marker in markers) {
            var search = 0
            while (true) {
                val index = text.indexOf(marker, search)
                if (index < 0) break
                var start = index - 1
                var length = 0
                // 向前最多取 12 个汉字
                while (start >= 0 && chars[start].isHan() && length < 12) {
                    // Stop characters end the walk only after two characters are taken, so they
                    // are never included in the name.
                    if (length >= 2 && chars[start] in "省市州区县旗镇乡在于经往至的") break
                    start--
                    length++
                }
                if (length >= 2) return text.substring(index - length, index + marker.length)
                search = index + marker.length
            }
        }
        return null
    }

    fun adminRegion(text: String): String? {
        val compact = text.replace(" ", "")
        for (name in listOf("北京", "天津", "上海", "重庆")) {
            if (compact.startsWith(name)) return name
        }
        val province = Regex("((?:河北|山西|辽宁|吉林|黑龙江|江苏|浙江|安徽|福建|江西|山东|河南|湖北|湖南|广东|海南|四川|贵州|云南|陕西|甘肃|青海|台湾)省?|(?:内蒙古|广西|西藏|宁夏|新疆)(?:[\u4e00-\u9fff]{0,4}?自治区)?)").find(compact) ?: return null
        // The lazy match takes the shortest unit-ended prefix after the province: 广东省广州市天河区 gives
        // 广州市.
        val city = Regex("""^(.+?(?:自治州|地区|盟|州|市))""")
            .find(compact.substring(province.range.last + 1))?.groupValues?.get(1)
        return city ?: province.groupValues[1]
    }

    fun facilityName(text: String): String? {
        val compact = text.replace(" ", "")
        for (suffix in listOf("隧道", "收费站", "服务区", "停车区", "互通", "枢纽", "立交", "特大桥", "大桥", "桥")) {
            val end = compact.indexOf(suffix).takeIf { it >= 0 } ?: continue
            var start = end
            // Walks back over at most 12 Han characters, so a space-free non-Han character ends
            // the name.
            while (start > 0 && compact[start - 1].isHan() && end - start < 12) start--
            if (end - start < 1) continue
            var name = compact.substring(start, end + suffix.length)
            // 只保留最后一个分隔词之后的部分
            for (trunk in listOf("高速公路", "高速", "快速路", "国道", "省道")) {
                val at = name.indexOf(trunk)
                if (at >= 0) name = name.substring(at + trunk.length)
            }
            // Greedy, so everything up to the last province, city, county, direction or
            // preposition word is dropped.
            name = name.replace(Regex("^.*(?:省|自治区|市|县|方向|在|往)"), "")
            // A name that is only the suffix, such as 大桥 alone, is rejected and the next suffix is
            // tried.
            if (name.length > suffix.length) return name
        }
        return null
    }

    fun stakeToken(text: String): String? {
        gluedStakes(text).firstOrNull()?.let { return it.stake }   // 黏连里程优先
        val compact = text.replace(" ", "")
        // K-style stakes are tried before plain number-plus-unit forms.
        return Regex("""(?i)(?<![A-Z])K\d{1,4}(?:\+\d{1,3})?""").find(compact)?.value?.uppercase()
            ?: Regex("""(?i)(?<![0-9A-Z.])\d{1,4}(?:\.\d+)?(?:公里|千米|KM)""").find(compact)?.value?.uppercase()
    }

    fun stakeKilometre(text: String): Int? {
        gluedStakes(text).firstOrNull()?.let { return it.kilometre }  // 黏连里程：取千米整数
        // Takes the first digit run: K12+300 gives 12 and 3.5公里 gives 3.
        return stakeToken(text)?.let { token ->
            Regex("""(\d+)""").find(token)?.groupValues?.get(1)?.toIntOrNull()
        }
    }

    // 整个串是否仅由行政区划单位（省/市/州/盟/区/县/旗 等）依次组成。
    private fun adminOnly(text: String): Boolean {
        var rest = text.replace(" ", "")
        val unit = Regex("^(?:北京市|天津市|上海市|重庆市|北京|天津|上海|重庆|.+?(?:自治区|自治州|特别行政区|地区|省|盟|州|市|新区|区|县|旗))")
        while (rest.isNotEmpty()) {
            val advanced = unit.find(rest)?.takeIf { it.range.first == 0 && it.value.isNotEmpty() }
                ?.let { rest.substring(it.range.last + 1) } ?: return false
            // Stops if a match consumed nothing; an empty input returns true because the loop
            // never runs.
            if (advanced == rest) return false
            rest = advanced
        }
        return true
    }

    fun needsRoadGeocode(query: ParsedQuery): Boolean {
        val base = query.cleaned
        // Only the cleaned text is checked, with optional spacing before the unit.
        val hasStake = Regex("""(?i)K\d{1,4}|\d+(?:\.\d+)?\s*(?:公里|千米|KM)""").containsMatchIn(base)
        return hasStake && (query.roadCode != null || query.roadName != null || query.wantsToll)
    }

    private fun tollName(keywords: String): String? =
        Regex("[^\\s省市]{1,10}收费站").find(keywords)?.value

    private fun String.isStakeRemainder(): Boolean {
        if (isBlank()) return false
        // Strips every number, with optional K or + prefix and metre or kilometre unit, and all
        // whitespace; K12+300 leaves nothing.
        val rest = Regex("""(?i)[K+]?\d+(?:\.\d+)?(?:公里|千米|KM|米|M)?|\s""").replace(this, "")
        return rest.isEmpty()
    }

    private fun String.removeOnce(token: String): String {
        val index = indexOf(token, ignoreCase = true).takeIf { it >= 0 } ?: return this
        return removeRange(index, index + token.length).toString()
    }

    /**
     * Covers only the basic CJK Unified Ideographs block.
     */
    private fun Char.isHan(): Boolean = code in 0x4E00..0x9FFF
}
