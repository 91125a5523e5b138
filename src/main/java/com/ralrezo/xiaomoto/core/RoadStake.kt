package com.ralrezo.xiaomoto.core

/** 道路里程桩。 */
data class RoadStake(
    val km: Double,
    val metres: Int?
)
