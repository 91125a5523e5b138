package com.ralrezo.xiaomoto.core

import java.net.URLEncoder
import kotlin.text.Charsets

/** Builds the v3 place/text URL for keyword search. */
object AmapRequest {
    /** The Amap Web service address; SettingsStore points it elsewhere when configured. */
    var host = "https://restapi.amap.com"

    // No POI types filter is sent; always returns null.
    fun types(query: ParsedQuery): String? = null

    fun placeTextURL(
        key: String,
        keywords: String,
        city: String?,
        types: String?,
        limitToCity: Boolean = false,
    ): String {
        val params = mutableListOf(
            "key" to key,
            "keywords" to keywords,
            "offset" to "20",
            "page" to "1",
            "extensions" to "base",
            "output" to "json",
        )
        // A null or blank city is treated as absent, so neither city nor citylimit is sent.
        val trimmedCity = city?.trim().orEmpty()
        if (trimmedCity.isNotEmpty()) {
            params += "city" to trimmedCity
            // citylimit is only meaningful alongside city, so it is added inside this branch.
            params += "citylimit" to if (limitToCity) "true" else "false"
        }
        if (!types.isNullOrEmpty()) params += "types" to types
        // Both keys and values are form-encoded as UTF-8, so spaces become "+" and Chinese
        // keywords become percent escapes.
        val q = params.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        return "$host/v3/place/text?$q"
    }

    private fun enc(v: String) = URLEncoder.encode(v, Charsets.UTF_8.name())
}
