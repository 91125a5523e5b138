/*
 * Serializable record of two fired flags and an optional last distance, defaulting to none fired.
 */
package com.ralrezo.xiaomoto.core

import kotlinx.serialization.Serializable

@Serializable
data class ApproachRecord(val outerFired: Boolean = false, val innerFired: Boolean = false, val lastDistanceMeters: Double? = null)
