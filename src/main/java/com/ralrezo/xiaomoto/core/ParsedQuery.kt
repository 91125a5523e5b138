/*
 * Carries a query's raw and cleaned text, keywords, optional road details, and a toll flag.
 */
package com.ralrezo.xiaomoto.core

data class ParsedQuery(
    val original: String,
    val cleaned: String,
    val keywords: String,
    val roadCode: String?,
    val roadName: String?,
    val wantsToll: Boolean,
)
