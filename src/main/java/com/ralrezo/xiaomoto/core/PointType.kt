/*
 * Kind of point; title holds a Chinese label.
 */
package com.ralrezo.xiaomoto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName strings are what gets stored, so changing one stops existing data from decoding,
 * while renaming a constant does not.
 */
@Serializable
enum class PointType(val title: String) {
    @SerialName("banned_toll") BANNED_TOLL("禁摩收费站"),
    @SerialName("banned_segment") BANNED_SEGMENT("禁摩路段"),
    @SerialName("camera") CAMERA("抓拍摄像头"),
    @SerialName("other") OTHER("其他")
}
