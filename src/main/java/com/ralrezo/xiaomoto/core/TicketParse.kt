package com.ralrezo.xiaomoto.core

/** 识别结论 */
data class TicketParse(
    val norm: String,
    val code: String?,
    val roadName: String?,
    val nameCanon: String?,
    val nameHow: String?,
    val stakes: List<RoadStake>,
    val glued: List<RecogGlued>,
    val range: Boolean,
    val direction: String?,
    val facility: String?,
    val facilityType: String?,
    val portal: String?,
    val admin: List<String>,
)
