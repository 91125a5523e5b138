/*
 * Origin of a point, serialized under lowercase @SerialName values; title holds a Chinese label.
 */
package com.ralrezo.xiaomoto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PointSource(val title: String) {
    @SerialName("manual") MANUAL("手动"),
    @SerialName("search") SEARCH("搜索"),
    @SerialName("ocr") OCR("截图识别"),
    @SerialName("community") COMMUNITY("社区")
}
