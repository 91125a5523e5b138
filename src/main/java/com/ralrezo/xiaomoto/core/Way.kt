/*
 * Holds a geometry as a list of Double pairs; data-class equality compares the lists element by
 * element.
 */
package com.ralrezo.xiaomoto.core

import kotlin.Pair

data class Way(val geom: List<Pair<Double, Double>>)
