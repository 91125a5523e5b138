/*
 * Holds one place result with its address fields, its type and its GCJ-02 coordinates.
 */
package com.ralrezo.xiaomoto.core

data class PlaceCandidate(
    val id: String,
    val name: String,
    val address: String,
    val province: String,
    val city: String,
    val district: String,
    val typeCode: String,
    val typeName: String,
    val gcjLatitude: Double,
    val gcjLongitude: Double,
) {
    /**
     * Recomputed on each access and never cached; PlaceChoice measures the distance between
     * candidates in these WGS-84 coordinates.
     */
    val wgs84: CoordinateConverter.Coord
        get() = CoordinateConverter.gcj02ToWgs84(
            CoordinateConverter.Coord(gcjLatitude, gcjLongitude),
        )
}
