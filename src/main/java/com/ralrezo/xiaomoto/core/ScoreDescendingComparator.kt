/*
 * Sorts scored places from highest score to lowest by swapping the operands of compareTo.
 */
package com.ralrezo.xiaomoto.core

import java.util.Comparator

class ScoreDescendingComparator : Comparator<Recog.ScoredPlace> {
    override fun compare(a: Recog.ScoredPlace, b: Recog.ScoredPlace): Int = b.score.compareTo(a.score)
}
