package com.ralrezo.xiaomoto.core

import kotlinx.serialization.Serializable

// 点位文件：数据格式（version/coord/points）
@Serializable
data class PointFile(
    val version: Int = 1,
    val coord: String = "wgs84",
    val points: List<EnforcementPoint> = emptyList()
)
