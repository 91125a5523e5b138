package com.ralrezo.xiaomoto.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** WGS-84 ↔ GCJ-02 (高德坐标) by the public GCJ-02 offset formula. Outside mainland China nothing moves. */
object CoordinateConverter {
    data class Coord(val latitude: Double, val longitude: Double)

    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun wgs84ToGcj02(coord: Coord): Coord {
        if (outOfChina(coord)) return coord
        val lat = coord.latitude
        val lon = coord.longitude
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        val dLat = offsetLat(lon - 105.0, lat - 35.0) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        val dLon = offsetLon(lon - 105.0, lat - 35.0) * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return Coord(lat + dLat, lon + dLon)
    }

    /** The formula has no closed inverse: step back by the offset until it stops moving. */
    fun gcj02ToWgs84(coord: Coord): Coord {
        if (outOfChina(coord)) return coord
        var lat = coord.latitude
        var lon = coord.longitude
        repeat(10) {
            val there = wgs84ToGcj02(Coord(lat, lon))
            val dLat = there.latitude - coord.latitude
            val dLon = there.longitude - coord.longitude
            lat -= dLat
            lon -= dLon
            if (abs(dLat) < 1e-9 && abs(dLon) < 1e-9) return Coord(lat, lon)
        }
        return Coord(lat, lon)
    }

    private fun outOfChina(c: Coord): Boolean =
        c.longitude < 72.004 || c.longitude > 137.8347 || c.latitude < 0.8293 || c.latitude > 55.8271

    private fun offsetLat(x: Double, y: Double): Double {
        var r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        r += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return r
    }

    private fun offsetLon(x: Double, y: Double): Double {
        var r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        r += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return r
    }
}
