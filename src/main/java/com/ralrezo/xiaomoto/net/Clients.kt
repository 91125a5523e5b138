package com.ralrezo.xiaomoto.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON null and arrays become an empty string; numbers and other objects use toString.
 */
internal fun Any?.asText(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is JSONArray -> ""
    else -> toString()
}

/**
 * Returns null when the key is absent or JSON null, unlike optInt which would give 0.
 */
internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

/**
 * NaN and infinite values are also mapped to null.
 */
internal fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name).let { if (it.isInfinite() || it.isNaN()) null else it } else null
