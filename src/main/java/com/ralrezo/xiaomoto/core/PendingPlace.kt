/*
 * Holds a location and a violation, with an optional fine in yuan and optional penalty points.
 */
package com.ralrezo.xiaomoto.core

data class PendingPlace(
    val location: String,
    val violation: String,
    val fineYuan: Int?,
    val penaltyPoints: Int?,
)
