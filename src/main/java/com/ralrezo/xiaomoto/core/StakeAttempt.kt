package com.ralrezo.xiaomoto.core

/** 一次道路桩号查询尝试。 */
data class StakeAttempt(
    val address: String,
    val roadCode: String?,
    val kilometre: Int?,
    val query: ParsedQuery
)
