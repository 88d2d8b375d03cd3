package com.drarovio.tv

import com.drarovio.tv.data.Vod

// Puts items whose type name matches the detail's (case-insensitive) first.
class SameTypeFirst(private val detail: Vod) : Comparator<Vod> {
    override fun compare(a: Vod, b: Vod): Int {
        val sa = a.typeName.equals(detail.typeName, ignoreCase = true)
        val sb = b.typeName.equals(detail.typeName, ignoreCase = true)
        // Reversed order sorts matches first; two matches or two non-matches compare equal.
        return sb.compareTo(sa)
    }
}
