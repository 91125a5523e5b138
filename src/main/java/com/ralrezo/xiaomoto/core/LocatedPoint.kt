package com.ralrezo.xiaomoto.core

/**
 * 高德定位的结果（WGS-84）。exact 为 false 表示有同名的其他候选，需人工核对；
 * 路段的终点仅在识别出起止两个桩号且都找到时给出。
 */
data class LocatedPoint(
    val latitude: Double,
    val longitude: Double,
    val exact: Boolean,
    val roadCode: String,
    val roadName: String,
    val stake: String,
    val method: String,
    val how: String,
    val direction: String,
    val address: String,
    val endLatitude: Double?,
    val endLongitude: Double?,
    val confidence: String
)
