/*
 * Normalises text for matching: fullwidth characters fold to halfwidth, runs of whitespace
 * collapse, and region keys also lose trailing administrative suffixes.
 */
package com.ralrezo.xiaomoto.core

object TextNormalize {

    /** 全角 ASCII（FF01-FF5E）落回半角 + 全角空格归成半角空格 */
    fun halfwidth(text: String): String {
        val sb = StringBuilder()
        for (ch in text) {
            val code = ch.code
            when {
                // Subtracting 0xFEE0 maps U+FF21 to U+0041, 'A'.
                code in 0xFF01..0xFF5E -> sb.append((code - 0xFEE0).toChar())
                code == 0x3000 -> sb.append(' ')
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /** 折连续空白为单 ASCII 空格 */
    fun collapseSpaces(text: String): String =
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * 区划键归一：折空白 + 全角半角 + 反复剥尾后缀，直到不再缩短。
     */
    fun regionKey(text: String): String {
        var value = collapseSpaces(halfwidth(text)).trim()
        val suffixes = listOf("特别行政区", "自治州", "地区", "省", "市", "区", "县")
        var changed = true
        while (changed) {
            changed = false
            for (suffix in suffixes) {
                // A suffix is stripped only if two or more characters remain, so a two-character
                // name ending in 市 stays whole.
                if (value.endsWith(suffix) && value.length > suffix.length + 1) {
                    value = value.dropLast(suffix.length)
                    changed = true
                    // Restarting from the list head prefers longer suffixes such as 地区 over 区.
                    break
                }
            }
        }
        return value
    }
}
