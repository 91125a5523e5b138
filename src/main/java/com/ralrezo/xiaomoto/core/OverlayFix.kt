/*
 * Holds an optional code and a name with km and metres values.
 */
package com.ralrezo.xiaomoto.core

data class OverlayFix(val code: String?, val name: String, val km: Double, val metres: Int)
