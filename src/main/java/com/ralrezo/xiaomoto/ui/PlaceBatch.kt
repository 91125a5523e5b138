/*
 * Result of placing one ticket batch: the points put on the map and a notice shown to the user.
 */
package com.ralrezo.xiaomoto.ui

import com.ralrezo.xiaomoto.core.EnforcementPoint

data class PlaceBatch(val placed: List<EnforcementPoint>, val notice: String)
