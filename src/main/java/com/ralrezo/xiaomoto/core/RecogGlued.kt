/*
 * Pairs a recognised code with its kilometre stake and optional original metres.
 */
package com.ralrezo.xiaomoto.core

data class RecogGlued(
    val code: String,
    val km: Double,        // 千米单位桩号（拼接用）
    val metres: Int?       // 原始米位
)
