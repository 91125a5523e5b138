package com.ralrezo.xiaomoto.core

/** Which of the two thresholds an upcoming point has crossed. */
enum class AlertBand {
    /**
     * The farther threshold.
     */
    OUTER,
    /**
     * The nearer threshold.
     */
    INNER,
}
