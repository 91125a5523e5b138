package com.ralrezo.xiaomoto.core

import java.util.Comparator

/**
 * Arguments are swapped so higher scores sort first; equal scores compare as zero, keeping stable
 * sort order.
 */
class ScoreDescendingComparator : Comparator<Recog.Quad> {
    override fun compare(a: Recog.Quad, b: Recog.Quad): Int = b.score.compareTo(a.score)
}
