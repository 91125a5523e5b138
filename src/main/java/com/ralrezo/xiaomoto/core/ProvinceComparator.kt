/*
 * Orders strings so names absent from Recog.provinces sort before province names; strings within
 * each group compare equal.
 */
package com.ralrezo.xiaomoto.core

import java.util.Comparator

class ProvinceComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val aIsProvince = a in Recog.provinces
        val bIsProvince = b in Recog.provinces
        return aIsProvince.compareTo(bIsProvince)   // false < true
    }
}
