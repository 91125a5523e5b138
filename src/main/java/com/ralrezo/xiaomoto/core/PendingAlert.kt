/*
 * Pairs an enforcement point and its band with a distance and two message texts.
 */
package com.ralrezo.xiaomoto.core

data class PendingAlert(
    val point: EnforcementPoint,
    val band: AlertBand,
    val distanceMeters: Double,
    val spokenText: String,
    val noticeText: String,
)
