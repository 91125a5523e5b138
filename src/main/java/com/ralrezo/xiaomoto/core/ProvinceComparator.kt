package com.ralrezo.xiaomoto.core

import java.util.Comparator

class ProvinceComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val aInReg = a in Recog.provinces
        val bInReg = b in Recog.provinces
        // Strings not in Recog.provinces sort before those in it; order within each group is
        // unchanged.
        return aInReg.compareTo(bInReg)   // false < true
    }
}
