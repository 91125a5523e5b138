/*
 * Keeps in memory an observable list of enforcement points, starting empty, and an optional image.
 */
package com.ralrezo.xiaomoto

import com.ralrezo.xiaomoto.core.EnforcementPoint
import kotlinx.coroutines.flow.MutableStateFlow

class PlacementHold {
    val review = MutableStateFlow<List<EnforcementPoint>>(emptyList())
    var reviewImage: ByteArray? = null
}
