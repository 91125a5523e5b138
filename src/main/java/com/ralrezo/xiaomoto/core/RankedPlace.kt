/*
 * Pairs a place candidate with an integer score and its reason strings.
 */
package com.ralrezo.xiaomoto.core

data class RankedPlace(
    val place: PlaceCandidate,
    val score: Int,
    val reasons: List<String>,
)
