/*
 * Both helpers take latitude first and just wrap the pair in a Coord for CoordinateConverter:
 * toMap turns WGS84 into GCJ-02, and fromMap reverses it.
 */
package com.ralrezo.xiaomoto.map

import com.ralrezo.xiaomoto.core.CoordinateConverter
import com.ralrezo.xiaomoto.core.CoordinateConverter.Coord

/** 在 WGS84 和地图用的 GCJ-02 之间换算坐标。 */
object MapDatum {
    fun toMap(latitude: Double, longitude: Double): Coord {
        return CoordinateConverter.wgs84ToGcj02(Coord(latitude, longitude))
    }

    fun fromMap(latitude: Double, longitude: Double): Coord {
        return CoordinateConverter.gcj02ToWgs84(Coord(latitude, longitude))
    }
}
