/*
 * Holds the alert thresholds as mutable fields; normalize() clamps them into fixed ranges, and
 * AlertEngine.evaluate calls it at the start of every evaluation.
 */
package com.ralrezo.xiaomoto.core

import kotlin.math.max
import kotlin.math.min

class AlertSettings(
    var outerMeters: Double = 2000.0,
    var innerMeters: Double = 500.0,
    var cooldownSeconds: Double = 1800.0,
    var onlyWhenApproaching: Boolean = false,
    var approachAngleDegrees: Double = 60.0,
    /** Max new alerts per single evaluate() batch. Beyond it, defer. */
    var maxAlertsPerUpdate: Int = 2,
) {
    fun normalize() {
        outerMeters = min(AlertDistance.OUTER_MAX, max(AlertDistance.OUTER_MIN, outerMeters))
        // Runs after outerMeters is clamped and keeps the inner ring at least 50 m inside it, even
        // if that puts it below INNER_MIN.
        innerMeters = min(outerMeters - 50, max(AlertDistance.INNER_MIN, innerMeters))
        // Cooldown ends up between 1 minute and 6 hours.
        cooldownSeconds = min(21_600.0, max(60.0, cooldownSeconds))
        approachAngleDegrees = min(180.0, max(10.0, approachAngleDegrees))
        maxAlertsPerUpdate = min(5, max(1, maxAlertsPerUpdate))
    }
}
