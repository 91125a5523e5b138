/*
 * Builds display labels for an enforcement point, using fallback text when the road, fine or
 * points are missing.
 */
package com.ralrezo.xiaomoto.core

fun roadLabel(point: EnforcementPoint): String = listOf(point.roadCode, point.roadName)
    .filter { it.isNotBlank() }
    .joinToString(" ")
    .ifBlank { "未识别到道路" }

fun penaltyLabel(point: EnforcementPoint): String {
    val fine = point.fineYuan?.let { "罚款 $it 元" } ?: "未识别到罚款"
    val points = point.penaltyPoints?.let { "记 $it 分" } ?: "未识别到记分"
    return "$fine · $points"
}
