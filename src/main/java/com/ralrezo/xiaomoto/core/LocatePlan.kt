package com.ralrezo.xiaomoto.core

/** 一次定位的计划：城市提示、依次搜索的关键词、地理编码用的地址。 */
data class LocatePlan(
    val admin: String?,
    val keywords: List<String>,
    val geocodeAddress: String
)
