/*
 * Converts a ranked search result into a new search-sourced enforcement point, deriving its type,
 * road code and road name by matching the parsed query against the place's own text.
 */
package com.ralrezo.xiaomoto.ui

import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.ParsedQuery
import com.ralrezo.xiaomoto.core.PointSource
import com.ralrezo.xiaomoto.core.PointType
import com.ralrezo.xiaomoto.core.QueryCleaner
import com.ralrezo.xiaomoto.core.RankedPlace
import java.time.Instant
import java.util.UUID

private fun RankedPlace.toPoint(query: ParsedQuery): EnforcementPoint {
    // Road codes come from the name, address and province, and the query's road code is kept only
    // if it is among them; otherwise the first found code is used, or an empty string.
    val codes = QueryCleaner.roadCodes("${place.name} ${place.address} ${place.province}")
    // One instant is shared, so updatedAt equals lastSyncedAt.
    val now = Instant.now()
    // Each call draws a random UUID, so converting the same place twice gives two distinct points.
    return EnforcementPoint(
        id = UUID.randomUUID().toString(),
        name = place.name,
        type = if (query?.wantsToll == true || place.typeCode.startsWith("1802")) PointType.BANNED_TOLL else PointType.OTHER,
        roadCode = query?.roadCode?.takeIf(codes::contains) ?: codes.firstOrNull() ?: "",
        roadName = query?.roadName?.takeIf { (place.name + place.address).contains(it) } ?: "",
        description = reasons.joinToString("；"),
        lat = place.wgs84.latitude,
        lng = place.wgs84.longitude,
        source = PointSource.SEARCH,
        province = place.province,
        city = place.city,
        updatedAt = now,
        lastSyncedAt = now,
    )
}
