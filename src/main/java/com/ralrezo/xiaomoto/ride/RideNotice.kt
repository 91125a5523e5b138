/*
 * A timestamped message, the element type of RideRuntime.recent.
 */
package com.ralrezo.xiaomoto.ride

import java.time.Instant

data class RideNotice(val at: Instant, val text: String)
