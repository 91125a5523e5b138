/*
 * Builds map enforcement points from OCR ticket data in four independent ways: from a ranked place
 * search result, from a locator hit plus its ticket record, as an unlocated placeholder, or from a
 * tap on the map. Every builder gives the point a fresh random UUID, sets its source to OCR and
 * uses one Instant for both timestamps. The road code, road name and toll type come from the
 * ParsedQuery or from the located data. No state is shared between calls.
 */
package com.ralrezo.xiaomoto.core

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

/** 根据一条违法记录和定位结果生成电子地图上的违法点。 */
object TicketPoint {
    /**
     * A point built from a place search result is always marked located; it becomes BANNED_TOLL
     * when the query wants toll or the place's typeCode starts with "1802".
     */
    fun fromPlace(
        ranked: RankedPlace,
        query: ParsedQuery,
        violation: String,
        fineYuan: Int?,
        penaltyPoints: Int?
    ): EnforcementPoint {
        val place = ranked.place
        // The query's road code is kept only if it also appears among the codes pulled from the
        // place text; otherwise the first pulled code is used, or an empty string. Example: query
        // "G15" with pulled codes ["S20","G15"] gives "G15", while query "G1" gives "S20".
        val roadCodes = QueryCleaner.roadCodes("${place.name} ${place.address} ${place.province}")
        // Name and address are joined with no separator, and the query's road name is kept only if
        // it occurs as a substring of this text; otherwise QueryCleaner derives a road name,
        // falling back to an empty string.
        val address = "${place.name}${place.address}"
        // One Instant is shared so that createdAt equals updatedAt.
        val now = Instant.now()
        return EnforcementPoint(
            id = UUID.randomUUID().toString(),
            name = place.name,
            type = if (query.wantsToll || place.typeCode.startsWith("1802")) PointType.BANNED_TOLL else PointType.OTHER,
            roadCode = query.roadCode?.takeIf { it in roadCodes } ?: roadCodes.firstOrNull().orEmpty(),
            roadName = query.roadName?.takeIf { it in address } ?: QueryCleaner.roadName(address).orEmpty(),
            latitude = place.wgs84.latitude,
            longitude = place.wgs84.longitude,
            fineYuan = fineYuan,
            penaltyPoints = penaltyPoints,
            violation = violation,
            source = PointSource.OCR,
            province = place.province,
            city = place.city,
            createdAt = now,
            updatedAt = now,
            ocrLocation = query.original,
            amapName = place.name,
            located = true
        )
    }

    /** 用定位命中的点生成地图点，附带路段终点、桩号、方向和可信度。 */
    fun fromLocated(
        hit: LocatedPoint,
        record: TicketRecord
    ): EnforcementPoint {
        val now = Instant.now()
        // The tag joins the road code with the stake, or with `how` when the stake is blank, and
        // drops blank parts. Example: "G4" with a blank stake and how "nearest" gives "G4
        // nearest". If the tag is empty, the name falls back to `how`, cut to 80 characters.
        val tag = listOf(hit.roadCode, hit.stake.ifBlank { hit.how }).filter { it.isNotBlank() }
            .joinToString(" ")
        // Serialised locating details are stored as parsed so the point can be traced back to
        // how it was found.
        val parsed = JSONObject()
            .put("code", hit.roadCode).put("stake", hit.stake).put("method", hit.method)
            .put("how", hit.how).put("direction", hit.direction)
            .toString()
        // The point counts as located only when both coordinates are finite, so NaN from the
        // locator yields an unlocated point. ocrText prefers the full ticket text over the
        // location, and ocrLocation is capped at 300 characters.
        return EnforcementPoint(
            id = UUID.randomUUID().toString(),
            name = (if (tag.isBlank()) hit.how else tag).take(80),
            type = PointType.OTHER,
            roadCode = hit.roadCode,
            roadName = hit.roadName,
            latitude = hit.latitude,
            longitude = hit.longitude,
            fineYuan = record.fineYuan,
            penaltyPoints = record.penaltyPoints,
            violation = record.violation.orEmpty(),
            source = PointSource.OCR,
            createdAt = now,
            updatedAt = now,
            ocrLocation = record.location.orEmpty().take(300),
            amapName = hit.address.ifBlank { hit.how }.take(80),
            located = hit.latitude.isFinite() && hit.longitude.isFinite(),
            endLatitude = hit.endLatitude,
            endLongitude = hit.endLongitude,
            stake = hit.stake,
            direction = hit.direction,
            confidence = hit.confidence,
            ocrText = record.fullText.ifBlank { record.location.orEmpty() },
            parsed = parsed
        )
    }

    /** 没有定位结果时生成坐标为 0 的待定位点。 */
    fun unmatched(
        location: String,
        query: ParsedQuery,
        violation: String,
        fineYuan: Int?,
        penaltyPoints: Int?
    ): EnforcementPoint {
        // The name falls back from location to keywords, and only after truncation to the fixed
        // placeholder label, so the label appears only when both are blank.
        val now = Instant.now()
        // Coordinates of 0.0 with located false mark the point as still awaiting a
        // location.
        return EnforcementPoint(
            id = UUID.randomUUID().toString(),
            name = (location.ifBlank { query.keywords }).take(80).ifBlank { "未定位违法点" },
            type = if (query.wantsToll) PointType.BANNED_TOLL else PointType.OTHER,
            roadCode = query.roadCode.orEmpty(),
            roadName = query.roadName.orEmpty(),
            latitude = 0.0,
            longitude = 0.0,
            fineYuan = fineYuan,
            penaltyPoints = penaltyPoints,
            violation = violation,
            source = PointSource.OCR,
            createdAt = now,
            updatedAt = now,
            ocrLocation = location,
            amapName = "",
            located = false
        )
    }

    /** 把地图上的点击位置当作违法点。 */
    fun fromTap(
        latitude: Double,
        longitude: Double,
        location: String,
        query: ParsedQuery,
        violation: String,
        fineYuan: Int?,
        penaltyPoints: Int?
    ): EnforcementPoint {
        val now = Instant.now()
        // The tapped coordinates are stored but located stays false, and amapName and ocrLocation
        // are left at the constructor's defaults.
        return EnforcementPoint(
            id = UUID.randomUUID().toString(),
            name = location.ifBlank { query.keywords },
            type = if (query.wantsToll) PointType.BANNED_TOLL else PointType.OTHER,
            roadCode = query.roadCode.orEmpty(),
            roadName = query.roadName.orEmpty(),
            latitude = latitude,
            longitude = longitude,
            fineYuan = fineYuan,
            penaltyPoints = penaltyPoints,
            violation = violation,
            source = PointSource.OCR,
            createdAt = now,
            updatedAt = now,
            located = false
        )
    }
}
