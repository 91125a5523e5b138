/*
 * Orders found matches by where their span starts, earliest first.
 */
package com.ralrezo.xiaomoto.core

import java.util.Comparator

class SpanStartComparator : Comparator<Recog.Found> {
    override fun compare(a: Recog.Found, b: Recog.Found): Int =
        a.span.first.compareTo(b.span.first)
}
