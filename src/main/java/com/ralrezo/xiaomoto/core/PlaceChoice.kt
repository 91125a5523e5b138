package com.ralrezo.xiaomoto.core

object PlaceChoice {
    // A same-named candidate scoring within this many points of the leader counts as a rival.
    private const val orderGap = 19

    // The leading candidate, or null when another candidate with the same name scores almost as
    // well but lies at a different spot, so the choice is ambiguous.
    fun uniqueBest(ranked: List<RankedPlace>): RankedPlace? {
        // An empty list yields null.
        val top = ranked.firstOrNull() ?: return null
        // Names are trimmed on both sides so that stray whitespace cannot hide a rival.
        val name = top.place.name.trim()

        // Skips the leader and relies on ranked being ordered best first. With a top score of 80,
        // a rival scoring 61 counts, but one scoring 60 does not.
        val ambiguous = ranked.drop(1).any {
            it.place.name.trim() == name &&
                it.score >= top.score - orderGap &&
                !sameSpot(top.place, it.place)
        }

        return if (ambiguous) null else top
    }

    // Two candidates less than 300 m apart are taken to be the same place.
    private fun sameSpot(a: PlaceCandidate, b: PlaceCandidate): Boolean {
        val c1 = a.wgs84
        val c2 = b.wgs84
        // The comparison is strict, so points exactly 300 m apart are different spots.
        return GeoMath.distanceMeters(c1.latitude, c1.longitude, c2.latitude, c2.longitude) < 300.0
    }
}
