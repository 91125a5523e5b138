/*
 * Carries region hints together; every field except the province list may be null.
 */
package com.ralrezo.xiaomoto.core

data class RegionSignals(
    val provinces: List<Pair<String, String?>>,
    val plate: String?,
    val overlay: OverlayFix?,
    val overlayDir: String?
)
