package com.ralrezo.xiaomoto.core

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single enforcement point. Field names mirror the server JSON
 * (snake_case via @SerialName).
 *
 * [latitude]/[longitude] are WGS-84 (see [CoordinateConverter]).
 */
@Serializable
data class EnforcementPoint(
    var id: String = "",
    var name: String = "",
    var type: PointType = PointType.OTHER,
    @SerialName("road_code") var roadCode: String = "",
    @SerialName("road_name") var roadName: String = "",
    var notes: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    /** Fine amount in yuan; null when unknown. */
    @SerialName("fine_yuan") var fineYuan: Int? = null,
    /** Demerit points; null when unknown. */
    @SerialName("penalty_points") var penaltyPoints: Int? = null,
    var violation: String = "",
    var source: PointSource = PointSource.MANUAL,
    var province: String = "",
    var city: String = "",
    @SerialName("created_at")
    @Serializable(with = IsoInstantSerializer::class)
    var createdAt: Instant = Instant.EPOCH,
    @SerialName("updated_at")
    @Serializable(with = IsoInstantSerializer::class)
    var updatedAt: Instant = Instant.EPOCH,
    // ---- crowdsourced community points ----
    @SerialName("is_community") var isCommunity: Boolean = false,
    @SerialName("community_source_count") var communitySourceCount: Int? = null,
    // ---- OCR detail fields ----
    @SerialName("ocr_location") var ocrLocation: String = "",
    @SerialName("amap_name") var amapName: String = "",
    var located: Boolean = true,
    // ---- road-section markers: when [endLatitude]/[endLongitude] are present
    //      the point is a section; otherwise a plain point. ----
    @SerialName("end_latitude") var endLatitude: Double? = null,
    @SerialName("end_longitude") var endLongitude: Double? = null,
    var stake: String = "",
    var direction: String = "",
    var confidence: String = "",
    @SerialName("upload_source") var uploadSource: String = "",
    @SerialName("ocr_text") var ocrText: String = "",
    var parsed: String = "",
) {
    /** True when this is a road-section span (has an end coordinate). */
    val segment: Boolean get() = endLatitude != null && endLongitude != null

    /**
     * This point's location transformed WGS-84 → GCJ-02.
     */
    val gcj02: CoordinateConverter.Coord
        get() = CoordinateConverter.wgs84ToGcj02(CoordinateConverter.Coord(latitude, longitude))
}
