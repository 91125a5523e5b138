/*
 * Process-wide holder for a map camera position; null coordinates mean no position has been saved
 * yet.
 */
package com.ralrezo.xiaomoto.ui

internal object MapCameraMemory {
    var latitude: Double? = null
    var longitude: Double? = null
    var zoom: Float = 4.2f
}
