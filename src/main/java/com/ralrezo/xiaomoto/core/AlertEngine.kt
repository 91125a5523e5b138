/*
 * Turns a rider's location fix into spoken and written alerts about nearby enforcement points, and
 * carries per-point approach state from one fix to the next. evaluate merges points within 80 m,
 * sorts them by distance, and for each point decides from its approach record, the alert bands and
 * a heading or shrinking-distance test whether to emit a PendingAlert. It returns the alerts
 * together with a new record map, which the caller passes back on the next fix. The text helpers
 * build the speech and notice strings, spelling road-code digits for speech and tagging user
 * uploads. hasPassed separately tests whether a point already lies behind the rider.
 */
package com.ralrezo.xiaomoto.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round

object AlertEngine {
    /**
     * A point is ahead while its bearing is within this many degrees of the heading; hasPassed
     * applies the same limit the other way round.
     */
    const val AHEAD_DEGREES: Double = 90.0
    /**
     * Below this speed the heading is not trusted, so isAhead falls back to watching the distance
     * shrink.
     */
    const val MIN_COURSE_SPEED_MPS: Double = 2.0

    /** 离开外圈超过这么多（米）后清掉接近记录，之后可再报。 */
    const val REARM_MARGIN_METERS: Double = 300.0

    /** 正在接近时，距离至少缩短这么多才算"靠近中"（米）。用作报警接近判定。 */
    private const val DECREASE_METERS: Double = 1.0

    /**
     * The approach map is copied, not changed, and the updated copy is returned; settings,
     * however, is clamped in place by normalize(). An id in mutedIds gets no alert and loses its
     * record.
     */
    fun evaluate(
        latitude: Double,
        longitude: Double,
        headingDegrees: Double?,
        speedMps: Double?,
        points: List<EnforcementPoint>,
        settings: AlertSettings,
        approach: Map<String, ApproachRecord>,
        mutedIds: Set<String> = emptySet(),
    ): Pair<List<PendingAlert>, Map<String, ApproachRecord>> {
        settings.normalize()
        val alerts = mutableListOf<PendingAlert>()
        val next = approach.toMutableMap()
        val seen = mutableSetOf<String>()
        // With the default 2000 m outer ring this is 2300 m; beyond it a point's record is
        // dropped, so it can alert again on the next approach.
        val rearmAt = settings.outerMeters + REARM_MARGIN_METERS

        // Nearest first, so when maxAlertsPerUpdate caps a batch the closest points win; points
        // whose distance is infinite or NaN are skipped and, never being seen, lose their records
        // at the end.
        val ordered = deduped(points)
            .mapNotNull { point ->
                val d = GeoMath.distanceMeters(latitude, longitude, point.latitude, point.longitude)
                if (d.isInfinite() || d.isNaN()) null else point to d
            }
            .sortedBy { it.second }

        for ((point, distance) in ordered) {
            val pointId = point.id
            seen.add(pointId)
            if (pointId in mutedIds || !point.located) {
                next.remove(pointId)
                continue
            }

            // 路段：按沿线距离和在路段上的位置判断。
            if (point.segment) {
                // A segment point needs end coordinates, and a null end throws here; alongM and
                // frac are the along-section distance and position fraction from
                // GeoMath.alongSegment.
                val (alongM, frac) = GeoMath.alongSegment(
                    latitude, longitude, point.latitude, point.longitude,
                    point.endLatitude!!, point.endLongitude!!
                )
                val prev = next[pointId] ?: ApproachRecord()
                if (alongM > rearmAt) {
                    next.remove(pointId) // 拉开足够远则"重臂"，下次再进可再报
                    continue
                }
                // frac 靠近起点时报进入提醒，处于路段中段时再报一次；单次更新最多 maxAlertsPerUpdate 条。
                var rec = prev.copy(lastDistanceMeters = alongM)
                if (!rec.outerFired && alongM <= settings.outerMeters && frac < 0.25 &&
                    alerts.size < settings.maxAlertsPerUpdate
                ) {
                    val speech = "前方进入区间测速，${spokenPlace(point)}，请注意平均车速"
                    alerts.add(PendingAlert(point, AlertBand.OUTER, alongM, "注意，${speech}。", withCrowd(speech, point)))
                    rec = rec.copy(outerFired = true)
                }
                // This can fire in the same update as the entry alert; setting outerFired as well
                // keeps the entry alert from firing later if frac falls back below 0.25.
                if (!rec.innerFired && alongM < 400.0 && frac in 0.05..0.95 &&
                    alerts.size < settings.maxAlertsPerUpdate
                ) {
                    val speech = "已进入区间测速，请控制平均车速"
                    alerts.add(PendingAlert(point, AlertBand.INNER, alongM, "注意，${speech}。", withCrowd(speech, point)))
                    rec = rec.copy(outerFired = true, innerFired = true)
                }
                next[pointId] = rec
                continue
            }

            val prev = next[pointId] ?: ApproachRecord()
            // 里程臂：离开足够远则"重臂"（清掉记录，下次再进可再报）。
            if (distance > rearmAt) {
                next.remove(pointId)
                continue
            }
            // 远于外圈：只记录距离，不报。
            if (distance > settings.outerMeters) {
                next[pointId] = prev.copy(lastDistanceMeters = distance)
                continue
            }

            // With the defaults, 1200 m falls in OUTER and 400 m in INNER; each band fires once,
            // and an INNER alert also marks OUTER, so a point first met inside the inner ring is
            // announced only once.
            val band = if (distance <= settings.innerMeters) AlertBand.INNER else AlertBand.OUTER
            val alreadyFired = if (band == AlertBand.INNER) prev.innerFired else prev.outerFired

            // 航向可信时按航向判断"前方"，否则看距离是否在缩短。
            val aheadNow = isAhead(latitude, longitude, point, headingDegrees, speedMps, distance, prev.lastDistanceMeters)
            // 本次更新报警数已达上限时不再新增。
            if (!alreadyFired && aheadNow && alerts.size < settings.maxAlertsPerUpdate) {
                alerts.add(PendingAlert(point, band, distance, speech(point, distance), notice(point, distance)))
                val rec = if (band == AlertBand.INNER) {
                    prev.copy(outerFired = true, innerFired = true)
                } else {
                    prev.copy(outerFired = true)
                }
                next[pointId] = rec.copy(lastDistanceMeters = distance)
            } else {
                // Reached when the point is not ahead, has already fired, or the cap is hit; the
                // fired flags stay unset, so a capped alert can still fire on a later update.
                next[pointId] = prev.copy(lastDistanceMeters = distance)
            }
        }

        // Drops records for ids that were not in this batch's deduplicated, finite-distance list.
        next.keys.retainAll(seen)
        return alerts to next
    }

    /**
     * Gives keys such as p1|outer and p1|inner, one for each point and band.
     */
    fun stampKey(pointId: String, band: AlertBand): String = "$pointId|${if (band == AlertBand.OUTER) "outer" else "inner"}"

    /** 点位人能读懂的标题：[道路号][道路名][点位名]，用户上传打 "用户上传"。道路号/名已含于点位名则不重复。 */
    fun alertTitle(point: EnforcementPoint): String {
        val name = point.name.trim()
        val parts = listOf(point.roadCode, point.roadName)
            .filter { it.isNotBlank() && !name.contains(it) } +
            listOf(name).filter { it.isNotBlank() }
        // If the code, road name and name are all blank, the title is just 点位.
        val base = parts.ifEmpty { listOf("点位") }.joinToString(" ")
        return if (point.uploadSource == "user_upload") "$base 用户上传" else base
    }

    /** 用户上传 → 提示末尾标「用户上传」。 */
    fun withCrowd(line: String, point: EnforcementPoint): String {
        // Lines for other points are returned unchanged; the contains check keeps the tag from
        // being added twice.
        val tag = if (point.uploadSource == "user_upload") "用户上传" else return line
        return if (line.contains(tag)) line else "$line，$tag"
    }

    /** 短提示，如"前方约2公里"。 */
    fun shortNotice(distanceMeters: Double): String = "前方${spokenDistance(distanceMeters)}"

    /**
     * The method keeps no state of its own: closestMeters and currentMeters come from the caller.
     */
    fun hasPassed(
        latitude: Double,
        longitude: Double,
        headingDegrees: Double?,
        speedMps: Double?,
        point: EnforcementPoint,
        closestMeters: Double,
        currentMeters: Double,
    ): Boolean {
        // A section's start lies behind the rider while on it, so a section goes by its distance.
        if (!point.segment && courseTrusted(headingDegrees, speedMps)) {
            val bearing = GeoMath.bearingDegrees(latitude, longitude, point.latitude, point.longitude)
            // courseTrusted has already ruled out a null heading, so this !! cannot throw.
            val delta = GeoMath.angleDelta(headingDegrees!!, bearing)
            // The point counts as passed once its bearing is more than 90° off the heading.
            // Without a trusted course, or for a section, it counts as passed once the distance
            // (from the section) has grown 60 m beyond the closest value seen.
            return delta > AHEAD_DEGREES
        }
        // For example, closest 120 m and current 185 m gives 185 > 180, so the point counts as
        // passed; 170 m would not.
        return currentMeters > closestMeters + 60.0
    }

    /**
     * Greedy and order-dependent: each point is compared only with points already kept and merges
     * into the first one within 80 m, which preferred may then replace.
     */
    fun deduped(points: List<EnforcementPoint>): List<EnforcementPoint> {
        val kept = mutableListOf<EnforcementPoint>()
        for (point in points) {
            // 路段不参与合并；80 米内的两个点只保留较优的一个。
            val nearIndex = kept.indexOfFirst {
                !it.segment && !point.segment &&
                    GeoMath.distanceMeters(it.latitude, it.longitude, point.latitude, point.longitude) <= 80.0
            }
            if (nearIndex >= 0) {
                kept[nearIndex] = preferred(kept[nearIndex], point)
            } else {
                kept.add(point)
            }
        }
        return kept
    }

    fun speech(point: EnforcementPoint, distanceMeters: Double): String =
        sentence(spokenDistance(distanceMeters), spokenPlace(point), point)

    /**
     * The written notice: uses the display form of the place and, for
     * user-uploaded points, marks the source at the end of the sentence.
     */
    fun notice(point: EnforcementPoint, distanceMeters: Double): String {
        val base = sentence(spokenDistance(distanceMeters), displayPlace(point), point)
        if (point.uploadSource != "user_upload") return base
        // The closing 。 is stripped first, so the tag sits inside the sentence before a single
        // final 。.
        return base.removeSuffix("。") + "，用户上传。"
    }

    private fun sentence(distance: String, place: String, point: EnforcementPoint): String {
        // The when has no else, so every PointType needs its own branch here.
        val kind = when (point.type) {
            PointType.CAMERA -> "有抓拍摄像头"
            PointType.BANNED_SEGMENT -> "是禁摩路段"
            PointType.BANNED_TOLL -> "禁止摩托车进入"
            PointType.OTHER -> "请注意"
        }
        return "注意，前方$distance，$place，$kind。"
    }

    /** Use the point name alone when it already contains the road code and name; otherwise prefix the road. */
    private fun displayPlace(point: EnforcementPoint): String {
        val name = point.name.trim()
        val road = point.roadCode.trim()
        val roadName = point.roadName.trim()
        // For example, the name G4服务区 with code G4 and no road name is returned alone.
        if (name.isNotEmpty() && (road.isEmpty() || name.contains(road)) &&
            (roadName.isEmpty() || name.contains(roadName))
        ) return name

        val roadInfo = buildString {
            if (road.isNotEmpty()) append(road)
            if (roadName.isNotEmpty()) {
                if (isNotEmpty()) append(' ')
                append(roadName)
            }
        }
        // Otherwise the road info leads: code G4, road name X and name Y give "G4 X，Y".
        return when {
            roadInfo.isEmpty() -> name
            name.isEmpty() -> roadInfo
            else -> "$roadInfo，$name"
        }
    }

    /**
     * Unlike displayPlace, this prefixes the road even when the name repeats it, and it speaks
     * code digits as numerals.
     */
    private fun spokenPlace(point: EnforcementPoint): String {
        val road = spokenRoad(point)
        return if (road.isEmpty()) point.name else road + "，" + point.name
    }

    /** Spell each digit of a road code as a Chinese numeral for speech. */
    fun spokenRoadCode(code: String): String {
        val digits = mapOf('0' to "零", '1' to "一", '2' to "二", '3' to "三", '4' to "四",
            '5' to "五", '6' to "六", '7' to "七", '8' to "八", '9' to "九")
        // Non-digit characters pass through unchanged, so G15 becomes G一五.
        return code.map { digits[it] ?: it.toString() }.joinToString("")
    }

    private fun spokenRoad(point: EnforcementPoint): String {
        val parts = mutableListOf<String>()
        if (point.roadCode.isNotEmpty()) parts += spokenRoadCode(point.roadCode)
        if (point.roadName.isNotEmpty()) parts += point.roadName
        return parts.joinToString("")
    }

    /**
     * With a trusted course, the point is ahead when its bearing is within
     * AHEAD_DEGREES of the heading. Otherwise it counts as ahead only if the
     * distance shrank since the previous location update.
     */
    private fun isAhead(
        latitude: Double,
        longitude: Double,
        point: EnforcementPoint,
        heading: Double?,
        speedMps: Double?,
        distance: Double,
        lastDistance: Double?,
    ): Boolean {
        if (courseTrusted(heading, speedMps)) {
            val bearing = GeoMath.bearingDegrees(latitude, longitude, point.latitude, point.longitude)
            return GeoMath.angleDelta(heading!!, bearing) <= AHEAD_DEGREES
        }
        // A previous distance is required, so on a point's first fix it is never ahead. For
        // example, 500 m then 498.5 m counts as ahead, but 500 m then 499.5 m does not.
        return lastDistance != null && distance < lastDistance - DECREASE_METERS
    }

    private fun courseTrusted(heading: Double?, speedMps: Double?): Boolean {
        if (heading == null || heading.isInfinite() || heading.isNaN() || heading < 0.0) {
            return false
        }
        // A missing speed leaves the course trusted; a speed below 2 m/s does not.
        return speedMps == null || !(speedMps < MIN_COURSE_SPEED_MPS)
    }

    private fun preferred(a: EnforcementPoint, b: EnforcementPoint): EnforcementPoint {
        // A non-community point beats a community one; otherwise the higher communitySourceCount
        // wins, with null counting as 0 and a tie keeping a, the point already kept.
        if (a.isCommunity != b.isCommunity) return if (a.isCommunity) b else a
        val aCount = a.communitySourceCount ?: 0
        val bCount = b.communitySourceCount ?: 0
        return if (aCount >= bCount) a else b
    }

    private fun spokenDistance(meters: Double): String {
        if (meters >= 1000) {
            val km = meters / 1000
            // Speak a whole number when it is within 0.15 of one.
            if (abs(km - round(km)) < 0.15) {
                return "约${round(km).toInt()}公里"
            }
            // One decimal place with a dot regardless of device locale: 1500 m gives 约1.5公里, while
            // 1900 m took the branch above and gives 约2公里.
            return "约${String.format(Locale.US, "%.1f", km)}公里"
        }
        // Rounds to the nearest 50 m, with kotlin.math.round sending halves to even: 730 m gives
        // 750, 725 m gives 700, and 10 m rounds to 0, which max lifts to 50.
        val step = (meters / 50).let { round(it).toInt() * 50 }
        return "约${max(50, step)}米"
    }
}
