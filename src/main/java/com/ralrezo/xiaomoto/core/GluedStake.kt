package com.ralrezo.xiaomoto.core

/** 黏连里程的一种切分：路段号、里程文字（如 "1234公里"）和整千米数。 */
data class GluedStake(
    val roadCode: String,
    val stake: String,
    val kilometre: Int
)
